/*
 * Checks the in-place sorting and windowing of Sort and the page arithmetic of PaginationInfo. The
 * request is a proxy whose every method stores its first two arguments in a map, so it only
 * supports name/value attribute setting, which is how the constructors under test publish
 * themselves. The tests cover dynamic beans with an empty date, objects with a null property, and
 * paging with default, explicit and zero row counts.
 */
package com.e3.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.e3.utils.BeanWrapperUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.DynaBean;
import org.junit.Test;

public class SortPagingTest {

	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Every call on the proxy becomes attributes.put(args[0], args[1]), so any method without a
	 * String first argument and a second argument would fail.
	 */
	private final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					return attributes.put((String) args[0], args[1]);
				}
			});

	@Test
	public void beansAreSortedInPlaceThenWindowed() {
		BeanWrapper wrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "issueDate" });
		List<DynaBean> polls = new ArrayList<DynaBean>();
		for (String date : new String[] { "2020-01-02", "", "2020-03-01", "2020-02-01" }) {
			Bean bean = wrapper.getBean("poll");
			bean.setString("issueDate", date);
			polls.add(bean.getEntity());
		}
		// String order puts the empty date first and 2020-03-01 last.
		Sort.sort(polls, "issueDate");
		assertEquals("", polls.get(0).get("issueDate"));
		assertEquals("2020-03-01", polls.get(3).get("issueDate"));

		// Descending order is 03-01, 02-01, 01-02, "", so this call yields the second and third of
		// these.
		List<DynaBean> page = Sort.sort(polls, "issueDate", "desc", 1, 2);
		assertEquals("2020-02-01", page.get(0).get("issueDate"));
		assertEquals("2020-01-02", page.get(1).get("issueDate"));
		// Of four beans, starting at index 3 leaves one, and starting past the end yields an empty
		// list rather than an error.
		assertEquals(1, Sort.subList(polls, 3, 20).size());
		assertEquals(0, Sort.subList(polls, 9, 20).size());
	}

	@Test
	public void objectsSortByPropertyWithNullFirst() {
		Menu a = new Menu(), b = new Menu(), none = new Menu();
		a.setTitle("a");
		b.setTitle("b");
		// Reversed by title gives b, then a, with the null title last.
		List<Menu> menus = Sort.reversedSort(new ArrayList<Menu>(Arrays.asList(a, none, b)), "title");
		assertEquals(Arrays.asList(b, a, none), menus);
	}

	@Test
	public void pagingCountsFromOneAndPutsItselfInTheRequest() {
		// 45 rows and no page size give three pages, which matches 15 per page. On the first page,
		// the previous index stays at 1.
		PaginationInfo first = new PaginationInfo(request, 45, null);
		assertSame(first, attributes.get("pageInfo"));
		assertEquals(1, first.getPageIndex());
		assertEquals(3, first.getPageCount());
		assertEquals(2, first.getNextPageIndex());
		assertEquals(1, first.getPrevPageIndex());

		PaginationInfo last = new PaginationInfo(request, 45, 15, "3");
		// On the last page, the next index stays at 3.
		assertEquals(3, last.getNextPageIndex());
		assertEquals(2, last.getPrevPageIndex());

		// Zero rows give zero pages, yet the next index is still 1. The last argument sets the
		// attribute name.
		PaginationInfo empty = new PaginationInfo(request, 0, 10, "1", "inMailPage");
		assertSame(empty, attributes.get("inMailPage"));
		assertEquals(0, empty.getPageCount());
		assertEquals(1, empty.getNextPageIndex());

		Sort sort = new Sort(request, "inMailSort");
		assertSame(sort, attributes.get("inMailSort"));
	}
}

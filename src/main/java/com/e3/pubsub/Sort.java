package com.e3.pubsub;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The order of a list page (column and direction), put into the request for the page. The static
 * methods order lists of beans (Bean, DynaBean or plain objects) by a property, in place, and cut
 * pages out of them.
 */
public class Sort {

	public static final String DEFAULT_ATTRIBUTE = "sort";

	public static final String DESC = "desc";

	private String sortName;

	private String sortType;

	public Sort(HttpServletRequest request) {
		this(request, DEFAULT_ATTRIBUTE);
	}

	public Sort(HttpServletRequest request, String attributeName) {
		request.setAttribute(attributeName, this);
	}

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	/**
	 * Orders list by name ("desc" descending, any other type ascending), then gives the items from
	 * start, at most max of them. A blank name leaves the order as it is.
	 */
	public static <T> List<T> sort(List<T> list, String name, String type, int start, int max) {
		return subList(sort(list, name, type), start, max);
	}

	public static <T> List<T> sort(List<T> list, String name) {
		return sort(list, name, null);
	}

	public static <T> List<T> sort(List<T> list, String name, String type) {
		if (list != null && StringUtils.isNotBlank(name)) {
			Comparator<T> comparator = new PropertyComparator<T>(name);
			Collections.sort(list, StringUtils.equalsIgnoreCase(type, DESC) ? Collections.reverseOrder(comparator)
					: comparator);
		}
		return list;
	}

	public static <T> List<T> reversedSort(List<T> list, String name) {
		return sort(list, name, DESC);
	}

	/**
	 * The items from start (0 based), at most count of them, as a new list.
	 */
	public static <T> List<T> subList(List<T> list, int start, int count) {
		List<T> result = new ArrayList<T>();
		if (list == null) {
			return result;
		}
		int from = Math.max(start, 0);
		int to = (int) Math.min((long) from + Math.max(count, 0), list.size());
		if (from < to) {
			result.addAll(list.subList(from, to));
		}
		return result;
	}

	/**
	 * Compares by one property: null first, text in Chinese (pinyin) order, other values by their
	 * own order.
	 */
	private static class PropertyComparator<T> implements Comparator<T> {
		private final String name;

		private final Collator collator = Collator.getInstance(Locale.CHINA);

		PropertyComparator(String name) {
			this.name = name;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int compare(T o1, T o2) {
			Object v1 = value(o1);
			Object v2 = value(o2);
			if (v1 == null || v2 == null) {
				return v1 == null ? (v2 == null ? 0 : -1) : 1;
			}
			if (v1 instanceof String && v2 instanceof String) {
				return collator.compare(v1, v2);
			}
			if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
				return ((Comparable) v1).compareTo(v2);
			}
			return collator.compare(v1.toString(), v2.toString());
		}

		private Object value(Object item) {
			if (item instanceof Bean) {
				item = ((Bean) item).getEntity();
			}
			if (item instanceof DynaBean) {
				DynaBean bean = (DynaBean) item;
				return bean.getDynaClass().getDynaProperty(name) == null ? null : bean.get(name);
			}
			try {
				return PropertyUtils.getProperty(item, name);
			} catch (Exception e) {
				throw new IllegalArgumentException("无法按属性排序：" + name, e);
			}
		}
	}
}

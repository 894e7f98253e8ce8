/*
 * Pins the exact text produced for a one-row page through JsonResult and BeanWrapperUtil, and for
 * a tree through JsonUtil. Keys are unquoted and scalar values are quoted. Node is a bare TreeNode
 * whose name is built from its id, so the expected output can be written by hand.
 */
package com.e3.utils;

import static org.junit.Assert.assertEquals;

import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class JsonUtilTest {

	/**
	 * A TreeNode with a fixed child list; getFname prefixes the id with "n", so id "0" shows as
	 * "n0".
	 */
	public static class Node implements TreeNode {
		private final String fid;
		private final List<Node> children;

		Node(String fid, Node... children) {
			this.fid = fid;
			this.children = Arrays.asList(children);
		}

		public String getFid() {
			return fid;
		}

		public String getFname() {
			return "n" + fid;
		}

		public Collection<Node> getChildren() {
			return children;
		}
	}

	@Test
	public void listPageIsOneObjectLiteral() throws Exception {
		BeanWrapper wrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "createDate" });
		Bean row = wrapper.getBean("row");
		row.setString("fid", "1");
		// Month 0 is January in GregorianCalendar, so this is 2020-01-02 03:04:05.
		row.setDate("createDate", new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime());
		List<Object> rows = new ArrayList<Object>();
		rows.add(row.getEntity());

		FormValue form = new FormValue();
		form.addValue("page", 1);
		TableValue table = new TableValue();
		table.setDatasetName("rows");
		table.setTableDatas(rows);
		JsonResult result = new JsonResult();
		result.addFormatValue("createDate", "yyyy-MM-dd");
		result.setFormValue(form);
		result.addTableValue(table);

		// The createDate format registered on the result cuts the value to yyyy-MM-dd, and the int
		// page value 1 comes out quoted. The single row yields one page of one row with empty sort
		// fields.
		assertEquals("{page:\"1\",rows:{currentPage:1,pagesCount:1,rowsCount:1,sortName:\"\",sortType:\"\","
				+ "datas:[{fid:\"1\",createDate:\"2020-01-02\"}]}}", result.toJsonString());
		// With no registered format, the same row prints the full date and time.
		assertEquals("[{fid:\"1\",createDate:\"2020-01-02 03:04:05\"}]", BeanWrapperUtil.bean2Json(rows, wrapper));
	}

	@Test
	public void treeIsAnArrayOfNestedNodes() {
		// Only the top node carries open:true, and name repeats fname; the leaf has no nodes key.
		assertEquals("[{fid:\"0\",fname:\"n0\",name:\"n0\",open:true,nodes:[{fid:\"1\",fname:\"n1\",name:\"n1\"}]}]",
				JsonUtil.CommonBean2JsonTree(Arrays.asList(new Node("0", new Node("1"))), true));
	}
}

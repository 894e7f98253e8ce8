/*
 * Collects one page of a table through its setters and writes it with toJson as a JavaScript
 * object literal for the page's script. The setters may be called in any order before toJson, and
 * a field never set is written as 0, an empty string or an empty array.
 */
package com.e3.pubsub;

/**
 * One page of a table for the page's script: {currentPage:1,pagesCount:3,rowsCount:45,
 * sortName:"x",sortType:"desc",datas:[...]}. datas is a whole array literal (JsonUtil's ...2Json).
 */
public class TableInfo {

	private int currentPage;

	private int pagesCount;

	private int rowsCount;

	private String sortName;

	private String sortType;

	private String datas;

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public void setPagesCount(int pagesCount) {
		this.pagesCount = pagesCount;
	}

	public void setRowsCount(int rowsCount) {
		this.rowsCount = rowsCount;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public void setDatas(String datas) {
		this.datas = datas;
	}

	public String toJson() {
		StringBuilder sb = new StringBuilder("{");
		sb.append("currentPage:").append(currentPage);
		sb.append(",pagesCount:").append(pagesCount);
		sb.append(",rowsCount:").append(rowsCount);
		// A null sortName or sortType is written as an empty quoted string. The value goes between
		// the quotes as it is, with nothing escaped.
		sb.append(",sortName:\"").append(sortName == null ? "" : sortName).append("\"");
		sb.append(",sortType:\"").append(sortType == null ? "" : sortType).append("\"");
		// A null datas is written as [], so the result is still a readable literal.
		sb.append(",datas:").append(datas == null ? "[]" : datas);
		return sb.append("}").toString();
	}
}

/*
 * Serialises one dataset for a JSON answer. Paging and sort details go into a TableInfo,
 * JsonUtil.listToJson renders the rows, and the result is datasetName followed by a colon and the
 * table object. Paging and sort are optional; when they are unset the table falls back to one page
 * and no sort fields.
 */
package com.e3.json.html;

import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.pubsub.TableInfo;
import com.e3.utils.JsonUtil;

import java.util.Collection;
import java.util.Map;

/**
 * A table of a JsonResult: datasetName:{currentPage,pagesCount,rowsCount,sortName,sortType,
 * datas:[rows]} (see TableInfo). Without paging the rows are one page.
 */
public class TableValue implements HtmlValue {

	private String datasetName;

	private Collection<?> tableDatas;

	private PaginationInfo pageInfos;

	private Sort sort;

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	public void setTableDatas(Collection<?> tableDatas) {
		this.tableDatas = tableDatas;
	}

	public void setPageInfos(PaginationInfo pageInfos) {
		this.pageInfos = pageInfos;
	}

	public void setSort(Sort sort) {
		this.sort = sort;
	}

	@Override
	public String toJsonString() {
		return toJsonString(null, null);
	}

	/**
	 * The rows written with the formats and, when given, the wrapper's properties.
	 */
	public String toJsonString(Map<String, String> formats, BeanWrapper wrapper) {
		TableInfo table = new TableInfo();
		if (pageInfos != null) {
			table.setCurrentPage(pageInfos.getPageIndex());
			table.setPagesCount(pageInfos.getPageCount());
			table.setRowsCount(pageInfos.getResultCount());
		} else {
			// Without paging info the whole collection counts as one page: 25 rows give
			// currentPage 1, pagesCount 1 and rowsCount 25, and a null collection gives 0 rows.
			int size = tableDatas == null ? 0 : tableDatas.size();
			table.setCurrentPage(1);
			table.setPagesCount(1);
			table.setRowsCount(size);
		}
		if (sort != null) {
			table.setSortName(sort.getSortName());
			table.setSortType(sort.getSortType());
		}
		table.setDatas("[" + JsonUtil.listToJson(tableDatas, formats, wrapper) + "]");
		return datasetName + ":" + table.toJson();
	}
}

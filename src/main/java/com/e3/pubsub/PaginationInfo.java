package com.e3.pubsub;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

/**
 * The paging of a list page, put into the request for the page when it is made. Pages count from
 * 1; page is the requested page (blank or unreadable: 1).
 */
public class PaginationInfo {

	public static final String DEFAULT_ATTRIBUTE = "pageInfo";

	public static final int DEFAULT_PAGE_SIZE = 20;

	private final int resultCount;

	private final int pageSize;

	private final int pageCount;

	private final int pageIndex;

	public PaginationInfo(HttpServletRequest request, int resultCount, String page) {
		this(request, resultCount, DEFAULT_PAGE_SIZE, page);
	}

	public PaginationInfo(HttpServletRequest request, int resultCount, int pageSize, String page) {
		this(request, resultCount, pageSize, page, DEFAULT_ATTRIBUTE);
	}

	public PaginationInfo(HttpServletRequest request, int resultCount, int pageSize, String page, String attributeName) {
		this.resultCount = Math.max(resultCount, 0);
		this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
		this.pageCount = (this.resultCount + this.pageSize - 1) / this.pageSize;
		this.pageIndex = Math.max(NumberUtils.toInt(page == null ? null : page.trim(), 1), 1);
		request.setAttribute(attributeName, this);
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * The page after this one; the last page (or 1 when there is none) gives itself.
	 */
	public int getNextPageIndex() {
		return Math.max(Math.min(pageIndex + 1, pageCount), 1);
	}

	/**
	 * The page before this one; page 1 gives 1.
	 */
	public int getPrevPageIndex() {
		return Math.max(pageIndex - 1, 1);
	}

	public int getResultCount() {
		return resultCount;
	}

	public int getPageCount() {
		return pageCount;
	}
}

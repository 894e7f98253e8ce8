/*
 * Stores a formId, reportName and createDate under a fid, with getters and setters that pass
 * values straight through.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 报表
 */
public class ReportBase {
	private String fid;

	private String formId;

	private String reportName;

	private Date createDate;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * Keeps the Date reference it is given rather than a copy, so later changes to that Date
	 * object show here.
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}

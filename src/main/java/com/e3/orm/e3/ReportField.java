/*
 * Stores a fieldName and an int sumType for a reportId under a fid, via plain getters and setters.
 */
package com.e3.orm.e3;

/**
 * 报表字段
 */
public class ReportField {
	private String fid;

	private String reportId;

	private String fieldName;

	/**
	 * Primitive int, so it is 0 until set; no range of values is checked here.
	 */
	private int sumType;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getSumType() {
		return sumType;
	}

	public void setSumType(int sumType) {
		this.sumType = sumType;
	}
}

/*
 * Form definition: fname, catalogid, memo, three markup strings (html, phonehtml and reporthtml),
 * builder, buiddate and a primitive isdel flag, each read and written directly.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 表单
 */
public class FormBase {
	private String fid;

	private String fname;

	private String catalogid;

	private String memo;

	/**
	 * Each of the three html fields is stored on its own; setting html does not touch phonehtml or
	 * reporthtml.
	 */
	private String html;

	private String phonehtml;

	private String reporthtml;

	private String builder;

	/**
	 * The Date is held and returned by reference.
	 */
	private Date buiddate;

	/**
	 * Primitive, so it is false on a new instance and getIsdel never returns null.
	 */
	private boolean isdel;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getCatalogid() {
		return catalogid;
	}

	public void setCatalogid(String catalogid) {
		this.catalogid = catalogid;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getPhonehtml() {
		return phonehtml;
	}

	public void setPhonehtml(String phonehtml) {
		this.phonehtml = phonehtml;
	}

	public String getReporthtml() {
		return reporthtml;
	}

	public void setReporthtml(String reporthtml) {
		this.reporthtml = reporthtml;
	}

	public String getBuilder() {
		return builder;
	}

	public void setBuilder(String builder) {
		this.builder = builder;
	}

	public Date getBuiddate() {
		return buiddate;
	}

	public void setBuiddate(Date buiddate) {
		this.buiddate = buiddate;
	}

	public boolean getIsdel() {
		return isdel;
	}

	public void setIsdel(boolean isdel) {
		this.isdel = isdel;
	}
}

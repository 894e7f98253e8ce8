/*
 * Holds one news item as a mutable record with a title, body, issue date, type, status, publisher,
 * summary, unit and two flags. It can be built empty and filled through setters, or filled at once
 * by the all-field constructor. That constructor assigns each argument to the field of the same
 * name without checks.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 新闻
 */
public class NewBase {
	private String fid;

	private String fname;

	private String content;

	private Date issueDate;

	/**
	 * ftype and status are Integer wrappers and may be null. Comparing either one with an int
	 * unboxes it and throws NullPointerException when it is null.
	 */
	private Integer ftype;

	private String issueUser;

	private Integer status;

	private String introduce;

	private String issueUnit;

	private Boolean hasAccessory;

	private boolean isDel;

	/**
	 * Leaves every reference field null and isDel false.
	 */
	public NewBase() {
	}

	/**
	 * Arguments map to fields in declaration order. Most are Strings, so swapping two of them, for
	 * example fname and content, still compiles and stores each value in the wrong field.
	 */
	public NewBase(String fid, String fname, String content, Date issueDate, Integer ftype, String issueUser, Integer status, String introduce, String issueUnit, Boolean hasAccessory, boolean isDel) {
		this.fid = fid;
		this.fname = fname;
		this.content = content;
		this.issueDate = issueDate;
		this.ftype = ftype;
		this.issueUser = issueUser;
		this.status = status;
		this.introduce = introduce;
		this.issueUnit = issueUnit;
		this.hasAccessory = hasAccessory;
		this.isDel = isDel;
	}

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Integer getFtype() {
		return ftype;
	}

	public void setFtype(Integer ftype) {
		this.ftype = ftype;
	}

	public String getIssueUser() {
		return issueUser;
	}

	public void setIssueUser(String issueUser) {
		this.issueUser = issueUser;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getIssueUnit() {
		return issueUnit;
	}

	public void setIssueUnit(String issueUnit) {
		this.issueUnit = issueUnit;
	}

	/**
	 * Returns the Boolean wrapper, so the result is null until the setter runs. Using that null
	 * directly in an if condition throws NullPointerException.
	 */
	public Boolean isHasAccessory() {
		return hasAccessory;
	}

	public void setHasAccessory(Boolean hasAccessory) {
		this.hasAccessory = hasAccessory;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}
}

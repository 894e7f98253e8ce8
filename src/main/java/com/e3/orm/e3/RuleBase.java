/*
 * Stores an fname, a typeId and two dates, createDate and ruleDate, under a fid; the getters and
 * setters pass values straight through, and nothing orders or compares the two dates.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 制度
 */
public class RuleBase {
	private String fid;

	private String fname;

	private String typeId;

	private Date createDate;

	/**
	 * Set independently of createDate; either may be null.
	 */
	private Date ruleDate;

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

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getRuleDate() {
		return ruleDate;
	}

	public void setRuleDate(Date ruleDate) {
		this.ruleDate = ruleDate;
	}
}

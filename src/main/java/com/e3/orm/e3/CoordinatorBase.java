/*
 * A coordination item with fname, creater, createdate, userids, finishmemo and two flags;
 * accessors only store and return, with no checks.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 协同事项
 */
public class CoordinatorBase {
	private String fid;

	private String fname;

	private String creater;

	private Date createdate;

	/**
	 * A single String rather than a list, so several ids, if stored here, share one String whose
	 * format this class does not define.
	 */
	private String userids;

	private String finishmemo;

	/**
	 * isfinish is a nullable Boolean while isdel is a primitive boolean, so a new item has
	 * isfinish null but isdel false, and the two flags need different null handling.
	 */
	private Boolean isfinish;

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

	public String getCreater() {
		return creater;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public Date getCreatedate() {
		return createdate;
	}

	public void setCreatedate(Date createdate) {
		this.createdate = createdate;
	}

	public String getUserids() {
		return userids;
	}

	public void setUserids(String userids) {
		this.userids = userids;
	}

	public String getFinishmemo() {
		return finishmemo;
	}

	public void setFinishmemo(String finishmemo) {
		this.finishmemo = finishmemo;
	}

	public Boolean getIsfinish() {
		return isfinish;
	}

	public void setIsfinish(Boolean isfinish) {
		this.isfinish = isfinish;
	}

	public boolean getIsdel() {
		return isdel;
	}

	public void setIsdel(boolean isdel) {
		this.isdel = isdel;
	}
}

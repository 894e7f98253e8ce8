/*
 * A follow-up plan for one customer, holding customerId, chieflyLinkman, currActivity, the user
 * currNearUserId, mature, nearDate and an isCurrent flag.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 客户跟进计划
 */
public class CustomerNearPlan {
	private String fid;

	private String customerId;

	private String chieflyLinkman;

	private String currActivity;

	private String currNearUserId;

	/**
	 * A free String, with no fixed set of values enforced here.
	 */
	private String mature;

	private Date nearDate;

	/**
	 * Primitive boolean that defaults to false; nothing here ensures that only one plan per
	 * customer has isCurrent true, which is left to callers.
	 */
	private boolean isCurrent;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getChieflyLinkman() {
		return chieflyLinkman;
	}

	public void setChieflyLinkman(String chieflyLinkman) {
		this.chieflyLinkman = chieflyLinkman;
	}

	public String getCurrActivity() {
		return currActivity;
	}

	public void setCurrActivity(String currActivity) {
		this.currActivity = currActivity;
	}

	public String getCurrNearUserId() {
		return currNearUserId;
	}

	public void setCurrNearUserId(String currNearUserId) {
		this.currNearUserId = currNearUserId;
	}

	public String getMature() {
		return mature;
	}

	public void setMature(String mature) {
		this.mature = mature;
	}

	/**
	 * Returns the stored Date object, not a copy.
	 */
	public Date getNearDate() {
		return nearDate;
	}

	public void setNearDate(Date nearDate) {
		this.nearDate = nearDate;
	}

	public boolean getIsCurrent() {
		return isCurrent;
	}

	public void setIsCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}
}

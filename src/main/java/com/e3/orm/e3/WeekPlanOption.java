/*
 * Stores an appraiseType, appraiseMemo, appraiserId and appraiseDate for a planId under a fid,
 * with getters and setters that pass values straight through.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 周计划回馈
 */
public class WeekPlanOption {
	private String fid;

	private String planId;

	/**
	 * Boxed Integer, so it is null until set, and any int is accepted.
	 */
	private Integer appraiseType;

	private String appraiseMemo;

	private String appraiserId;

	/**
	 * Kept by reference; the caller's Date object is stored, not a copy.
	 */
	private Date appraiseDate;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public Integer getAppraiseType() {
		return appraiseType;
	}

	public void setAppraiseType(Integer appraiseType) {
		this.appraiseType = appraiseType;
	}

	public String getAppraiseMemo() {
		return appraiseMemo;
	}

	public void setAppraiseMemo(String appraiseMemo) {
		this.appraiseMemo = appraiseMemo;
	}

	public String getAppraiserId() {
		return appraiserId;
	}

	public void setAppraiserId(String appraiserId) {
		this.appraiserId = appraiserId;
	}

	public Date getAppraiseDate() {
		return appraiseDate;
	}

	public void setAppraiseDate(Date appraiseDate) {
		this.appraiseDate = appraiseDate;
	}
}

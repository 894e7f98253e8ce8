/*
 * Stores one item under a planId: workContent and workResult, a startDate to endDate span,
 * ministrant ids and names, three Boolean flags, two memos, and Integer periods and process, all
 * under a fid. Getters and setters pass values straight through with no checks.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 周计划条目
 */
public class WeekPlanList {
	private String fid;

	private String planId;

	private String workContent;

	private String workResult;

	private Date startDate;

	private Date endDate;

	/**
	 * ministrantIds and ministrantNames are separate Strings; nothing here keeps their entries
	 * matched or splits them.
	 */
	private String ministrantIds;

	private String ministrantNames;

	/**
	 * hasFinish, isExtra and isPass are boxed Booleans, so each starts null and can stay null; the
	 * getter returns that null, and unboxing it throws NullPointerException.
	 */
	private Boolean hasFinish;

	private Boolean isExtra;

	private Boolean isPass;

	private String finishMemo;

	private String otherMemo;

	/**
	 * periods and process are boxed Integers with no range check here, so any int or null is kept
	 * as given.
	 */
	private Integer periods;

	private Integer process;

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

	public String getWorkContent() {
		return workContent;
	}

	public void setWorkContent(String workContent) {
		this.workContent = workContent;
	}

	public String getWorkResult() {
		return workResult;
	}

	public void setWorkResult(String workResult) {
		this.workResult = workResult;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getMinistrantIds() {
		return ministrantIds;
	}

	public void setMinistrantIds(String ministrantIds) {
		this.ministrantIds = ministrantIds;
	}

	public String getMinistrantNames() {
		return ministrantNames;
	}

	public void setMinistrantNames(String ministrantNames) {
		this.ministrantNames = ministrantNames;
	}

	public Boolean getHasFinish() {
		return hasFinish;
	}

	public void setHasFinish(Boolean hasFinish) {
		this.hasFinish = hasFinish;
	}

	public Boolean getIsExtra() {
		return isExtra;
	}

	public void setIsExtra(Boolean isExtra) {
		this.isExtra = isExtra;
	}

	public Boolean getIsPass() {
		return isPass;
	}

	public void setIsPass(Boolean isPass) {
		this.isPass = isPass;
	}

	public String getFinishMemo() {
		return finishMemo;
	}

	public void setFinishMemo(String finishMemo) {
		this.finishMemo = finishMemo;
	}

	public String getOtherMemo() {
		return otherMemo;
	}

	public void setOtherMemo(String otherMemo) {
		this.otherMemo = otherMemo;
	}

	public Integer getPeriods() {
		return periods;
	}

	public void setPeriods(Integer periods) {
		this.periods = periods;
	}

	public Integer getProcess() {
		return process;
	}

	public void setProcess(Integer process) {
		this.process = process;
	}
}

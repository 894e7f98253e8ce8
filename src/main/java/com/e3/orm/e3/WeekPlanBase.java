/*
 * Stores a userId and unitId, a startDate to endDate span, send and answer dates, a summary block
 * with its answer, and shared user ids and names, all under a fid. Every getter and setter reads
 * or writes its field directly, so nothing here checks that endDate is after startDate, that the
 * summary fields are set together, or that the shared ids and names line up.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 周计划
 */
public class WeekPlanBase {
	private String fid;

	private String userId;

	private String unitId;

	/**
	 * Boxed Integer, so it is null until set; unboxing a null ftype throws NullPointerException.
	 */
	private Integer ftype;

	private Date startDate;

	private Date endDate;

	private Date sendDate;

	private String reporteder;

	/**
	 * Boxed Boolean: a new instance gives null here, not false, so a check like if
	 * (getIsFinished()) throws NullPointerException until it is set.
	 */
	private Boolean isFinished;

	private Date planAnswerDate;

	private Date summaryDate;

	private String summaryMemo;

	/**
	 * The summaryAnswer fields (text, date, type, user id, value) are separate; setting one does
	 * not set or clear the others.
	 */
	private String summaryAnswer;

	private Date summaryAnswerDate;

	private Integer summaryAnswerType;

	private String summaryAnswerUserId;

	/**
	 * An Integer like summaryAnswerType, so both may be null; no range is enforced on either.
	 */
	private Integer summaryAnswerValue;

	/**
	 * sharedUserIds and sharedUserNames are two independent Strings; no code here splits them or
	 * keeps them matched, so calling the setter of one leaves the other as it was.
	 */
	private String sharedUserIds;

	private String sharedUserNames;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public Integer getFtype() {
		return ftype;
	}

	public void setFtype(Integer ftype) {
		this.ftype = ftype;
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

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public String getReporteder() {
		return reporteder;
	}

	public void setReporteder(String reporteder) {
		this.reporteder = reporteder;
	}

	public Boolean getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(Boolean isFinished) {
		this.isFinished = isFinished;
	}

	public Date getPlanAnswerDate() {
		return planAnswerDate;
	}

	public void setPlanAnswerDate(Date planAnswerDate) {
		this.planAnswerDate = planAnswerDate;
	}

	public Date getSummaryDate() {
		return summaryDate;
	}

	public void setSummaryDate(Date summaryDate) {
		this.summaryDate = summaryDate;
	}

	public String getSummaryMemo() {
		return summaryMemo;
	}

	public void setSummaryMemo(String summaryMemo) {
		this.summaryMemo = summaryMemo;
	}

	public String getSummaryAnswer() {
		return summaryAnswer;
	}

	public void setSummaryAnswer(String summaryAnswer) {
		this.summaryAnswer = summaryAnswer;
	}

	public Date getSummaryAnswerDate() {
		return summaryAnswerDate;
	}

	public void setSummaryAnswerDate(Date summaryAnswerDate) {
		this.summaryAnswerDate = summaryAnswerDate;
	}

	public Integer getSummaryAnswerType() {
		return summaryAnswerType;
	}

	public void setSummaryAnswerType(Integer summaryAnswerType) {
		this.summaryAnswerType = summaryAnswerType;
	}

	public String getSummaryAnswerUserId() {
		return summaryAnswerUserId;
	}

	public void setSummaryAnswerUserId(String summaryAnswerUserId) {
		this.summaryAnswerUserId = summaryAnswerUserId;
	}

	public Integer getSummaryAnswerValue() {
		return summaryAnswerValue;
	}

	public void setSummaryAnswerValue(Integer summaryAnswerValue) {
		this.summaryAnswerValue = summaryAnswerValue;
	}

	public String getSharedUserIds() {
		return sharedUserIds;
	}

	public void setSharedUserIds(String sharedUserIds) {
		this.sharedUserIds = sharedUserIds;
	}

	public String getSharedUserNames() {
		return sharedUserNames;
	}

	public void setSharedUserNames(String sharedUserNames) {
		this.sharedUserNames = sharedUserNames;
	}
}

/*
 * Holds one task item from a meeting report, linked to the meeting and the report by string ids.
 * It also carries a name, an ordinal, a date range, an assigned user id and a memo, each stored as
 * given by its setter.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 会议纪要任务
 */
public class MeetReportTask {
	private String fid;

	private String meetId;

	private String reportId;

	private String fname;

	/**
	 * This primitive int defaults to 0, so tasks whose index was never set all share the value 0
	 * and tie under any ordering by this field.
	 */
	private int findex;

	/**
	 * Both dates are stored by reference and may be null. No code here keeps startDate before
	 * endDate.
	 */
	private Date startDate;

	private Date endDate;

	private String taskUserId;

	private String memo;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getMeetId() {
		return meetId;
	}

	public void setMeetId(String meetId) {
		this.meetId = meetId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public int getFindex() {
		return findex;
	}

	public void setFindex(int findex) {
		this.findex = findex;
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

	public String getTaskUserId() {
		return taskUserId;
	}

	public void setTaskUserId(String taskUserId) {
		this.taskUserId = taskUserId;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}

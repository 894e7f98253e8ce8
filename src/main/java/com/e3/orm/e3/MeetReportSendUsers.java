/*
 * Records one user's receipt of a meeting report, keyed by the meetId and reportId strings, with
 * open state and reply text. All fields are independent: setting isOpen does not fill openDate,
 * and setting answer does not fill answerDate.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 会议纪要发送对象
 */
public class MeetReportSendUsers {
	private String fid;

	private String meetId;

	private String reportId;

	private String userId;

	/**
	 * This is a primitive boolean, so a new record reads as unopened (false) until it is set.
	 */
	private boolean isOpen;

	private Date openDate;

	private String answer;

	private Date answerDate;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public Date getOpenDate() {
		return openDate;
	}

	public void setOpenDate(Date openDate) {
		this.openDate = openDate;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public Date getAnswerDate() {
		return answerDate;
	}

	public void setAnswerDate(Date answerDate) {
		this.answerDate = answerDate;
	}
}

/*
 * Tracks one user's handling of a meeting notice, keyed by the meetId and userId strings. It
 * records whether the notice was opened, agreed to or returned, together with dates, reply text,
 * and the return's user and memo. Each setter writes one field only, so related pairs such as
 * isOpen and openDate are updated separately.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 会议发送对象
 */
public class MeetSendUsers {
	private String fid;

	private String meetId;

	private String userId;

	private boolean isOpen;

	private Date openDate;

	/**
	 * This primitive boolean defaults to false, so a record with no reply looks the same as an
	 * explicit refusal when read through this field alone. Checking whether answer or answerDate
	 * is null tells the two cases apart.
	 */
	private boolean isAgree;

	private String answer;

	private Date answerDate;

	/**
	 * isReturn, returnUserId and returnMemo are separate fields, and setting the flag to false
	 * does not clear the other two.
	 */
	private boolean isReturn;

	private String returnUserId;

	private String returnMemo;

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

	public boolean getIsAgree() {
		return isAgree;
	}

	public void setIsAgree(boolean isAgree) {
		this.isAgree = isAgree;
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

	public boolean getIsReturn() {
		return isReturn;
	}

	public void setIsReturn(boolean isReturn) {
		this.isReturn = isReturn;
	}

	public String getReturnUserId() {
		return returnUserId;
	}

	public void setReturnUserId(String returnUserId) {
		this.returnUserId = returnUserId;
	}

	public String getReturnMemo() {
		return returnMemo;
	}

	public void setReturnMemo(String returnMemo) {
		this.returnMemo = returnMemo;
	}
}

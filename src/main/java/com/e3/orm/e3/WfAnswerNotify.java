/*
 * Stores an ownerId, a userId, an isRead flag and a receiveDate under a fid, through plain getters
 * and setters.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 审批意见通知
 */
public class WfAnswerNotify {
	private String fid;

	private String ownerId;

	private String userId;

	/**
	 * Primitive boolean, so a new instance reads as false, unlike the Boolean isRead in PollUser,
	 * which starts null.
	 */
	private boolean isRead;

	private Date receiveDate;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(Date receiveDate) {
		this.receiveDate = receiveDate;
	}
}

/*
 * Stores a feedbackContent and a createDate with an ownerId and a userId, under a fid; all values
 * pass straight through the getters and setters with no checks.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 节点负责人反馈
 */
public class WfInstanceOwnerFeedback {
	private String fid;

	/**
	 * A plain String; nothing in this class resolves it or checks that it matches any
	 * WfInstanceOwner.
	 */
	private String ownerId;

	private String userId;

	private String feedbackContent;

	private Date createDate;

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

	public String getFeedbackContent() {
		return feedbackContent;
	}

	public void setFeedbackContent(String feedbackContent) {
		this.feedbackContent = feedbackContent;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
}

/*
 * Stores a pollId, a userId and three Boolean flags under a fid; each getter and setter reads or
 * writes its field directly, with no checks or defaults.
 */
package com.e3.orm.e3;

/**
 * 问卷参与人
 */
public class PollUser {
	private String fid;

	private String pollId;

	private String userId;

	/**
	 * isAbstain, isPolled and isRead are boxed Booleans, so each starts as null and can stay null,
	 * a third state beside true and false; unboxing a null one throws NullPointerException.
	 */
	private Boolean isAbstain;

	private Boolean isPolled;

	private Boolean isRead;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getPollId() {
		return pollId;
	}

	public void setPollId(String pollId) {
		this.pollId = pollId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Boolean getIsAbstain() {
		return isAbstain;
	}

	public void setIsAbstain(Boolean isAbstain) {
		this.isAbstain = isAbstain;
	}

	public Boolean getIsPolled() {
		return isPolled;
	}

	public void setIsPolled(Boolean isPolled) {
		this.isPolled = isPolled;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}
}

/*
 * Recipient row for an announcement: ebbId and userId, whether it was read, and readDate.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 公告接收人
 */
public class EbbReciever {
	private String fid;

	private String ebbId;

	private String userId;

	/**
	 * Primitive boolean, so a row built with the no-arg constructor starts unread (false).
	 */
	private boolean hasRead;

	private Date readDate;

	public EbbReciever() {
	}

	/**
	 * Sets all five fields; nothing checks that readDate is null when hasRead is false, or set
	 * when it is true.
	 */
	public EbbReciever(String fid, String ebbId, String userId, boolean hasRead, Date readDate) {
		this.fid = fid;
		this.ebbId = ebbId;
		this.userId = userId;
		this.hasRead = hasRead;
		this.readDate = readDate;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getEbbId() {
		return ebbId;
	}

	public void setEbbId(String ebbId) {
		this.ebbId = ebbId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean getHasRead() {
		return hasRead;
	}

	public void setHasRead(boolean hasRead) {
		this.hasRead = hasRead;
	}

	public Date getReadDate() {
		return readDate;
	}

	public void setReadDate(Date readDate) {
		this.readDate = readDate;
	}
}

/*
 * Bean for one stored chat message. It holds sender and receiver ids and names, the body, an
 * integer type, send and receive times, a received flag, and the id of the user whose history the
 * row belongs to.
 */
package com.renvefen.hbm;

import java.util.Date;

/**
 * 一条聊天消息，ftype为1时是系统消息
 */
public class UserMessage {
	private String fid;
	private String fromId;
	private String toId;
	/** 这条记录属于哪个用户（Match上查询聊天记录用） */
	private String userId;
	private String fromName;
	private String toName;
	private String body;
	/**
	 * Compared with 1 to mark a system message.
	 */
	private int ftype;
	private Date sendDate;
	private Date recieveDate;
	/**
	 * Nothing in this class ties this flag to recieveDate; each one is set separately.
	 */
	private boolean isRecieved;

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public void setRecieveDate(Date recieveDate) {
		this.recieveDate = recieveDate;
	}

	public void setIsRecieved(boolean isRecieved) {
		this.isRecieved = isRecieved;
	}
}

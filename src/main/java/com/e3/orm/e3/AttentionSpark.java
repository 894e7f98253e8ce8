/*
 * Instant-message reminder holding sender, userid, title, content, memo, messagetype, relativeId,
 * url and senddate. It matches AttentionBase field for field, except that the sender is called
 * sender rather than senderid and there is no isSendSms flag.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 即时通讯提醒消息
 */
public class AttentionSpark {
	private String fid;

	/**
	 * This is called senderid in AttentionBase, so code that copies between the two classes has to
	 * map the name by hand.
	 */
	private String sender;

	private String title;

	private String content;

	private String memo;

	private String messagetype;

	private String relativeId;

	private Date senddate;

	private String userid;

	private String url;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMessagetype() {
		return messagetype;
	}

	public void setMessagetype(String messagetype) {
		this.messagetype = messagetype;
	}

	public String getRelativeId() {
		return relativeId;
	}

	public void setRelativeId(String relativeId) {
		this.relativeId = relativeId;
	}

	public Date getSenddate() {
		return senddate;
	}

	/**
	 * Keeps the caller's Date object itself, so later changes to that object show through
	 * getSenddate.
	 */
	public void setSenddate(Date senddate) {
		this.senddate = senddate;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

/*
 * A reminder message sent from senderid to userid, with title, content, memo, messagetype,
 * relativeId, url, a senddate and the nullable isSendSms flag. Each member is a bare field behind
 * a getter and setter, with no defaults or checks.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 提醒消息
 */
public class AttentionBase {
	private String fid;

	private String title;

	private String content;

	private String memo;

	private String messagetype;

	private String relativeId;

	/**
	 * Stored and returned by reference, so a caller that mutates the Date from getSenddate changes
	 * this message's date.
	 */
	private Date senddate;

	private String senderid;

	private String userid;

	private String url;

	/**
	 * Boolean wrapper, null until set: if (getIsSendSms()) throws NullPointerException on null,
	 * while Boolean.TRUE.equals(getIsSendSms()) reads null as false. The getter name gives the
	 * bean property isSendSms.
	 */
	private Boolean isSendSms;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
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

	public void setSenddate(Date senddate) {
		this.senddate = senddate;
	}

	public String getSenderid() {
		return senderid;
	}

	public void setSenderid(String senderid) {
		this.senderid = senderid;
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

	public Boolean getIsSendSms() {
		return isSendSms;
	}

	public void setIsSendSms(Boolean isSendSms) {
		this.isSendSms = isSendSms;
	}
}

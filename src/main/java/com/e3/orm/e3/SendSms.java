/*
 * Stores content, a mobiles String, a sendTime, a sendUser and an int smsType under a fid. Values
 * pass straight through the getters and setters, with no parsing of mobiles and no check on
 * sendTime.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 待发短信
 */
public class SendSms {
	private String fid;

	private String content;

	private String mobiles;

	private Date sendTime;

	private String sendUser;

	/**
	 * Primitive int, so a new instance has smsType 0 until set.
	 */
	private int smsType;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMobiles() {
		return mobiles;
	}

	public void setMobiles(String mobiles) {
		this.mobiles = mobiles;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public String getSendUser() {
		return sendUser;
	}

	public void setSendUser(String sendUser) {
		this.sendUser = sendUser;
	}

	public int getSmsType() {
		return smsType;
	}

	public void setSmsType(int smsType) {
		this.smsType = smsType;
	}
}

/*
 * Plain data holder for one SMS message: the recipient numbers, type, sender, time, content, a
 * related id, state flags, the returned batch value, and two URLs. Getters return fields and
 * setters replace them. The Boolean flags stay null until set.
 */
package com.e3.orm.e3;

import java.util.Date;

public class SmsBase {
	private String fid; // 主键

	/**
	 * Kept as a single string. No code here splits or checks the numbers.
	 */
	private String phoneNumbers; // 收信号码,多个号码时,使用英文逗号隔开;

	private String messageType; // 消息分类

	private String senderid; // 手机发信人

	private Date sendDate; // 收发信时间

	private String content; // 信息内容

	private String relativeId; // 关联标识

	private Boolean isPush; // 是否推送

	/**
	 * Null here means unset, which differs from false.
	 */
	private Boolean isSend; // 是否发出;发送状态

	private Boolean isReceive; // 是否接收

	private String returnValue; // 返回参数(消息批号)

	/**
	 * Stored apart from realUrl. No code here derives one from the other.
	 */
	private String url; // 短信附带的Url

	private String realUrl; // 真实的Url

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(String phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getSenderid() {
		return senderid;
	}

	public void setSenderid(String senderid) {
		this.senderid = senderid;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRelativeId() {
		return relativeId;
	}

	public void setRelativeId(String relativeId) {
		this.relativeId = relativeId;
	}

	public Boolean getIsPush() {
		return isPush;
	}

	public void setIsPush(Boolean isPush) {
		this.isPush = isPush;
	}

	public Boolean getIsSend() {
		return isSend;
	}

	public void setIsSend(Boolean isSend) {
		this.isSend = isSend;
	}

	public Boolean getIsReceive() {
		return isReceive;
	}

	public void setIsReceive(Boolean isReceive) {
		this.isReceive = isReceive;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

}

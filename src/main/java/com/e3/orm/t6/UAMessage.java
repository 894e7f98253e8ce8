/*
 * Plain data holder for one message: source, category id, type, title, content, sender, receiver,
 * send date, validity in days, read state, urgency level, an accDB string and a memo. There are
 * only getters and setters, with no validation and no defaults beyond Java's own. The int fields
 * nMsgType, nValidDay and nUrgent start at 0 until set, while bHasRead is a boxed Boolean and
 * starts as null rather than false.
 */
package com.e3.orm.t6;

import java.util.Date;

public class UAMessage {

	private String cMsgSrc;// 消息来源
	private String cMsgId;// 消息类型；分类ID
	private int nMsgType;// 消息类型；0：普通消息，1：待办事宜，2：提醒通知3;待办事宜完成
	private String cMsgTitle;// 消息标题
	private String cMsgContent;// 消息内容。
	private String cSender;// 消息发送者。
	private String cReceiver;// String消息接收者。
	private Date dSend;// DateTime消息发送日期。
	private int nValidDay;// Integer消息的有效天数。
	private Boolean bHasRead;// Boolean是否已读。
	private int nUrgent;// Integer消息级别。
	private String accDB;
	private String cMemo;
	
	public String getcMsgSrc() {
		return cMsgSrc;
	}
	public void setcMsgSrc(String cMsgSrc) {
		this.cMsgSrc = cMsgSrc;
	}
	public String getcMsgId() {
		return cMsgId;
	}
	public void setcMsgId(String cMsgId) {
		this.cMsgId = cMsgId;
	}
	public int getnMsgType() {
		return nMsgType;
	}
	public void setnMsgType(int nMsgType) {
		this.nMsgType = nMsgType;
	}
	public String getcMsgTitle() {
		return cMsgTitle;
	}
	public void setcMsgTitle(String cMsgTitle) {
		this.cMsgTitle = cMsgTitle;
	}
	public String getcMsgContent() {
		return cMsgContent;
	}
	public void setcMsgContent(String cMsgContent) {
		this.cMsgContent = cMsgContent;
	}
	public String getcSender() {
		return cSender;
	}
	public void setcSender(String cSender) {
		this.cSender = cSender;
	}
	public String getcReceiver() {
		return cReceiver;
	}
	public void setcReceiver(String cReceiver) {
		this.cReceiver = cReceiver;
	}
	/**
	 * Returns the stored Date object itself, so changing it alters this message's send date.
	 */
	public Date getdSend() {
		return dSend;
	}
	public void setdSend(Date dSend) {
		this.dSend = dSend;
	}
	public int getnValidDay() {
		return nValidDay;
	}
	public void setnValidDay(int nValidDay) {
		this.nValidDay = nValidDay;
	}
	public Boolean getbHasRead() {
		return bHasRead;
	}
	public void setbHasRead(Boolean bHasRead) {
		this.bHasRead = bHasRead;
	}
	public int getnUrgent() {
		return nUrgent;
	}
	public void setnUrgent(int nUrgent) {
		this.nUrgent = nUrgent;
	}
	public String getAccDB() {
		return accDB;
	}
	public void setAccDB(String accDB) {
		this.accDB = accDB;
	}
	public String getcMemo() {
		return cMemo;
	}
	public void setcMemo(String cMemo) {
		this.cMemo = cMemo;
	}
	

}

/*
 * Holds one received external mail as a plain mutable record with identifiers, sender and
 * recipient text, title, body, receive time and a group of status flags. Every field is private
 * and reached only through its getter and setter pair. Each pair reads or overwrites its field
 * with no checks, so any value, including null, is accepted.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 外部邮件收件箱
 */
public class MailInbox {
	private String fid;

	private String userid;

	private String mailaccount;

	private String mailuid;

	private String messageid;

	private String frommail;

	private String tomail;

	private String mailtitle;

	private String mailcontent;

	/**
	 * The setter keeps the caller's Date object itself, so changing that object afterwards also
	 * changes this record's receive time.
	 */
	private Date receivedate;

	/**
	 * The Boolean flags from here down have no initial value, so a newly built inbox record
	 * returns null from each flag getter until its setter runs. Unboxing such a null into a
	 * boolean throws NullPointerException.
	 */
	private Boolean attachflag;

	private Boolean isread;

	private Boolean isstar;

	private Boolean isanswer;

	/**
	 * isdel and isrealdel are separate fields, and nothing in this class changes one when the
	 * other is set.
	 */
	private Boolean isdel;

	private Boolean isrealdel;

	private Boolean isresend;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getMailaccount() {
		return mailaccount;
	}

	public void setMailaccount(String mailaccount) {
		this.mailaccount = mailaccount;
	}

	public String getMailuid() {
		return mailuid;
	}

	public void setMailuid(String mailuid) {
		this.mailuid = mailuid;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public String getFrommail() {
		return frommail;
	}

	public void setFrommail(String frommail) {
		this.frommail = frommail;
	}

	public String getTomail() {
		return tomail;
	}

	public void setTomail(String tomail) {
		this.tomail = tomail;
	}

	public String getMailtitle() {
		return mailtitle;
	}

	public void setMailtitle(String mailtitle) {
		this.mailtitle = mailtitle;
	}

	public String getMailcontent() {
		return mailcontent;
	}

	public void setMailcontent(String mailcontent) {
		this.mailcontent = mailcontent;
	}

	public Date getReceivedate() {
		return receivedate;
	}

	public void setReceivedate(Date receivedate) {
		this.receivedate = receivedate;
	}

	public Boolean getAttachflag() {
		return attachflag;
	}

	public void setAttachflag(Boolean attachflag) {
		this.attachflag = attachflag;
	}

	public Boolean getIsread() {
		return isread;
	}

	public void setIsread(Boolean isread) {
		this.isread = isread;
	}

	public Boolean getIsstar() {
		return isstar;
	}

	public void setIsstar(Boolean isstar) {
		this.isstar = isstar;
	}

	public Boolean getIsanswer() {
		return isanswer;
	}

	public void setIsanswer(Boolean isanswer) {
		this.isanswer = isanswer;
	}

	public Boolean getIsdel() {
		return isdel;
	}

	public void setIsdel(Boolean isdel) {
		this.isdel = isdel;
	}

	public Boolean getIsrealdel() {
		return isrealdel;
	}

	public void setIsrealdel(Boolean isrealdel) {
		this.isrealdel = isrealdel;
	}

	public Boolean getIsresend() {
		return isresend;
	}

	public void setIsresend(Boolean isresend) {
		this.isresend = isresend;
	}
}

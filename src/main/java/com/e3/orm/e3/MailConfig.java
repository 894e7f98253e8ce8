/*
 * Mutable per-user external mail account record, holding the login names and password, the
 * incoming and outgoing server hosts and ports, a receive type code, ordering and flag fields, and
 * a start date. Ports are kept as strings, and nothing here links the flags to one another or
 * across a user's records.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 外部邮件帐号
 */
public class MailConfig {
	private String fid;

	private String userid;

	private String account;

	private String mailaccount;

	/**
	 * Returned by its getter exactly as set.
	 */
	private String passwd;

	/**
	 * An int that defaults to 0; callers give each value its meaning.
	 */
	private int receivetype;

	private String receiveserver;

	/**
	 * A String, so values such as 110 are kept as text and are never range-checked here.
	 */
	private String receiveport;

	private String smtpserver;

	private String smtpport;

	/**
	 * Nothing here stops a user from having several records with this flag set to true.
	 */
	private boolean defaultflag;

	/**
	 * autoflag and saveinserver are nullable Booleans, so unset remains null instead of false.
	 */
	private Boolean autoflag;

	private Boolean saveinserver;

	/**
	 * Defaults to 0; ties between records are not resolved here.
	 */
	private int ordernum;

	private Date startdate;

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

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getMailaccount() {
		return mailaccount;
	}

	public void setMailaccount(String mailaccount) {
		this.mailaccount = mailaccount;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public int getReceivetype() {
		return receivetype;
	}

	public void setReceivetype(int receivetype) {
		this.receivetype = receivetype;
	}

	public String getReceiveserver() {
		return receiveserver;
	}

	public void setReceiveserver(String receiveserver) {
		this.receiveserver = receiveserver;
	}

	public String getReceiveport() {
		return receiveport;
	}

	public void setReceiveport(String receiveport) {
		this.receiveport = receiveport;
	}

	public String getSmtpserver() {
		return smtpserver;
	}

	public void setSmtpserver(String smtpserver) {
		this.smtpserver = smtpserver;
	}

	public String getSmtpport() {
		return smtpport;
	}

	public void setSmtpport(String smtpport) {
		this.smtpport = smtpport;
	}

	public boolean getDefaultflag() {
		return defaultflag;
	}

	public void setDefaultflag(boolean defaultflag) {
		this.defaultflag = defaultflag;
	}

	public Boolean getAutoflag() {
		return autoflag;
	}

	public void setAutoflag(Boolean autoflag) {
		this.autoflag = autoflag;
	}

	public Boolean getSaveinserver() {
		return saveinserver;
	}

	public void setSaveinserver(Boolean saveinserver) {
		this.saveinserver = saveinserver;
	}

	public int getOrdernum() {
		return ordernum;
	}

	public void setOrdernum(int ordernum) {
		this.ordernum = ordernum;
	}

	public Date getStartdate() {
		return startdate;
	}

	public void setStartdate(Date startdate) {
		this.startdate = startdate;
	}
}

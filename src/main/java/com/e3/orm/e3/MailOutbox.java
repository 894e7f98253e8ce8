/*
 * Holds one outgoing external mail as a plain mutable record with addressing text, title, body,
 * three dates and status flags. Only the Boolean flags get initial values; every String and Date
 * field starts null. Each getter and setter pair reads or overwrites a single field without
 * validation. No setter touches any other field, so the class itself keeps no two fields
 * consistent with each other.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 外部邮件发件箱；新建的邮件各标志为false：未发送、未删除、非草稿
 */
public class MailOutbox {
	private String fid;

	private String userid;

	private String mailaccount;

	private String mailuid;

	private String messageid;

	private String frommail;

	private String tomail;

	/**
	 * The recipient text fields are set apart from the iscc, isbc and isic flags below. Setting a
	 * list here leaves its flag unchanged, so a list and its flag can disagree until both are
	 * written.
	 */
	private String ccmail;

	private String bcmail;

	private String inmail;

	private String inmailnames;

	private String mailtitle;

	private String mailcontent;

	/**
	 * savedate, senddate and ontime start null and are stored by reference. ontime is also
	 * independent of ontimesend: setting a non-null ontime does not change the ontimesend flag.
	 */
	private Date savedate;

	private Date senddate;

	private Date ontime;

	/**
	 * Autoboxing false makes this field refer to Boolean.FALSE, and the same holds for the other
	 * flags below. A setter call with null still replaces that value, and unboxing the getter's
	 * result afterwards throws NullPointerException.
	 */
	private Boolean ontimesend = false;

	private Boolean attachflag = false;

	private Boolean isstar = false;

	private Boolean iscc = false;

	private Boolean isbc = false;

	private Boolean isic = false;

	private Boolean isdel = false;

	private Boolean isrealdel = false;

	/**
	 * isdraft and sendflag are separate fields with no shared state, so setting one does not
	 * change the other.
	 */
	private Boolean isdraft = false;

	private Boolean sendflag = false;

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

	public String getCcmail() {
		return ccmail;
	}

	public void setCcmail(String ccmail) {
		this.ccmail = ccmail;
	}

	public String getBcmail() {
		return bcmail;
	}

	public void setBcmail(String bcmail) {
		this.bcmail = bcmail;
	}

	public String getInmail() {
		return inmail;
	}

	public void setInmail(String inmail) {
		this.inmail = inmail;
	}

	public String getInmailnames() {
		return inmailnames;
	}

	public void setInmailnames(String inmailnames) {
		this.inmailnames = inmailnames;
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

	public Date getSavedate() {
		return savedate;
	}

	public void setSavedate(Date savedate) {
		this.savedate = savedate;
	}

	public Date getSenddate() {
		return senddate;
	}

	public void setSenddate(Date senddate) {
		this.senddate = senddate;
	}

	public Date getOntime() {
		return ontime;
	}

	public void setOntime(Date ontime) {
		this.ontime = ontime;
	}

	public Boolean getOntimesend() {
		return ontimesend;
	}

	public void setOntimesend(Boolean ontimesend) {
		this.ontimesend = ontimesend;
	}

	public Boolean getAttachflag() {
		return attachflag;
	}

	public void setAttachflag(Boolean attachflag) {
		this.attachflag = attachflag;
	}

	public Boolean getIsstar() {
		return isstar;
	}

	public void setIsstar(Boolean isstar) {
		this.isstar = isstar;
	}

	public Boolean getIscc() {
		return iscc;
	}

	public void setIscc(Boolean iscc) {
		this.iscc = iscc;
	}

	public Boolean getIsbc() {
		return isbc;
	}

	public void setIsbc(Boolean isbc) {
		this.isbc = isbc;
	}

	public Boolean getIsic() {
		return isic;
	}

	public void setIsic(Boolean isic) {
		this.isic = isic;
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

	public Boolean getIsdraft() {
		return isdraft;
	}

	public void setIsdraft(Boolean isdraft) {
		this.isdraft = isdraft;
	}

	public Boolean getSendflag() {
		return sendflag;
	}

	public void setSendflag(Boolean sendflag) {
		this.sendflag = sendflag;
	}
}

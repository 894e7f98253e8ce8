/*
 * Mutable per-recipient record of an internal mail, carrying ids for the mail, the outgoing
 * record, the recipient and a user, plus a receive date and a group of status flags. It can also
 * hold the InMailBase object itself, set only through setInMailBase, since neither constructor
 * fills it. The mailId string and the inMailBase object are kept separately, with nothing here
 * matching them.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 内部邮件收件记录
 */
public class InMailInVolver {
	private String fid;

	/**
	 * An id string only; no InMailOutVolver object is held.
	 */
	private String inMailOutVolverId;

	private String mailId;

	private String recieverId;

	/**
	 * isDel and isRealDel are separate flags with no ordering enforced, so either can be true
	 * without the other.
	 */
	private boolean isDel;

	private boolean isRealDel;

	private Date recieveDate;

	private String sourceId;

	/**
	 * Held alongside recieverId; nothing here requires the two to match.
	 */
	private String userId;

	private boolean hasRead;

	private boolean hasAnswer;

	/**
	 * A nullable Boolean, so it can be true, false or unset, unlike the primitive flags around it.
	 */
	private Boolean isRevieverFlag;

	/**
	 * iscc, isbc, isac and isnc are independent booleans; nothing here stops more than one from
	 * being true at once.
	 */
	private boolean iscc;

	private boolean isbc;

	private boolean hasReSend;

	/**
	 * A nullable Boolean; unset stays null rather than false.
	 */
	private Boolean isStar;

	private boolean isac;

	private boolean isnc;

	/**
	 * Not filled by either constructor; it stays null until setInMailBase is called.
	 */
	private InMailBase inMailBase; // 邮件

	public InMailInVolver() {
	}

	/**
	 * Copies all eighteen arguments in declaration order without checks; the inMailBase reference
	 * is not among them.
	 */
	public InMailInVolver(String fid, String inMailOutVolverId, String mailId, String recieverId, boolean isDel, boolean isRealDel, Date recieveDate, String sourceId, String userId, boolean hasRead, boolean hasAnswer, Boolean isRevieverFlag, boolean iscc, boolean isbc, boolean hasReSend, Boolean isStar, boolean isac, boolean isnc) {
		this.fid = fid;
		this.inMailOutVolverId = inMailOutVolverId;
		this.mailId = mailId;
		this.recieverId = recieverId;
		this.isDel = isDel;
		this.isRealDel = isRealDel;
		this.recieveDate = recieveDate;
		this.sourceId = sourceId;
		this.userId = userId;
		this.hasRead = hasRead;
		this.hasAnswer = hasAnswer;
		this.isRevieverFlag = isRevieverFlag;
		this.iscc = iscc;
		this.isbc = isbc;
		this.hasReSend = hasReSend;
		this.isStar = isStar;
		this.isac = isac;
		this.isnc = isnc;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getInMailOutVolverId() {
		return inMailOutVolverId;
	}

	public void setInMailOutVolverId(String inMailOutVolverId) {
		this.inMailOutVolverId = inMailOutVolverId;
	}

	public String getMailId() {
		return mailId;
	}

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	public String getRecieverId() {
		return recieverId;
	}

	public void setRecieverId(String recieverId) {
		this.recieverId = recieverId;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public boolean getIsRealDel() {
		return isRealDel;
	}

	public void setIsRealDel(boolean isRealDel) {
		this.isRealDel = isRealDel;
	}

	public Date getRecieveDate() {
		return recieveDate;
	}

	public void setRecieveDate(Date recieveDate) {
		this.recieveDate = recieveDate;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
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

	public boolean getHasAnswer() {
		return hasAnswer;
	}

	public void setHasAnswer(boolean hasAnswer) {
		this.hasAnswer = hasAnswer;
	}

	public Boolean getIsRevieverFlag() {
		return isRevieverFlag;
	}

	public void setIsRevieverFlag(Boolean isRevieverFlag) {
		this.isRevieverFlag = isRevieverFlag;
	}

	public boolean getIscc() {
		return iscc;
	}

	public void setIscc(boolean iscc) {
		this.iscc = iscc;
	}

	public boolean getIsbc() {
		return isbc;
	}

	public void setIsbc(boolean isbc) {
		this.isbc = isbc;
	}

	public boolean getHasReSend() {
		return hasReSend;
	}

	public void setHasReSend(boolean hasReSend) {
		this.hasReSend = hasReSend;
	}

	public Boolean getIsStar() {
		return isStar;
	}

	public void setIsStar(Boolean isStar) {
		this.isStar = isStar;
	}

	public boolean getIsac() {
		return isac;
	}

	public void setIsac(boolean isac) {
		this.isac = isac;
	}

	public boolean getIsnc() {
		return isnc;
	}

	public void setIsnc(boolean isnc) {
		this.isnc = isnc;
	}

	public InMailBase getInMailBase() {
		return inMailBase;
	}

	public void setInMailBase(InMailBase inMailBase) {
		this.inMailBase = inMailBase;
	}
}

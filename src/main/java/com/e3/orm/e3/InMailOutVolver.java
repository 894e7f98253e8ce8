/*
 * Mutable sender-side record of an internal mail, holding ids for the mail, a recipient, a source,
 * a parent and a user, a send date and a few status flags. Like the receiving record, it can hold
 * the InMailBase object, which is set only through setInMailBase.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 内部邮件发件记录
 */
public class InMailOutVolver {
	private String fid;

	private String mailId;

	/**
	 * A single id string here, whereas InMailBase packs several receiver ids into one string.
	 */
	private String recieverId;

	/**
	 * isDel and isRealDel are independent flags; nothing here enforces an order between them.
	 */
	private boolean isDel;

	private boolean isRealDel;

	private Date sendDate;

	private String sourceId;

	/**
	 * An id string only, with no link resolved here; a null value is allowed.
	 */
	private String parentId;

	private String userId;

	private boolean hasRead;

	private boolean hasAnswer;

	/**
	 * A nullable Boolean, so unset differs from false.
	 */
	private Boolean isStar;

	/**
	 * Not filled by either constructor, so it is null until setInMailBase is called.
	 */
	private InMailBase inMailBase; // 邮件

	public InMailOutVolver() {
	}

	/**
	 * Copies the twelve scalar arguments as given; the send date and every id may be null.
	 */
	public InMailOutVolver(String fid, String mailId, String recieverId, boolean isDel, boolean isRealDel, Date sendDate, String sourceId, String parentId, String userId, boolean hasRead, boolean hasAnswer, Boolean isStar) {
		this.fid = fid;
		this.mailId = mailId;
		this.recieverId = recieverId;
		this.isDel = isDel;
		this.isRealDel = isRealDel;
		this.sendDate = sendDate;
		this.sourceId = sourceId;
		this.parentId = parentId;
		this.userId = userId;
		this.hasRead = hasRead;
		this.hasAnswer = hasAnswer;
		this.isStar = isStar;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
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

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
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

	public Boolean getIsStar() {
		return isStar;
	}

	public void setIsStar(Boolean isStar) {
		this.isStar = isStar;
	}

	public InMailBase getInMailBase() {
		return inMailBase;
	}

	public void setInMailBase(InMailBase inMailBase) {
		this.inMailBase = inMailBase;
	}
}

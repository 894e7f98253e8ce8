/*
 * Holds one note from a sender to a receiver, with the sender's id and name as separate strings,
 * the note text, two dates, and read and attachment flags. Each getter and setter pair reads or
 * overwrites one field without validation.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 便笺
 */
public class NotePaperBase {
	private String fid;

	private String senderId;

	/**
	 * This field is stored independently of senderId, and nothing here keeps the two consistent.
	 */
	private String senderName;

	private String receiverId;

	private String fmemo;

	/**
	 * noteDate and buildDate are separate Date fields stored by reference, so changing a passed
	 * Date object afterwards changes the stored value.
	 */
	private Date noteDate;

	private Date buildDate;

	/**
	 * The Boolean flags start null, so a fresh note is neither read nor unread by this field until
	 * it is set. Unboxing the flag before then throws NullPointerException.
	 */
	private Boolean hasRead;

	private Boolean hasAccessory;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}

	public String getFmemo() {
		return fmemo;
	}

	public void setFmemo(String fmemo) {
		this.fmemo = fmemo;
	}

	public Date getNoteDate() {
		return noteDate;
	}

	public void setNoteDate(Date noteDate) {
		this.noteDate = noteDate;
	}

	public Date getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(Date buildDate) {
		this.buildDate = buildDate;
	}

	public Boolean getHasRead() {
		return hasRead;
	}

	public void setHasRead(Boolean hasRead) {
		this.hasRead = hasRead;
	}

	public Boolean getHasAccessory() {
		return hasAccessory;
	}

	public void setHasAccessory(Boolean hasAccessory) {
		this.hasAccessory = hasAccessory;
	}
}

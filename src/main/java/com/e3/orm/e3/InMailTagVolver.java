/*
 * Mutable link record joining a mail id to a tag id, with an integer type code; it holds only ids,
 * never the linked objects.
 */
package com.e3.orm.e3;

/**
 * 邮件标签关系
 */
public class InMailTagVolver {
	private String fid;

	private String mailId;

	private String tagId;

	/**
	 * Defaults to 0 after the no-argument constructor; callers assign the meaning of each value.
	 */
	private int ftype;

	public InMailTagVolver() {
	}

	/**
	 * Stores the ids as given; a duplicate mail and tag pair is not detected here.
	 */
	public InMailTagVolver(String fid, String mailId, String tagId, int ftype) {
		this.fid = fid;
		this.mailId = mailId;
		this.tagId = tagId;
		this.ftype = ftype;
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

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}
}

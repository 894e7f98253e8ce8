/*
 * Mutable user-owned label record with a display name and a colour string, tied to mails through
 * separate link records that carry its fid as tagId.
 */
package com.e3.orm.e3;

/**
 * 邮件标签
 */
public class InMailTag {
	private String fid;

	private String fname;

	private String userId;

	/**
	 * Free text; no format check is applied here.
	 */
	private String color;

	public InMailTag() {
	}

	/**
	 * Copies all four arguments unchecked.
	 */
	public InMailTag(String fid, String fname, String userId, String color) {
		this.fid = fid;
		this.fname = fname;
		this.userId = userId;
		this.color = color;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}

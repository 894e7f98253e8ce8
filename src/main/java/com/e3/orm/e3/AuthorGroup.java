/*
 * Permission group with fname, fcode, finfo and an isForbid switch, each read and written
 * directly.
 */
package com.e3.orm.e3;

/**
 * 权限组
 */
public class AuthorGroup {
	private String fid;

	private String fname;

	private String fcode;

	private String finfo;

	/**
	 * Primitive boolean, so a group stays not forbidden (false) until setIsForbid(true); the
	 * getter is getIsForbid, which gives the bean property isForbid.
	 */
	private boolean isForbid;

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

	public String getFcode() {
		return fcode;
	}

	public void setFcode(String fcode) {
		this.fcode = fcode;
	}

	public String getFinfo() {
		return finfo;
	}

	public void setFinfo(String finfo) {
		this.finfo = finfo;
	}

	public boolean getIsForbid() {
		return isForbid;
	}

	public void setIsForbid(boolean isForbid) {
		this.isForbid = isForbid;
	}
}

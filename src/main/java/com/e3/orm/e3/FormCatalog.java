/*
 * Form catalog holding only fid, fname and a primitive isdel flag, which reads false until set.
 */
package com.e3.orm.e3;

/**
 * 表单目录
 */
public class FormCatalog {
	private String fid;

	private String fname;

	private boolean isdel;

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

	public boolean getIsdel() {
		return isdel;
	}

	public void setIsdel(boolean isdel) {
		this.isdel = isdel;
	}
}

/*
 * Job position holding only fid and fname, each behind a plain getter and setter.
 */
package com.e3.orm.e3;

/**
 * 岗位
 */
public class HrPosition {
	private String fid;

	private String fname;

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
}

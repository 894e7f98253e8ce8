/*
 * Holds one named group with an int ordinal and a creator id. findex defaults to 0, so groups that
 * are never given an index all share the value 0.
 */
package com.e3.orm.e3;

/**
 * 个人常用组
 */
public class PersonGroup {
	private String fid;

	private String fname;

	private int findex;

	private String createrId;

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

	public int getFindex() {
		return findex;
	}

	public void setFindex(int findex) {
		this.findex = findex;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}
}

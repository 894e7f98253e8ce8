/*
 * Plain bean for one user-made contact group: its id, display name, integer index, and the id of
 * its creator, which ZipperIqGroupOperationHandler fills from the request's userid.
 */
package com.renvefen.hbm;

/**
 * 用户自建的好友分组
 */
public class GroupBase {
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

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}
}

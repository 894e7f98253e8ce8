/*
 * One step of a coordination item, linked by coordinationid, with fname, an int findex and a
 * nullable isfinish flag.
 */
package com.e3.orm.e3;

/**
 * 协同步骤
 */
public class CoordinatorStep {
	private String fid;

	private String coordinationid;

	private String fname;

	/**
	 * An int, so a findex that was never set reads 0, the same as one set to 0; nothing here keeps
	 * findex unique within an item.
	 */
	private int findex;

	private Boolean isfinish;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getCoordinationid() {
		return coordinationid;
	}

	public void setCoordinationid(String coordinationid) {
		this.coordinationid = coordinationid;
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

	public Boolean getIsfinish() {
		return isfinish;
	}

	public void setIsfinish(Boolean isfinish) {
		this.isfinish = isfinish;
	}
}

/*
 * File attached to a coordination item: coordinationid and stepid place it, fileid and filetype
 * describe the file, and the refer fields carry an id, a Date and a memo. All fields are Strings
 * except referdate, and none is checked.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 协同附件
 */
public class CoordinatorAccessory {
	private String fid;

	private String coordinationid;

	private String stepid;

	private String fileid;

	private String filetype;

	private String referid;

	/**
	 * The Date is held by reference; getReferdate hands back the same object that was set.
	 */
	private Date referdate;

	private String refermemo;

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

	public String getStepid() {
		return stepid;
	}

	public void setStepid(String stepid) {
		this.stepid = stepid;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getReferid() {
		return referid;
	}

	public void setReferid(String referid) {
		this.referid = referid;
	}

	public Date getReferdate() {
		return referdate;
	}

	public void setReferdate(Date referdate) {
		this.referdate = referdate;
	}

	public String getRefermemo() {
		return refermemo;
	}

	public void setRefermemo(String refermemo) {
		this.refermemo = refermemo;
	}
}

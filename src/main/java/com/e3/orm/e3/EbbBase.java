/*
 * Announcement with fname, content, ftype, issueUnit, the hasAccessory and isDel flags,
 * issueUserId and issueDate, plus a set of EbbReciever rows for its recipients. The full
 * constructor fills every field except ebbRecieverSet, which stays null under both constructors
 * until setEbbRecieverSet is called. Each EbbReciever points back only by its ebbId String, and
 * this class does not keep that id in step with its own fid.
 */
package com.e3.orm.e3;

import java.util.Date;
import java.util.Set;

/**
 * 公告
 */
public class EbbBase {
	private String fid;

	private String fname;

	private String content;

	private Integer ftype;

	private String issueUnit;

	private Boolean hasAccessory;

	private Boolean isDel;

	private String issueUserId;

	private Date issueDate;

	/**
	 * No initial set, so getEbbRecieverSet returns null on a new instance and callers must check
	 * before iterating.
	 */
	private Set<EbbReciever> ebbRecieverSet; // 接收人

	/**
	 * Leaves every field null, including the Boolean flags and the Integer ftype.
	 */
	public EbbBase() {
	}

	/**
	 * Copies each argument into the field of the same name; hasAccessory and isDel may be passed
	 * as null, since they are wrappers.
	 */
	public EbbBase(String fid, String fname, String content, Integer ftype, String issueUnit, Boolean hasAccessory, Boolean isDel, String issueUserId, Date issueDate) {
		this.fid = fid;
		this.fname = fname;
		this.content = content;
		this.ftype = ftype;
		this.issueUnit = issueUnit;
		this.hasAccessory = hasAccessory;
		this.isDel = isDel;
		this.issueUserId = issueUserId;
		this.issueDate = issueDate;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getFtype() {
		return ftype;
	}

	public void setFtype(Integer ftype) {
		this.ftype = ftype;
	}

	public String getIssueUnit() {
		return issueUnit;
	}

	public void setIssueUnit(String issueUnit) {
		this.issueUnit = issueUnit;
	}

	public Boolean getHasAccessory() {
		return hasAccessory;
	}

	public void setHasAccessory(Boolean hasAccessory) {
		this.hasAccessory = hasAccessory;
	}

	public Boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(Boolean isDel) {
		this.isDel = isDel;
	}

	public String getIssueUserId() {
		return issueUserId;
	}

	public void setIssueUserId(String issueUserId) {
		this.issueUserId = issueUserId;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Set<EbbReciever> getEbbRecieverSet() {
		return ebbRecieverSet;
	}

	public void setEbbRecieverSet(Set<EbbReciever> ebbRecieverSet) {
		this.ebbRecieverSet = ebbRecieverSet;
	}
}

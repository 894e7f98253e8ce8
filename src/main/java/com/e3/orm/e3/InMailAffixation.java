/*
 * Mutable record of one item attached to an internal mail, pointing back to that mail by id and to
 * the attached item by a second id with an integer type code.
 */
package com.e3.orm.e3;

/**
 * 内部邮件转发附带的邮件
 */
public class InMailAffixation {
	private String fid;

	/**
	 * Only an id; the owning InMailBase holds its own set of these objects, and the two sides are
	 * not linked automatically.
	 */
	private String inMailId;

	private String ftitle;

	private String affixationId;

	/**
	 * Defaults to 0; the meaning of each code is decided by callers.
	 */
	private int affixationType;

	/**
	 * Defaults to false on a new object.
	 */
	private boolean isDel;

	public InMailAffixation() {
	}

	/**
	 * Copies all six arguments without any checks, so null ids are accepted.
	 */
	public InMailAffixation(String fid, String inMailId, String ftitle, String affixationId, int affixationType, boolean isDel) {
		this.fid = fid;
		this.inMailId = inMailId;
		this.ftitle = ftitle;
		this.affixationId = affixationId;
		this.affixationType = affixationType;
		this.isDel = isDel;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getInMailId() {
		return inMailId;
	}

	public void setInMailId(String inMailId) {
		this.inMailId = inMailId;
	}

	public String getFtitle() {
		return ftitle;
	}

	public void setFtitle(String ftitle) {
		this.ftitle = ftitle;
	}

	public String getAffixationId() {
		return affixationId;
	}

	public void setAffixationId(String affixationId) {
		this.affixationId = affixationId;
	}

	public int getAffixationType() {
		return affixationType;
	}

	public void setAffixationType(int affixationType) {
		this.affixationType = affixationType;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}
}

/*
 * Holds one attachment as plain fields: relateId, the two names logicName and realName, filePath,
 * fsize, suffix and an isDel flag; each getter and setter only returns or stores its field, with
 * no checks or conversion.
 */
package com.e3.orm.e3;

/**
 * 附件
 */
public class AccessoryBase {
	private String fid;

	private String relateId;

	private String logicName;

	private String realName;

	private String filePath;

	/**
	 * fsize is kept as a String, so any arithmetic on a size needs a parse by the caller first.
	 */
	private String fsize;

	private String suffix;

	/**
	 * Boolean wrapper rather than boolean, so it starts as null and can stay null, which is not
	 * the same as false; unboxing a null here throws NullPointerException.
	 */
	private Boolean isDel;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getRelateId() {
		return relateId;
	}

	public void setRelateId(String relateId) {
		this.relateId = relateId;
	}

	public String getLogicName() {
		return logicName;
	}

	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFsize() {
		return fsize;
	}

	public void setFsize(String fsize) {
		this.fsize = fsize;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public Boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(Boolean isDel) {
		this.isDel = isDel;
	}
}

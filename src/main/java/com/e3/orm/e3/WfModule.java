/*
 * Stores a caption, fmemo, builder, an int fstatus, three flags, a page, a typeId, userids, wfXml
 * and nodesData under a fid. Each getter and setter reads or writes its field directly; wfXml and
 * nodesData are kept as raw Strings and are not parsed or compared here.
 */
package com.e3.orm.e3;

/**
 * 工作流模板
 */
public class WfModule {
	private String fid;

	private String caption;

	private String fmemo;

	private String builder;

	/**
	 * Primitive int, so 0 until set; WfType's fstatus, by contrast, is a boxed Integer that starts
	 * null.
	 */
	private int fstatus;

	/**
	 * isAll, isDel and isUsed are primitive booleans that start false; nothing here links isAll
	 * with the userids String.
	 */
	private boolean isAll;

	private boolean isDel;

	private boolean isUsed;

	private String page;

	private String typeId;

	private String userids;

	private String wfXml;

	private String nodesData;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getFmemo() {
		return fmemo;
	}

	public void setFmemo(String fmemo) {
		this.fmemo = fmemo;
	}

	public String getBuilder() {
		return builder;
	}

	public void setBuilder(String builder) {
		this.builder = builder;
	}

	public int getFstatus() {
		return fstatus;
	}

	public void setFstatus(int fstatus) {
		this.fstatus = fstatus;
	}

	public boolean getIsAll() {
		return isAll;
	}

	public void setIsAll(boolean isAll) {
		this.isAll = isAll;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public boolean getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getUserids() {
		return userids;
	}

	public void setUserids(String userids) {
		this.userids = userids;
	}

	public String getWfXml() {
		return wfXml;
	}

	public void setWfXml(String wfXml) {
		this.wfXml = wfXml;
	}

	public String getNodesData() {
		return nodesData;
	}

	public void setNodesData(String nodesData) {
		this.nodesData = nodesData;
	}
}

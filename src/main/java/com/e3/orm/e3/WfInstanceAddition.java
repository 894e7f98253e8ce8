/*
 * Stores hasAccesory and hasFile flags, otherContent, createrUnitId and an int importance for a
 * wfId under a fid, with getters and setters that pass values straight through.
 */
package com.e3.orm.e3;

/**
 * 工作流实例附加信息
 */
public class WfInstanceAddition {
	private String fid;

	private String wfId;

	/**
	 * Both flags are primitive booleans, so a new instance has each false until set.
	 */
	private boolean hasAccesory;

	private boolean hasFile;

	private String otherContent;

	private String createrUnitId;

	/**
	 * Primitive int: 0 until set, with no range check.
	 */
	private int importance;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getWfId() {
		return wfId;
	}

	public void setWfId(String wfId) {
		this.wfId = wfId;
	}

	public boolean getHasAccesory() {
		return hasAccesory;
	}

	public void setHasAccesory(boolean hasAccesory) {
		this.hasAccesory = hasAccesory;
	}

	public boolean getHasFile() {
		return hasFile;
	}

	public void setHasFile(boolean hasFile) {
		this.hasFile = hasFile;
	}

	public String getOtherContent() {
		return otherContent;
	}

	public void setOtherContent(String otherContent) {
		this.otherContent = otherContent;
	}

	public String getCreaterUnitId() {
		return createrUnitId;
	}

	public void setCreaterUnitId(String createrUnitId) {
		this.createrUnitId = createrUnitId;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}
}

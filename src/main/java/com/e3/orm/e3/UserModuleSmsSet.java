/*
 * Pairs a userId with a moduleType String under a fid; all three are set and read directly with no
 * checks, and nothing here stops the same pair appearing twice.
 */
package com.e3.orm.e3;

/**
 * 用户短信订制
 */
public class UserModuleSmsSet {
	private String fid;

	private String userId;

	private String moduleType;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}
}

/*
 * Per-user setting keyed by userid for the form designer help. isShowAgainNextTime is a nullable
 * Boolean, so null (never chosen) stays distinct from an explicit false.
 */
package com.e3.orm.e3;

/**
 * 表单设计帮助设置
 */
public class FormHelp {
	private String fid;

	private String userid;

	private Boolean isShowAgainNextTime;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public Boolean getIsShowAgainNextTime() {
		return isShowAgainNextTime;
	}

	public void setIsShowAgainNextTime(Boolean isShowAgainNextTime) {
		this.isShowAgainNextTime = isShowAgainNextTime;
	}
}

/*
 * Pairs a userId with a fid; both are Strings set and read directly, with no other state.
 */
package com.e3.orm.e3;

/**
 * 短信注册
 */
public class SmsRegist {
	private String fid;

	private String userId;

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
}

/*
 * Links a userId to an int fcode under a fid; fcode is a primitive int, so it reads 0 until set.
 */
package com.e3.orm.e3;

/**
 * 用户界面主题
 */
public class UserConfigTopic {
	private String fid;

	private String userId;

	private int fcode;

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

	public int getFcode() {
		return fcode;
	}

	public void setFcode(int fcode) {
		this.fcode = fcode;
	}
}

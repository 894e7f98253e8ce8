/*
 * Links one user id to one group id under its own fid; ZipperIqGroupHandler reads the user id to
 * look up each member's name.
 */
package com.renvefen.hbm;

/**
 * 分组中的一个成员
 */
public class GroupUser {
	private String fid;
	private String groupId;
	private String userId;

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}

/*
 * Join record that puts one userId into one permission group, groupId; a user in several groups
 * needs one record for each.
 */
package com.e3.orm.e3;

/**
 * 权限组成员
 */
public class AuthorGroupUser {
	private String fid;

	private String groupId;

	private String userId;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getGroupId() {
		return groupId;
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

/*
 * Links one userId to one groupId as a membership record. It can be built empty or with all three
 * ids through the constructor, which stores them without checks.
 */
package com.e3.orm.e3;

/**
 * 个人通讯录分组成员
 */
public class PersonAddressListGroupUser {
	private String fid;

	private String groupId;

	private String userId;

	public PersonAddressListGroupUser() {
	}

	public PersonAddressListGroupUser(String fid, String groupId, String userId) {
		this.fid = fid;
		this.groupId = groupId;
		this.userId = userId;
	}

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

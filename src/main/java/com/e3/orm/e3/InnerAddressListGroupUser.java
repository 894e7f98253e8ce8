/*
 * Mutable membership record pairing a group id with a user id and an integer position value,
 * holding ids only and no object references.
 */
package com.e3.orm.e3;

/**
 * 内部通讯组成员
 */
public class InnerAddressListGroupUser {
	private String fid;

	/**
	 * Not checked against any group here; a null or unknown id is accepted.
	 */
	private String groupId;

	private String userId;

	private int findex;

	public InnerAddressListGroupUser() {
	}

	/**
	 * Copies all four arguments unchecked.
	 */
	public InnerAddressListGroupUser(String fid, String groupId, String userId, int findex) {
		this.fid = fid;
		this.groupId = groupId;
		this.userId = userId;
		this.findex = findex;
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

	public int getFindex() {
		return findex;
	}

	public void setFindex(int findex) {
		this.findex = findex;
	}
}

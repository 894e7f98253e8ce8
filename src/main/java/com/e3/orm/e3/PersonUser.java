/*
 * Links a userId to a groupId with an Integer ordinal. Unlike the int findex in PersonGroup, this
 * findex may be null, and unboxing it then throws NullPointerException.
 */
package com.e3.orm.e3;

/**
 * 个人常用组成员
 */
public class PersonUser {
	private String fid;

	private String groupId;

	private String userId;

	private Integer findex;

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

	public Integer getFindex() {
		return findex;
	}

	public void setFindex(Integer findex) {
		this.findex = findex;
	}
}

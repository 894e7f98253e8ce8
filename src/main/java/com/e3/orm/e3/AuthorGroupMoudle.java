/*
 * Join record that grants one module, moudleId, to one permission group, groupId; a group with
 * several modules needs one record per module.
 */
package com.e3.orm.e3;

/**
 * 权限组模块
 */
public class AuthorGroupMoudle {
	private String fid;

	private String groupId;

	private String moudleId;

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

	public String getMoudleId() {
		return moudleId;
	}

	public void setMoudleId(String moudleId) {
		this.moudleId = moudleId;
	}
}

/*
 * Stores one version string per user for that user's group data; ZipperIqGroupHandler sends it to
 * the client as groupversion.
 */
package com.renvefen.hbm;

/**
 * 一个用户的分组数据版本
 */
public class GroupVersion {
	private String fid;
	private String userId;
	private String version;

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}

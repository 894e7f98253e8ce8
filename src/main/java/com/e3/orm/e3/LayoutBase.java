/*
 * Mutable record storing one user's portal layout as raw XML text, which is not parsed or
 * validated here.
 */
package com.e3.orm.e3;

/**
 * 个人门户布局
 */
public class LayoutBase {
	private String fid;

	private String userId;

	private String portalXml;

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

	public String getPortalXml() {
		return portalXml;
	}

	public void setPortalXml(String portalXml) {
		this.portalXml = portalXml;
	}
}

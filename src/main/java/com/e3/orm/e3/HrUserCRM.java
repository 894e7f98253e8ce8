/*
 * Mutable record pairing a person id with an account on an external system: a URL, a user id and a
 * password held as plain strings.
 */
package com.e3.orm.e3;

/**
 * 人员CRM账号
 */
public class HrUserCRM {
	private String fid;

	/**
	 * A bare id string rather than a reference to an HrUser object.
	 */
	private String userId;

	private String crmURL;

	private String crmUserId;

	/**
	 * Returned by the getter exactly as set, with no transformation here.
	 */
	private String crmPwd;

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

	public String getCrmURL() {
		return crmURL;
	}

	public void setCrmURL(String crmURL) {
		this.crmURL = crmURL;
	}

	public String getCrmUserId() {
		return crmUserId;
	}

	public void setCrmUserId(String crmUserId) {
		this.crmUserId = crmUserId;
	}

	public String getCrmPwd() {
		return crmPwd;
	}

	public void setCrmPwd(String crmPwd) {
		this.crmPwd = crmPwd;
	}
}

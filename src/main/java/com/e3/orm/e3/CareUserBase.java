/*
 * Says that userId follows careUserId; the relation runs one way, so two users who follow each
 * other need two records with the ids swapped.
 */
package com.e3.orm.e3;

/**
 * 关注的人
 */
public class CareUserBase {
	private String fid;

	private String userId;

	private String careUserId;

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

	public String getCareUserId() {
		return careUserId;
	}

	public void setCareUserId(String careUserId) {
		this.careUserId = careUserId;
	}
}

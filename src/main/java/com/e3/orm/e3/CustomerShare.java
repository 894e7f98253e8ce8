/*
 * Shares one customer, customerId, with one user, userId; sharing with several users takes one
 * record per user.
 */
package com.e3.orm.e3;

/**
 * 客户共享
 */
public class CustomerShare {
	private String fid;

	private String customerId;

	private String userId;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}

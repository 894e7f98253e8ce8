/*
 * Pairs a userId with a subscriptorUserId to record one subscription; both are plain Strings with
 * no check that they differ.
 */
package com.e3.orm.e3;

/**
 * 文章订阅
 */
public class ArticleSubscriptor {
	private String fid;

	private String userId;

	private String subscriptorUserId;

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

	public String getSubscriptorUserId() {
		return subscriptorUserId;
	}

	public void setSubscriptorUserId(String subscriptorUserId) {
		this.subscriptorUserId = subscriptorUserId;
	}
}

/*
 * Plain holder for per-connection session data set after a successful logon: account, user id,
 * timestamps, a status code and a client pocket count. It has no logic of its own. startTime and
 * lastActiveTime can be set here but not read back.
 */
package com.renvefen.nio;

import java.util.Date;

/**
 * 登录成功后连接上的会话信息
 */
public class LocalSession {
	private String account;
	private String userId;
	private Date startTime;
	private Date lastActiveTime;
	private int status;
	/**
	 * Stored as given; nothing in this class increments it.
	 */
	private int clientPocketCount;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setLastActiveTime(Date lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getClientPocketCount() {
		return clientPocketCount;
	}

	public void setClientPocketCount(int clientPocketCount) {
		this.clientPocketCount = clientPocketCount;
	}
}

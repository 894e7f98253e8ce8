/*
 * Mutable log entry for one session of a user, holding ids, the account, the IP, integer codes for
 * the client and the exit cause, a status flag, and the start and end times.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 登录日志
 */
public class LogUserIo {
	private String fid;

	private String userId;

	private String account;

	/**
	 * Plain text; no address format is checked.
	 */
	private String ip;

	/**
	 * Both ioClient and outReason are bare ints that default to 0; their codes are defined by
	 * callers.
	 */
	private int ioClient;

	private boolean ioState;

	private Date inTime;

	/**
	 * May stay null until the session ends; nothing here checks that it is later than inTime.
	 */
	private Date outTime;

	private int outReason;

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

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getIoClient() {
		return ioClient;
	}

	public void setIoClient(int ioClient) {
		this.ioClient = ioClient;
	}

	public boolean getIoState() {
		return ioState;
	}

	public void setIoState(boolean ioState) {
		this.ioState = ioState;
	}

	public Date getInTime() {
		return inTime;
	}

	public void setInTime(Date inTime) {
		this.inTime = inTime;
	}

	public Date getOutTime() {
		return outTime;
	}

	public void setOutTime(Date outTime) {
		this.outTime = outTime;
	}

	public int getOutReason() {
		return outReason;
	}

	public void setOutReason(int outReason) {
		this.outReason = outReason;
	}
}

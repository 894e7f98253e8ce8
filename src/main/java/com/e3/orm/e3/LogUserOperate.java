/*
 * Mutable log entry of one user action, holding the user id, IP, an integer type code, a text
 * description, a success flag and a timestamp.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 操作日志
 */
public class LogUserOperate {
	private String fid;

	private String userId;

	private String ip;

	/**
	 * Defaults to 0; callers decide what each code stands for.
	 */
	private int ftype;

	private String operateDes;

	/**
	 * Primitive, so it is false unless it is set.
	 */
	private boolean operateState;

	private Date operateTime;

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

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}

	public String getOperateDes() {
		return operateDes;
	}

	public void setOperateDes(String operateDes) {
		this.operateDes = operateDes;
	}

	public boolean getOperateState() {
		return operateState;
	}

	public void setOperateState(boolean operateState) {
		this.operateState = operateState;
	}

	public Date getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(Date operateTime) {
		this.operateTime = operateTime;
	}
}

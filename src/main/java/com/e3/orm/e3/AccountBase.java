/*
 * Plain account record that pairs an account name and passwd with a userId, an int state and two
 * Boolean switches, useMobile and useSpark; every accessor only stores or returns its field.
 */
package com.e3.orm.e3;

/**
 * 账号
 */
public class AccountBase {
	private String fid;

	private String account;

	private String passwd;

	private String userId;

	/**
	 * Primitive int, so a state that was never set reads as 0.
	 */
	private int state;

	/**
	 * Wrapper Boolean: null until set, and kept apart from false, like useSpark below.
	 */
	private Boolean useMobile;

	private Boolean useSpark;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Boolean getUseMobile() {
		return useMobile;
	}

	public void setUseMobile(Boolean useMobile) {
		this.useMobile = useMobile;
	}

	public Boolean getUseSpark() {
		return useSpark;
	}

	public void setUseSpark(Boolean useSpark) {
		this.useSpark = useSpark;
	}
}

/*
 * Mutable record linking a person id to an external account's settings, all held as strings with
 * snake_case names that bean introspection exposes unchanged, for example acct_id.
 */
package com.e3.orm.e3;

/**
 * 人员T6账号
 */
public class HrUserT6 {
	private String fid;

	private String userId;

	private String acct_id;

	/**
	 * A String, so no numeric or range check happens when it is set.
	 */
	private String acct_year;

	private String acct_userid;

	/**
	 * Returned by its getter exactly as set.
	 */
	private String acct_pwd;

	private String acct_server;

	/**
	 * Stored as given; nothing here checks that the path exists.
	 */
	private String client_path;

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

	public String getAcct_id() {
		return acct_id;
	}

	public void setAcct_id(String acct_id) {
		this.acct_id = acct_id;
	}

	public String getAcct_year() {
		return acct_year;
	}

	public void setAcct_year(String acct_year) {
		this.acct_year = acct_year;
	}

	public String getAcct_userid() {
		return acct_userid;
	}

	public void setAcct_userid(String acct_userid) {
		this.acct_userid = acct_userid;
	}

	public String getAcct_pwd() {
		return acct_pwd;
	}

	public void setAcct_pwd(String acct_pwd) {
		this.acct_pwd = acct_pwd;
	}

	public String getAcct_server() {
		return acct_server;
	}

	public void setAcct_server(String acct_server) {
		this.acct_server = acct_server;
	}

	public String getClient_path() {
		return client_path;
	}

	public void setClient_path(String client_path) {
		this.client_path = client_path;
	}
}

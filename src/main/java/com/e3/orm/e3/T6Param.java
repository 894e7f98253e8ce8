/*
 * Stores acct_id, acct_year and acct_server as Strings under a fid, each with a getter and setter.
 */
package com.e3.orm.e3;

/**
 * T6帐套参数
 */
public class T6Param {
	private String fid;

	private String acct_id;

	private String acct_year;

	private String acct_server;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	/**
	 * The underscore names make the accessors getAcct_id and setAcct_id, so JavaBeans
	 * introspection sees the property as acct_id.
	 */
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

	public String getAcct_server() {
		return acct_server;
	}

	public void setAcct_server(String acct_server) {
		this.acct_server = acct_server;
	}
}

/*
 * Holds one named group in a personal address book, with a creation date, a userId and a Set of
 * PersonAddressListGroupUser members. Each getter and setter pair reads or overwrites one field
 * with no checks.
 */
package com.e3.orm.e3;

import java.util.Date;
import java.util.Set;

/**
 * 个人通讯录分组
 */
public class PersonAddressListGroupBase {
	private String fid;

	private String fname;

	private Date createDate;

	private String userId;

	/**
	 * The setter keeps the passed Set object itself, so changes made through the getter alter this
	 * group's membership directly.
	 */
	private Set<PersonAddressListGroupUser> groupUserSet;

	public PersonAddressListGroupBase() {
	}

	/**
	 * Sets only the four scalar fields and leaves groupUserSet null. Reading the members after
	 * this constructor therefore gives null rather than an empty Set.
	 */
	public PersonAddressListGroupBase(String fid, String fname, Date createDate, String userId) {
		this.fid = fid;
		this.fname = fname;
		this.createDate = createDate;
		this.userId = userId;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Set<PersonAddressListGroupUser> getGroupUserSet() {
		return groupUserSet;
	}

	public void setGroupUserSet(Set<PersonAddressListGroupUser> groupUserSet) {
		this.groupUserSet = groupUserSet;
	}
}

/*
 * Holds one contact in a personal address book: a name, two phone numbers, an email address, the
 * qq and msn values, a memo and a userId. Every field is a String stored exactly as given, and no
 * phone or email format is checked. The object can be built empty or with all nine values at once.
 */
package com.e3.orm.e3;

/**
 * 个人通讯录联系人
 */
public class PersonAddressListBase {
	private String fid;

	private String fname;

	private String mobilePhone;

	private String otherPhone;

	private String emailAddress;

	private String qq;

	private String msn;

	private String memo;

	/**
	 * This is the only link from a contact to a user; the class holds no object reference to a
	 * user record.
	 */
	private String userId;

	/**
	 * Leaves all nine fields null.
	 */
	public PersonAddressListBase() {
	}

	/**
	 * Every parameter is a String taken in declaration order. A swapped pair such as mobilePhone
	 * and otherPhone therefore compiles and stores the values in the wrong fields. The last
	 * argument always goes to userId.
	 */
	public PersonAddressListBase(String fid, String fname, String mobilePhone, String otherPhone, String emailAddress, String qq, String msn, String memo, String userId) {
		this.fid = fid;
		this.fname = fname;
		this.mobilePhone = mobilePhone;
		this.otherPhone = otherPhone;
		this.emailAddress = emailAddress;
		this.qq = qq;
		this.msn = msn;
		this.memo = memo;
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

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getOtherPhone() {
		return otherPhone;
	}

	public void setOtherPhone(String otherPhone) {
		this.otherPhone = otherPhone;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}

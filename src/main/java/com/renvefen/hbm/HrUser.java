/*
 * Holds one person's directory fields as strings copied straight from the attributes of a dom4j
 * element. After construction, setters can change the office phone, email, qq, msn, signing
 * messages and sex; no other field has a setter.
 */
package com.renvefen.hbm;

import org.dom4j.Element;

/**
 * Match本地通讯录中的人员，由Zipper通讯录中的user结点生成
 */
public class HrUser {
	private String fid;
	private String fname;
	private String accounts;
	private String birthday;
	private String state;
	private String pinyin;
	private String ethnic;
	private String idCard;
	private String officePhone;
	private String mobilePhone;
	private String familyPhone;
	private String email;
	private String rolerId;
	private String rolerName;
	private String familyAddress;
	private String qq;
	private String msn;
	private String signingMessages;
	private String sex;

	/**
	 * Package-private no-argument constructor that leaves every field null.
	 */
	HrUser() {
	}

	/**
	 * Each field reads the attribute with the field's name in lower case, except rolerId and
	 * rolerName, which read roleid and rolename. An attribute missing from the element leaves its
	 * field null.
	 */
	public HrUser(Element element) {
		this.fid = element.attributeValue("fid");
		this.fname = element.attributeValue("fname");
		this.accounts = element.attributeValue("accounts");
		// Birthday is kept as the raw attribute text, unlike the dates that HrUnitUser parses.
		this.birthday = element.attributeValue("birthday");
		this.state = element.attributeValue("state");
		this.pinyin = element.attributeValue("pinyin");
		this.ethnic = element.attributeValue("ethnic");
		this.idCard = element.attributeValue("idcard");
		this.officePhone = element.attributeValue("officephone");
		this.mobilePhone = element.attributeValue("mobilephone");
		this.familyPhone = element.attributeValue("familyphone");
		this.email = element.attributeValue("email");
		this.rolerId = element.attributeValue("roleid");
		this.rolerName = element.attributeValue("rolename");
		this.familyAddress = element.attributeValue("familyaddress");
		this.qq = element.attributeValue("qq");
		this.msn = element.attributeValue("msn");
		this.signingMessages = element.attributeValue("signingmessages");
		this.sex = element.attributeValue("sex");
	}

	public String getFid() {
		return fid;
	}

	public String getFname() {
		return fname;
	}

	public String getAccounts() {
		return accounts;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getState() {
		return state;
	}

	public String getPinyin() {
		return pinyin;
	}

	public String getEthnic() {
		return ethnic;
	}

	public String getIdCard() {
		return idCard;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getFamilyPhone() {
		return familyPhone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRolerId() {
		return rolerId;
	}

	public String getRolerName() {
		return rolerName;
	}

	public String getFamilyAddress() {
		return familyAddress;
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

	public String getSigningMessages() {
		return signingMessages;
	}

	public void setSigningMessages(String signingMessages) {
		this.signingMessages = signingMessages;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}

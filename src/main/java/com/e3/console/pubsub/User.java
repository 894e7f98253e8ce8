/*
 * Bean for one imported staff member. Each string field has a matching getter and setter, and
 * isMaster has only a setter. All fields start null or false until set by the code that builds the
 * import.
 */
package com.e3.console.pubsub;

/**
 * 初始化导入的人员；生日、民族、性别在模板中没有，保持为空
 */
public class User {
	private String unitID;
	private String fId;
	private String fName;
	private String account;
	private String passwd;
	private String mobilePhone;
	private String officePhone;
	private String userno;
	private String extraInfo;
	private String pinyin;
	private boolean isMaster;

	public String getUnitID() {
		return unitID;
	}

	public void setUnitID(String unitID) {
		this.unitID = unitID;
	}

	public String getfId() {
		return fId;
	}

	public void setfId(String fId) {
		this.fId = fId;
	}

	public String getfName() {
		return fName;
	}

	public void setfName(String fName) {
		this.fName = fName;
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

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getUserno() {
		return userno;
	}

	public void setUserno(String userno) {
		this.userno = userno;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setIsMaster(boolean isMaster) {
		this.isMaster = isMaster;
	}

	/**
	 * No field backs this value, so nothing set on the object can make it non-null.
	 */
	public String getBirthDay() {
		return null;
	}

	public String getEthnic() {
		return null;
	}

	public String getSex() {
		return null;
	}
}

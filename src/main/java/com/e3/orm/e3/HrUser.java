/*
 * Mutable person record holding contact and identity text, an active flag, a role kept both as an
 * id string and as an HrRoler object, and the set of HrUnit objects the person belongs to. Only
 * units is created up front; every other reference starts null. Callers fill it through setters,
 * and addUnit appends to whatever set is currently held.
 */
package com.e3.orm.e3;

import java.util.HashSet;
import java.util.Set;

/**
 * 人员
 */
public class HrUser {
	private String fid;

	private String fname;

	private String userNo;

	private String pinyin;

	private String sex;

	/**
	 * Kept as free text rather than a Date, so its format is whatever the caller stored.
	 */
	private String birthday;

	private String ethnic;

	private String idCard;

	private String officePhone;

	private String mobilePhone;

	private String familyPhone;

	private String email;

	private String familyAddress;

	/**
	 * Stored independently of the roler field below; nothing here keeps this id and that object in
	 * step.
	 */
	private String rolerId;

	private String extraInfo;

	/**
	 * Defaults to false on a new object.
	 */
	private boolean state;

	/**
	 * Created eagerly so addUnit works on a fresh object; a HashSet judges duplicates by HrUnit's
	 * own equals and hashCode.
	 */
	private Set<HrUnit> units = new HashSet<HrUnit>(); // 所在部门

	private HrRoler roler; // 角色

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

	public String getUserNo() {
		return userNo;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getEthnic() {
		return ethnic;
	}

	public void setEthnic(String ethnic) {
		this.ethnic = ethnic;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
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

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getFamilyPhone() {
		return familyPhone;
	}

	public void setFamilyPhone(String familyPhone) {
		this.familyPhone = familyPhone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFamilyAddress() {
		return familyAddress;
	}

	public void setFamilyAddress(String familyAddress) {
		this.familyAddress = familyAddress;
	}

	public String getRolerId() {
		return rolerId;
	}

	public void setRolerId(String rolerId) {
		this.rolerId = rolerId;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	/**
	 * The get prefix on a boolean still yields a bean property named state.
	 */
	public boolean getState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public Set<HrUnit> getUnits() {
		return units;
	}

	/**
	 * Keeps the given set itself, so a later addUnit writes into the caller's set; passing null
	 * makes the next addUnit throw NullPointerException.
	 */
	public void setUnits(Set<HrUnit> units) {
		this.units = units;
	}

	/**
	 * Adding a unit already held leaves the set unchanged, as HashSet.add does.
	 */
	public void addUnit(HrUnit unit) {
		units.add(unit);
	}

	public HrRoler getRoler() {
		return roler;
	}

	/**
	 * Does not touch rolerId, so the two can diverge.
	 */
	public void setRoler(HrRoler roler) {
		this.roler = roler;
	}
}

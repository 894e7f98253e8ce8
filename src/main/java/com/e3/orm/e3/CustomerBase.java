/*
 * Customer record: fname, owning userId, soucreUserId, indexChar, contact fields linkman,
 * telephone, mobile, email and area, createDate and modifyData, and four primitive flags isDel,
 * isHot, isPublic and isShare. Accessors only store and return, with no checks on phone or email
 * format. Because the flags are primitives, a new instance reads false for all four. No equals or
 * hashCode is defined, so two instances are equal only when they are the same object, and that
 * decides how the HashSet in CustomerTypeBase treats repeats.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 客户
 */
public class CustomerBase {
	private String fid;

	private String fname;

	private String userId;

	private String soucreUserId;

	/**
	 * Held as a String; no length or character limit is enforced here.
	 */
	private String indexChar;

	private String linkman;

	private String telephone;

	private String mobile;

	private String email;

	private String area;

	private Date createDate;

	/**
	 * Like createDate it is a Date returned by reference, so mutating the returned object changes
	 * the record.
	 */
	private Date modifyData;

	private boolean isDel;

	private boolean isHot;

	/**
	 * A primitive flag like its neighbours: getIsPublic never returns null, and an unset customer
	 * reads false.
	 */
	private boolean isPublic;

	private boolean isShare;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSoucreUserId() {
		return soucreUserId;
	}

	public void setSoucreUserId(String soucreUserId) {
		this.soucreUserId = soucreUserId;
	}

	public String getIndexChar() {
		return indexChar;
	}

	public void setIndexChar(String indexChar) {
		this.indexChar = indexChar;
	}

	public String getLinkman() {
		return linkman;
	}

	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifyData() {
		return modifyData;
	}

	public void setModifyData(Date modifyData) {
		this.modifyData = modifyData;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public boolean getIsHot() {
		return isHot;
	}

	public void setIsHot(boolean isHot) {
		this.isHot = isHot;
	}

	public boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean getIsShare() {
		return isShare;
	}

	public void setIsShare(boolean isShare) {
		this.isShare = isShare;
	}
}

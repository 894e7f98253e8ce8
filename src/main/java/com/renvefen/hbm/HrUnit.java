/*
 * Holds one organisational unit, created either empty through the no-argument constructor and
 * setters or from an XML element's attributes. Child units and users are collected in two lists to
 * form a tree. The lists start empty, so the add methods work without setup, but the setters can
 * replace them, even with null.
 */
package com.renvefen.hbm;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class HrUnit {
	private String fid;
	private String fname;
	private String nickName;
	private String fcode;
	private boolean isDel;
	private String reportUnitId;
	private String showUpperId;
	private String masterPosition;
	private String masterUserId;
	private String ediUnitId;
	private String unitType;

	/**
	 * The XML constructor does not fill these lists; callers build the tree with addChildUnit and
	 * addChildUser.
	 */
	private List<HrUnit> childUnit = new ArrayList<HrUnit>();
	private List<HrUser> childUser = new ArrayList<HrUser>();

	public HrUnit() {
	}

	/**
	 * Attributes are read by lowercase name, and a missing attribute leaves its field null.
	 * Boolean.parseBoolean turns a missing isdel, or any value other than "true" in any case, into
	 * false.
	 */
	public HrUnit(Element element) {
		this.fid = element.attributeValue("fid");
		this.fname = element.attributeValue("fname");
		this.nickName = element.attributeValue("nickname");
		this.fcode = element.attributeValue("fcode");
		this.isDel = Boolean.parseBoolean(element.attributeValue("isdel"));
		this.reportUnitId = element.attributeValue("reportunitid");
		this.showUpperId = element.attributeValue("showupperid");
		this.masterPosition = element.attributeValue("masterposition");
		this.masterUserId = element.attributeValue("materuserid");
		this.ediUnitId = element.attributeValue("ediuserid");
		this.unitType = element.attributeValue("unittype");
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getFcode() {
		return fcode;
	}

	public void setFcode(String fcode) {
		this.fcode = fcode;
	}

	/**
	 * The getter is named getIsDel rather than isDel, so bean-style access sees the property as
	 * isDel.
	 */
	public boolean getIsDel() {
		return this.isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public String getReportUnitId() {
		return reportUnitId;
	}

	public void setReportUnitId(String reportUnitId) {
		this.reportUnitId = reportUnitId;
	}

	public String getShowUpperId() {
		return showUpperId;
	}

	public void setShowUpperId(String showUpperId) {
		this.showUpperId = showUpperId;
	}

	public String getMasterPosition() {
		return masterPosition;
	}

	public void setMasterPosition(String masterPosition) {
		this.masterPosition = masterPosition;
	}

	public String getMasterUserId() {
		return masterUserId;
	}

	public void setMasterUserId(String masterUserId) {
		this.masterUserId = masterUserId;
	}

	public String getEdiUnitId() {
		return ediUnitId;
	}

	public void setEdiUnitId(String ediUnitId) {
		this.ediUnitId = ediUnitId;
	}

	public String getUnitType() {
		return unitType;
	}

	public void setUnitType(String unitType) {
		this.unitType = unitType;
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

	public List<HrUnit> getChildUnit() {
		return childUnit;
	}

	/**
	 * This replaces the list reference itself, so later addChildUnit calls add to the caller's
	 * list.
	 */
	public void setChildUnit(List<HrUnit> childUnit) {
		this.childUnit = childUnit;
	}

	public List<HrUser> getChildUser() {
		return childUser;
	}

	public void setChildUser(List<HrUser> childUser) {
		this.childUser = childUser;
	}

	/**
	 * Appends without a duplicate check, so a user added twice appears twice.
	 */
	public void addChildUser(HrUser user) {
		this.childUser.add(user);
	}

	public void addChildUnit(HrUnit unit) {
		this.childUnit.add(unit);
	}
}

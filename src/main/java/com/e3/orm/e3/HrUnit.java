/*
 * Department that sits in two separate hierarchies: by id through reportUnitId and showUpperId,
 * and by object through reportChildrenUnits and showChildrenUnits, alongside its users list. All
 * three lists start as empty ArrayLists, so a new unit hands out empty lists rather than null.
 * getChildren exposes only the reporting children, so any walk through it skips showChildrenUnits.
 * Nothing keeps the id fields and the child lists in step; callers fill both.
 */
package com.e3.orm.e3;

import com.e3.pubsub.TreeNode;
import java.util.ArrayList;
import java.util.List;

/**
 * 部门
 */
public class HrUnit implements TreeNode {
	private String fid;

	private String fname;

	private String nickName;

	private String fcode;

	private boolean isDel;

	private String reportUnitId;

	private String showUpperId;

	private String masterUserId;

	private String masterPositionId;

	private String ediUnitId;

	private String unitType;

	/**
	 * getUsers hands out this same list object, so adding to the returned list changes this
	 * department.
	 */
	private List<HrUser> users = new ArrayList<HrUser>(); // 部门人员

	/**
	 * getChildren returns this same list, so changes made through either getter are seen through
	 * the other.
	 */
	private List<HrUnit> reportChildrenUnits = new ArrayList<HrUnit>(); // 汇报关系的下级部门

	/**
	 * Never reached through getChildren; code that needs this hierarchy must call
	 * getShowChildrenUnits.
	 */
	private List<HrUnit> showChildrenUnits = new ArrayList<HrUnit>(); // 隶属关系的下级部门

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

	public boolean getIsDel() {
		return isDel;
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

	public String getMasterUserId() {
		return masterUserId;
	}

	public void setMasterUserId(String masterUserId) {
		this.masterUserId = masterUserId;
	}

	public String getMasterPositionId() {
		return masterPositionId;
	}

	public void setMasterPositionId(String masterPositionId) {
		this.masterPositionId = masterPositionId;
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

	public List<HrUser> getUsers() {
		return users;
	}

	public void setUsers(List<HrUser> users) {
		this.users = users;
	}

	public List<HrUnit> getReportChildrenUnits() {
		return reportChildrenUnits;
	}

	/**
	 * Replacing this list also changes what getChildren returns from then on; passing null makes
	 * getChildren return null.
	 */
	public void setReportChildrenUnits(List<HrUnit> reportChildrenUnits) {
		this.reportChildrenUnits = reportChildrenUnits;
	}

	public List<HrUnit> getShowChildrenUnits() {
		return showChildrenUnits;
	}

	public void setShowChildrenUnits(List<HrUnit> showChildrenUnits) {
		this.showChildrenUnits = showChildrenUnits;
	}

	/**
	 * The tree shows the reporting hierarchy.
	 */
	public List<HrUnit> getChildren() {
		// Returns the field itself rather than a copy, so callers that add children through it
		// change this unit.
		return reportChildrenUnits;
	}
}

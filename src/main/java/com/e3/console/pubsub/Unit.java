/*
 * Tree node for an imported department: identifying strings, a parent reference, and two child
 * lists for sub-departments and staff. Parent and child links are kept separately, and
 * addChildUnit does not set the child's parent, so whoever builds the tree must set both sides.
 */
package com.e3.console.pubsub;

import java.util.ArrayList;
import java.util.List;

/**
 * 初始化导入的部门：下级部门和本部门人员组成一棵树
 */
public class Unit {
	private String fId;
	private String fName;
	private String nickName;
	private String fCode;
	private String reportUnitId;
	private String showUpperid;
	private String masterUserId;
	private Unit parentUnit;
	/**
	 * Both lists start empty and are never null. Their getters return the live lists, so changes
	 * made through a getter alter the node.
	 */
	private List<Unit> childUnits = new ArrayList<Unit>();
	private List<User> childPersons = new ArrayList<User>();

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

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getfCode() {
		return fCode;
	}

	public void setfCode(String fCode) {
		this.fCode = fCode;
	}

	public String getReportUnitId() {
		return reportUnitId;
	}

	public void setReportUnitId(String reportUnitId) {
		this.reportUnitId = reportUnitId;
	}

	public String getShowUpperid() {
		return showUpperid;
	}

	public void setShowUpperid(String showUpperid) {
		this.showUpperid = showUpperid;
	}

	public String getMasterUserId() {
		return masterUserId;
	}

	public void setMasterUserId(String masterUserId) {
		this.masterUserId = masterUserId;
	}

	public Unit getParentUnit() {
		return parentUnit;
	}

	public void setParentUnit(Unit parentUnit) {
		this.parentUnit = parentUnit;
	}

	public void addChildUnit(Unit unit) {
		childUnits.add(unit);
	}

	public List<Unit> getChildUnits() {
		return childUnits;
	}

	public void addChildPerson(User user) {
		childPersons.add(user);
	}

	public List<User> getChildPersons() {
		return childPersons;
	}
}

/*
 * Plain mutable record linking a person id to a unit id and a position id over a start and end
 * date, plus a usage flag; nothing here checks the ids, and every field starts as null or false
 * until its setter is called.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 部门人员
 */
public class HrUnitUser {
	private String fid;

	private String unitId;

	private String userId;

	private String positionId;

	private Date startDate;

	/**
	 * May stay null, and nothing here requires it to fall after startDate.
	 */
	private Date endDate;

	private boolean isUsed;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPositionId() {
		return positionId;
	}

	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * With the get prefix on a boolean, JavaBeans introspection reports a readable property named
	 * isUsed, matching the setter below.
	 */
	public boolean getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}
}

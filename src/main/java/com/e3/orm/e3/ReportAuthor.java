/*
 * Stores a reportId, a userIds String and an isAll flag under a fid, through plain getters and
 * setters.
 */
package com.e3.orm.e3;

/**
 * 报表权限
 */
public class ReportAuthor {
	private String fid;

	private String reportId;

	/**
	 * Primitive boolean, so a new instance reads false until setIsAll(true) is called.
	 */
	private boolean isAll;

	private String userIds;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public boolean getIsAll() {
		return isAll;
	}

	public void setIsAll(boolean isAll) {
		this.isAll = isAll;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}
}

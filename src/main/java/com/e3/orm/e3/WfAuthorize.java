/*
 * Stores a userId and an authorizedUserId over a startDate to endDate span, plus an isEnd flag,
 * under a fid. Nothing here derives isEnd from the dates or checks that endDate follows startDate;
 * each is set on its own.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 流程授权
 */
public class WfAuthorize {
	private String fid;

	private String userId;

	private String authorizedUserId;

	private Date startDate;

	private Date endDate;

	/**
	 * Boxed Boolean, so it is null until set.
	 */
	private Boolean isEnd;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAuthorizedUserId() {
		return authorizedUserId;
	}

	public void setAuthorizedUserId(String authorizedUserId) {
		this.authorizedUserId = authorizedUserId;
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

	public Boolean getIsEnd() {
		return isEnd;
	}

	public void setIsEnd(Boolean isEnd) {
		this.isEnd = isEnd;
	}
}

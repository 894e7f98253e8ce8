/*
 * Holds one poll with a name, a type, a poll kind, a memo, creator and unit ids, an auto-end flag,
 * three dates, and Sets of PollItem and PollUser records. Apart from one shared constant, every
 * member is a private field with a getter and setter that store or return it unchanged.
 */
package com.e3.orm.e3;

import java.util.Date;
import java.util.Set;

/**
 * 问卷
 */
public class PollBase {
	/**
	 * This is a compile-time constant, so its value is copied into any code that uses it, and
	 * changing it means recompiling those callers. ftype is an Integer, so comparing a null ftype
	 * with this int throws NullPointerException unless null is checked first.
	 */
	public static final int FTYPE_END = 4; // 已结束的问卷

	private String fid;

	private String fname;

	private Integer ftype;

	private Integer pollType;

	private String memo;

	private String userId;

	private String unitId;

	/**
	 * This flag is stored apart from endDate. Nothing in this class ends the poll or changes ftype
	 * when endDate passes.
	 */
	private Boolean autoEnd;

	private Date createTime;

	private Date issueDate;

	private Date endDate;

	/**
	 * Both Sets start null and are kept by reference. Each item's own pollId string is set
	 * separately from its membership in this Set.
	 */
	private Set<PollItem> items;

	private Set<PollUser> users;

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

	public Integer getFtype() {
		return ftype;
	}

	public void setFtype(Integer ftype) {
		this.ftype = ftype;
	}

	public Integer getPollType() {
		return pollType;
	}

	public void setPollType(Integer pollType) {
		this.pollType = pollType;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public Boolean getAutoEnd() {
		return autoEnd;
	}

	public void setAutoEnd(Boolean autoEnd) {
		this.autoEnd = autoEnd;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Set<PollItem> getItems() {
		return items;
	}

	public void setItems(Set<PollItem> items) {
		this.items = items;
	}

	public Set<PollUser> getUsers() {
		return users;
	}

	public void setUsers(Set<PollUser> users) {
		this.users = users;
	}
}

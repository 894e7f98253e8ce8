/*
 * Plain data holder for a schedule entry, with int type codes 1 to 6 for the ftype field. The full
 * constructor copies its arguments into the fields one for one but leaves noteuserName null; only
 * setNoteuserName fills it. The no-argument constructor leaves every field null. Accessors return
 * and replace fields with no checks.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 日程
 */
public class ScheduleBase {
	/**
	 * Nothing in this class limits ftype to these codes.
	 */
	public static final int FTYPE_MEETING = 1; 	// 会议日程

	public static final int FTYPE_PLAN = 2; 	// 工作日程

	public static final int FTYPE_SELF = 3; 	// 个人日程

	public static final int FTYPE__OTHER = 4; 	// 其他日程
	
	public static final int FTYPE__CARE = 5;
	
	public static final int FTYPE_COORD = 6;
	
	private String fid;

	private String fname;

	private String fmemo;

	/**
	 * An Integer, so it may be null, which no code here maps to any of the codes.
	 */
	private Integer ftype; // 指定会议、计划、个人等日程

	private String userId;

	private Date startDate;

	private Date endDate;

	private Date buildDate;

	private String noteuserId; // 提醒人

	/**
	 * Not a constructor parameter, so it stays null unless its setter is called.
	 */
	private String noteuserName; // 提醒人

	private String notepapaperId; // 日志编号

	/**
	 * Wrapper Booleans: null means never set and is distinct from false.
	 */
	private Boolean isShared;

	private Boolean hasAccessory;

	private Boolean isFinished; // 完成状态

	private Boolean isDel;

	/**
	 * Fourteen arguments in field order, without noteuserName.
	 */
	public ScheduleBase(String fid, String fname, String fmemo, Integer ftype,
			String userId, Date startDate, Date endDate, Date buildDate,
			String noteuserId, String notepapaperId, Boolean isShared,
			Boolean hasAccessory, Boolean isFinished, Boolean isDel) {
		super();
		this.fid = fid;
		this.fname = fname;
		this.fmemo = fmemo;
		this.ftype = ftype;
		this.userId = userId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.buildDate = buildDate;
		this.noteuserId = noteuserId;
		this.notepapaperId = notepapaperId;
		this.isShared = isShared;
		this.hasAccessory = hasAccessory;
		this.isFinished = isFinished;
		this.isDel = isDel;
	}

	public ScheduleBase() {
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

	public String getFmemo() {
		return fmemo;
	}

	public void setFmemo(String fmemo) {
		this.fmemo = fmemo;
	}

	public Integer getFtype() {
		return ftype;
	}

	public void setFtype(Integer ftype) {
		this.ftype = ftype;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public Date getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(Date buildDate) {
		this.buildDate = buildDate;
	}

	public String getNoteuserId() {
		return noteuserId;
	}

	public void setNoteuserId(String noteuserId) {
		this.noteuserId = noteuserId;
	}

	public String getNoteuserName() {
		return noteuserName;
	}

	public void setNoteuserName(String noteuserName) {
		this.noteuserName = noteuserName;
	}

	public String getNotepapaperId() {
		return notepapaperId;
	}

	public void setNotepapaperId(String notepapaperId) {
		this.notepapaperId = notepapaperId;
	}

	public Boolean getIsShared() {
		return isShared;
	}

	public void setIsShared(Boolean isShared) {
		this.isShared = isShared;
	}

	public Boolean getHasAccessory() {
		return hasAccessory;
	}

	public void setHasAccessory(Boolean hasAccessory) {
		this.hasAccessory = hasAccessory;
	}

	public Boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(Boolean isDel) {
		this.isDel = isDel;
	}

	public Boolean getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(Boolean isFinished) {
		this.isFinished = isFinished;
	}
}

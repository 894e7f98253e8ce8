/*
 * Holds one meeting as a plain mutable record with a name, a numeric type, room and people
 * references as strings, a time span, notes, creation details, several presence flags and two
 * collections of related records. Related data is held in two ways: as single string ids such as
 * roomId and masterId, and as Sets of MeetSendUsers and FileBase objects. Each getter and setter
 * reads or overwrites one field with no checks.
 */
package com.e3.orm.e3;

import java.util.Date;
import java.util.Set;

/**
 * 会议
 */
public class MeetBase {
	private String fid;

	private String fname;

	/**
	 * Primitive int and boolean fields default to 0 and false on construction rather than null, so
	 * an unset type reads as 0.
	 */
	private int ftype;

	private String roomId;

	private String masterId;

	/**
	 * This is a single String, not a collection. If it holds several ids, they share this one text
	 * value, and nothing here parses or checks it.
	 */
	private String userIds;

	/**
	 * startDate and endDate are set independently, and no code in this class compares them.
	 */
	private Date startDate;

	private Date endDate;

	private String memo;

	private Date buildDate;

	private String buildUserId;

	private boolean hasAccessory;

	private boolean hasOtherFile;

	private boolean hasReport;

	private boolean isDel;

	/**
	 * Both Sets start null, and the setters keep the caller's Set object itself. Adding to a Set
	 * returned by a getter therefore changes this meeting's contents directly.
	 */
	private Set<MeetSendUsers> meetsendUsers;

	private Set<FileBase> fileSet;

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

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getMasterId() {
		return masterId;
	}

	public void setMasterId(String masterId) {
		this.masterId = masterId;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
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

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Date getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(Date buildDate) {
		this.buildDate = buildDate;
	}

	public String getBuildUserId() {
		return buildUserId;
	}

	public void setBuildUserId(String buildUserId) {
		this.buildUserId = buildUserId;
	}

	public boolean isHasAccessory() {
		return hasAccessory;
	}

	public void setHasAccessory(boolean hasAccessory) {
		this.hasAccessory = hasAccessory;
	}

	public boolean isHasOtherFile() {
		return hasOtherFile;
	}

	public void setHasOtherFile(boolean hasOtherFile) {
		this.hasOtherFile = hasOtherFile;
	}

	public boolean isHasReport() {
		return hasReport;
	}

	public void setHasReport(boolean hasReport) {
		this.hasReport = hasReport;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public Set<MeetSendUsers> getMeetsendUsers() {
		return meetsendUsers;
	}

	public void setMeetsendUsers(Set<MeetSendUsers> meetsendUsers) {
		this.meetsendUsers = meetsendUsers;
	}

	public Set<FileBase> getFileSet() {
		return fileSet;
	}

	public void setFileSet(Set<FileBase> fileSet) {
		this.fileSet = fileSet;
	}
}

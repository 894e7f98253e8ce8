/*
 * Holds one meeting report as a mutable record tied to its meeting by the meetId string. It
 * carries content, a send date, a type, flags and three Sets of related recipients, tasks and
 * files. The Sets start null, and the setters keep whatever Set object is passed, so each getter
 * returns that same object.
 */
package com.e3.orm.e3;

import java.util.Date;
import java.util.Set;

/**
 * 会议纪要
 */
public class MeetReportBase {
	private String fid;

	private String meetId;

	private String userId;

	private String content;

	private Date sendDate;

	private int ftype;

	private boolean hasAccessory;

	private boolean hasFile;

	/**
	 * This field is spelled isdel in lower case, unlike isDel in the meeting record, so its
	 * accessors are getIsdel and setIsdel. Code that reaches the property by name needs this exact
	 * spelling.
	 */
	private boolean isdel;

	/**
	 * The child records carry their own meetId and reportId strings. Assigning a Set here does not
	 * fill those ids, so each child's ids and its membership in this Set are kept separately.
	 */
	private Set<MeetReportSendUsers> meetReportsendUsers;

	private Set<MeetReportTask> meetTasks;

	private Set<FileBase> fileSet;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getMeetId() {
		return meetId;
	}

	public void setMeetId(String meetId) {
		this.meetId = meetId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}

	public boolean isHasAccessory() {
		return hasAccessory;
	}

	public void setHasAccessory(boolean hasAccessory) {
		this.hasAccessory = hasAccessory;
	}

	public boolean isHasFile() {
		return hasFile;
	}

	public void setHasFile(boolean hasFile) {
		this.hasFile = hasFile;
	}

	public boolean getIsdel() {
		return isdel;
	}

	public void setIsdel(boolean isdel) {
		this.isdel = isdel;
	}

	public Set<MeetReportSendUsers> getMeetReportsendUsers() {
		return meetReportsendUsers;
	}

	public void setMeetReportsendUsers(Set<MeetReportSendUsers> meetReportsendUsers) {
		this.meetReportsendUsers = meetReportsendUsers;
	}

	public Set<MeetReportTask> getMeetTasks() {
		return meetTasks;
	}

	public void setMeetTasks(Set<MeetReportTask> meetTasks) {
		this.meetTasks = meetTasks;
	}

	public Set<FileBase> getFileSet() {
		return fileSet;
	}

	public void setFileSet(Set<FileBase> fileSet) {
		this.fileSet = fileSet;
	}
}

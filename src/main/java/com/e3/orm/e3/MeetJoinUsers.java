/*
 * Links one user to one meeting by string ids, with a numeric type and a joined flag. The int and
 * boolean fields default to 0 and false, so a record that was never updated reads as not joined.
 */
package com.e3.orm.e3;

/**
 * 会议参加人员
 */
public class MeetJoinUsers {
	private String fid;

	private String meetId;

	private String userId;

	private int ftype;

	private boolean isJoined;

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

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}

	public boolean getIsJoined() {
		return isJoined;
	}

	public void setIsJoined(boolean isJoined) {
		this.isJoined = isJoined;
	}
}

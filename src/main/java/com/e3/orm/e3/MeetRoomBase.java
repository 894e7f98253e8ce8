/*
 * Describes one meeting room with a name, ordering text, address, seat count, memo and a deleted
 * flag. seats and isDel default to 0 and false on construction.
 */
package com.e3.orm.e3;

/**
 * 会议室
 */
public class MeetRoomBase {
	private String fid;

	private String fname;

	/**
	 * This value is held as a String, so comparing two values as text puts "10" before "9".
	 */
	private String findex;

	private String address;

	private int seats;

	private String memo;

	private boolean isDel;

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

	public String getFindex() {
		return findex;
	}

	public void setFindex(String findex) {
		this.findex = findex;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getSeats() {
		return seats;
	}

	public void setSeats(int seats) {
		this.seats = seats;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}
}

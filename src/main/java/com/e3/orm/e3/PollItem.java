/*
 * Holds one question of a poll, tied to it by the pollId string, with a name, an int type, an int
 * ordinal and a Set of PollItemOption records.
 */
package com.e3.orm.e3;

import java.util.Set;

/**
 * 问卷问题
 */
public class PollItem {
	private String fid;

	private String pollId;

	private String fname;

	private int ftype;

	private int findex;

	/**
	 * The Set starts null and is kept by reference. Each option's pollItemId is set on the option
	 * itself, not by adding the option here.
	 */
	private Set<PollItemOption> options;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getPollId() {
		return pollId;
	}

	public void setPollId(String pollId) {
		this.pollId = pollId;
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

	public int getFindex() {
		return findex;
	}

	public void setFindex(int findex) {
		this.findex = findex;
	}

	public Set<PollItemOption> getOptions() {
		return options;
	}

	public void setOptions(Set<PollItemOption> options) {
		this.options = options;
	}
}

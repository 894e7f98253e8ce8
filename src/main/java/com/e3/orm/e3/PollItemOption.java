/*
 * Holds one option of a poll question, tied to it by the pollItemId string, with a label and an
 * int ordinal. The ordinal defaults to 0, so options that are never given one all share the value
 * 0.
 */
package com.e3.orm.e3;

/**
 * 问卷问题选项
 */
public class PollItemOption {
	private String fid;

	private String pollItemId;

	private String fname;

	private int findex;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getPollItemId() {
		return pollItemId;
	}

	public void setPollItemId(String pollItemId) {
		this.pollItemId = pollItemId;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public int getFindex() {
		return findex;
	}

	public void setFindex(int findex) {
		this.findex = findex;
	}
}

/*
 * Stores a pollId, userId, itemId and optionId under a fid, all as Strings with direct getters and
 * setters and no validation; nothing here ties the ids to each other or checks that they exist.
 */
package com.e3.orm.e3;

/**
 * 问卷答案
 */
public class PollUserAnswer {
	private String fid;

	private String pollId;

	private String userId;

	private String itemId;

	private String optionId;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getOptionId() {
		return optionId;
	}

	public void setOptionId(String optionId) {
		this.optionId = optionId;
	}
}

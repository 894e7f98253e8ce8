/*
 * Stores an answertype, an itemtitle and two flags, ispass and isanswer, under a fid, via direct
 * getters and setters.
 */
package com.e3.orm.e3;

/**
 * 审批常用意见
 */
public class WfAnswer {
	private String fid;

	private String answertype;

	private String itemtitle;

	/**
	 * These primitive booleans default to false; with getIspass and getIsanswer as accessors,
	 * JavaBeans introspection names the properties ispass and isanswer.
	 */
	private boolean ispass;

	private boolean isanswer;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getAnswertype() {
		return answertype;
	}

	public void setAnswertype(String answertype) {
		this.answertype = answertype;
	}

	public String getItemtitle() {
		return itemtitle;
	}

	public void setItemtitle(String itemtitle) {
		this.itemtitle = itemtitle;
	}

	public boolean getIspass() {
		return ispass;
	}

	public void setIspass(boolean ispass) {
		this.ispass = ispass;
	}

	public boolean getIsanswer() {
		return isanswer;
	}

	public void setIsanswer(boolean isanswer) {
		this.isanswer = isanswer;
	}
}

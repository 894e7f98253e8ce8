/*
 * A reply inside a coordination item, tied to coordinationid and stepid, with answeruser,
 * answerdate and the text answermemo.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 协同回复
 */
public class CoordinatorAnswer {
	private String fid;

	private String coordinationid;

	private String stepid;

	/**
	 * Kept only as a String id; this class holds no reference to a parent answer object, so any
	 * nesting of replies has to be rebuilt by callers.
	 */
	private String answerparentid;

	private String answeruser;

	/**
	 * The same Date object passes in through the setter and out through the getter.
	 */
	private Date answerdate;

	private String answermemo;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getCoordinationid() {
		return coordinationid;
	}

	public void setCoordinationid(String coordinationid) {
		this.coordinationid = coordinationid;
	}

	public String getStepid() {
		return stepid;
	}

	public void setStepid(String stepid) {
		this.stepid = stepid;
	}

	public String getAnswerparentid() {
		return answerparentid;
	}

	public void setAnswerparentid(String answerparentid) {
		this.answerparentid = answerparentid;
	}

	public String getAnsweruser() {
		return answeruser;
	}

	public void setAnsweruser(String answeruser) {
		this.answeruser = answeruser;
	}

	public Date getAnswerdate() {
		return answerdate;
	}

	public void setAnswerdate(Date answerdate) {
		this.answerdate = answerdate;
	}

	public String getAnswermemo() {
		return answermemo;
	}

	public void setAnswermemo(String answermemo) {
		this.answermemo = answermemo;
	}
}

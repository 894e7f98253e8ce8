/*
 * Stores, for a wfId and nodeId, a userId, an Integer nodeStatus, recieveDate and limitDate,
 * answer fields (answerType, answerBrief, answerContent, answerDate) and three flags, all under a
 * fid. Getters and setters pass values straight through, so nothing here compares answerDate with
 * limitDate or sets hasAnswered when an answer is written.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 工作流节点负责人
 */
public class WfInstanceOwner {
	private String fid;

	private String wfId;

	private String nodeId;

	private String userId;

	private Integer nodeStatus;

	private Date recieveDate;

	private Date limitDate;

	/**
	 * Primitive int, so 0 until set, unlike the boxed nodeStatus above, which starts null.
	 */
	private int answerType;

	private String answerBrief;

	private String answerContent;

	private Date answerDate;

	/**
	 * hasAnswered and isfinished are primitive booleans that start false, while isAgree is a boxed
	 * Boolean that starts null, so isAgree can stay unset after hasAnswered becomes true.
	 */
	private boolean hasAnswered;

	private Boolean isAgree;

	private boolean isfinished;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getWfId() {
		return wfId;
	}

	public void setWfId(String wfId) {
		this.wfId = wfId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Integer getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(Integer nodeStatus) {
		this.nodeStatus = nodeStatus;
	}

	public Date getRecieveDate() {
		return recieveDate;
	}

	public void setRecieveDate(Date recieveDate) {
		this.recieveDate = recieveDate;
	}

	public Date getLimitDate() {
		return limitDate;
	}

	public void setLimitDate(Date limitDate) {
		this.limitDate = limitDate;
	}

	public int getAnswerType() {
		return answerType;
	}

	public void setAnswerType(int answerType) {
		this.answerType = answerType;
	}

	public String getAnswerBrief() {
		return answerBrief;
	}

	public void setAnswerBrief(String answerBrief) {
		this.answerBrief = answerBrief;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}

	public Date getAnswerDate() {
		return answerDate;
	}

	public void setAnswerDate(Date answerDate) {
		this.answerDate = answerDate;
	}

	public boolean getHasAnswered() {
		return hasAnswered;
	}

	public void setHasAnswered(boolean hasAnswered) {
		this.hasAnswered = hasAnswered;
	}

	public Boolean getIsAgree() {
		return isAgree;
	}

	public void setIsAgree(Boolean isAgree) {
		this.isAgree = isAgree;
	}

	/**
	 * Named getIsfinished, so JavaBeans introspection sees the property as isfinished, all lower
	 * case after is.
	 */
	public boolean getIsfinished() {
		return isfinished;
	}

	public void setIsfinished(boolean isfinished) {
		this.isfinished = isfinished;
	}
}

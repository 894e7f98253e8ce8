/*
 * Plain data holder for a node owner's handling of a workflow instance: restart, transfer,
 * delegation, authorization, notify and attention flags, each with related user ids, dates and
 * memos. Several fields are Boolean wrappers but are exposed through primitive boolean getters and
 * setters. Those getters unbox, so they throw NullPointerException until the matching setter has
 * been called. isNotify alone keeps Boolean in both accessors and can return null.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 事务中节点负责人流程
 */

public class WfInstanceOwnerAddition {
	private String fid;    //节点负责人流程编号
	
	private String ownerId; //节点负责人编号
	
	/**
	 * Read through a boolean getter, so set this before reading it.
	 */
	private Boolean isRestart; //是否可以重办
	
	private String restartMemo; //重办意见
	
	private Boolean isTransmit; //是否转办
	
	private Date transmitDate; //转办时间
	
	private String transmitUserId;// 转办人编号
	
	private String transmitMemo; //转办意见
	/**
	 * Null until setIsPassed is called; getIsPassed unboxes it.
	 */
	private Boolean isPassed;     //是否通过
	
	private String passUserId;//委派人编号
	
	private Date passDate;  //委派时间
	
	private String passMemo;    //委派意见
	private String authorizeUserId; //授权人编号
	private String authorizeReason;    //授权理由
	
	private Boolean isNotify;  //是否提醒
	/**
	 * Null until setIsAuthorize is called; getIsAuthorize unboxes it.
	 */
	private Boolean isAuthorize;  //是否授权
	private Boolean isAttention;  //是否关注
	/**
	 * A plain string, separate from the isAuthorize flag. No code here ties the two together.
	 */
	private String authorize;  //拥有授权人编号
	
	public String getAuthorize() {
		return authorize;
	}
	public void setAuthorize(String authorize) {
		this.authorize = authorize;
	}
	/**
	 * Unboxes isAuthorize, so it fails while the field is still null.
	 */
	public boolean getIsAuthorize() {
		return isAuthorize;
	}
	public void setIsAuthorize(boolean isAuthorize) {
		this.isAuthorize = isAuthorize;
	}
	public boolean getIsAttention() {
		return isAttention;
	}
	public void setIsAttention(boolean isAttention) {
		this.isAttention = isAttention;
	}
	
	public String getFid() {
		return fid;
	}
	public void setFid(String fid) {
		this.fid = fid;
	}
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public boolean getIsRestart() {
		return isRestart;
	}
	public void setIsRestart(boolean isRestart) {
		this.isRestart = isRestart;
	}
	public String getRestartMemo() {
		return restartMemo;
	}
	public void setRestartMemo(String restartMemo) {
		this.restartMemo = restartMemo;
	}
	public boolean getIsTransmit() {
		return isTransmit;
	}
	public void setIsTransmit(boolean isTransmit) {
		this.isTransmit = isTransmit;
	}
	public Date getTransmitDate() {
		return transmitDate;
	}
	public void setTransmitDate(Date transmitDate) {
		this.transmitDate = transmitDate;
	}
	public String getTransmitUserId() {
		return transmitUserId;
	}
	public void setTransmitUserId(String transmitUserId) {
		this.transmitUserId = transmitUserId;
	}
	public String getTransmitMemo() {
		return transmitMemo;
	}
	public void setTransmitMemo(String transmitMemo) {
		this.transmitMemo = transmitMemo;
	}
	public boolean getIsPassed() {
		return isPassed;
	}
	public void setIsPassed(boolean isPassed) {
		this.isPassed = isPassed;
	}
	public String getPassUserId() {
		return passUserId;
	}
	public void setPassUserId(String passUserId) {
		this.passUserId = passUserId;
	}
	public Date getPassDate() {
		return passDate;
	}
	public void setPassDate(Date passDate) {
		this.passDate = passDate;
	}
	public String getPassMemo() {
		return passMemo;
	}
	public void setPassMemo(String passMemo) {
		this.passMemo = passMemo;
	}
	public String getAuthorizeUserId() {
		return authorizeUserId;
	}
	public void setAuthorizeUserId(String authorizeUserId) {
		this.authorizeUserId = authorizeUserId;
	}
	public String getAuthorizeReason() {
		return authorizeReason;
	}
	public void setAuthorizeReason(String authorizeReason) {
		this.authorizeReason = authorizeReason;
	}
	/**
	 * Returns the wrapper unchanged, so callers may get null.
	 */
	public Boolean getIsNotify() {
		return isNotify;
	}
	public void setIsNotify(Boolean isNotify) {
		this.isNotify = isNotify;
	}
	
	
}

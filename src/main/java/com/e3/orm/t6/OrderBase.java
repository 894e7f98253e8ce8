/*
 * Plain data holder for one order record: identifiers, the linked T6 document number, the rendered
 * form HTML, status flags, creation timestamps, workflow id, account set and year, document type
 * and employee. Every field is a reference type, so an unset flag or type reads as null rather
 * than false or zero, and callers must check before unboxing. Accessors only read and write the
 * fields, with no validation; the Date getters and setters pass the same Date object through, so
 * mutating it changes the stored value.
 */
package com.e3.orm.t6;

import java.util.Date;

public class OrderBase {

	/**
	 * 主表
	 */
	private String fid;
	/**
	 * 订单id
	 */
	private String orderId;
	/**
	 * t6单号
	 */
	private String t6Account;
	/**
	 * 单据表单html
	 */
	private String formHtml;
	/**
	 * 是否已下推t6
	 */
	private Boolean sendFlag;
	private Boolean endFlag;
	/**
	 *  创建时间
	 */
	private Date createDate;
	/**
	 *  工作流创建时间
	 */
	private Date wfCreateDate;
	private String wfId;


	/*
	 *  是否删除
	 */
	private Boolean isDel;
	/*
	 * 账套
	 */
	private String accId;
	
	/*
	 * 账套年度
	 */
	private String accYear;
	
	/*
	 * 帐套单据类型
	 */
	private Integer fType;
	/*
	 * 员工Id
	 */
	private String employeeId;
	
	public Boolean getIsDel() {
		return isDel;
	}
	public void setIsDel(Boolean isDel) {
		this.isDel = isDel;
	}
	public String getAccId() {
		return accId;
	}
	public void setAccId(String accId) {
		this.accId = accId;
	}
	public String getAccYear() {
		return accYear;
	}
	public void setAccYear(String accYear) {
		this.accYear = accYear;
	}
	public Integer getfType() {
		return fType;
	}
	public void setfType(Integer fType) {
		this.fType = fType;
	}
	public String getFid() {
		return fid;
	}
	public void setFid(String fid) {
		this.fid = fid;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getT6Account() {
		return t6Account;
	}
	/**
	 * The parameter is named account but it writes the t6Account field.
	 */
	public void setT6Account(String account) {
		t6Account = account;
	}
	public String getFormHtml() {
		return formHtml;
	}
	public void setFormHtml(String formHtml) {
		this.formHtml = formHtml;
	}
	public Boolean getSendFlag() {
		return sendFlag;
	}
	public void setSendFlag(Boolean sendFlag) {
		this.sendFlag = sendFlag;
	}
	public Boolean getEndFlag() {
		return endFlag;
	}
	public void setEndFlag(Boolean endFlag) {
		this.endFlag = endFlag;
	}
	
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public Date getWfCreateDate() {
		return wfCreateDate;
	}
	public void setWfCreateDate(Date wfCreateDate) {
		this.wfCreateDate = wfCreateDate;
	}
	public String getWfId() {
		return wfId;
	}
	public void setWfId(String wfId) {
		this.wfId = wfId;
	}
	public String getEmployeeId() {
		return employeeId;
	}
	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}
	
}

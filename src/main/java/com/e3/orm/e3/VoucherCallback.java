/*
 * Stores a wfId, a userId, an Integer voucherType, an account, a createTime and a voucherCode
 * under a fid; each getter and setter reads or writes its field directly.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * T6凭证回写
 */
public class VoucherCallback {
	private String fid;

	private String wfId;

	private String userId;

	/**
	 * Boxed Integer, so it is null when no type has been set; code that unboxes it to int must
	 * handle that case.
	 */
	private Integer voucherType;

	private String account;

	/**
	 * Held by reference, not copied.
	 */
	private Date createTime;

	private String voucherCode;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Integer getVoucherType() {
		return voucherType;
	}

	public void setVoucherType(Integer voucherType) {
		this.voucherType = voucherType;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getVoucherCode() {
		return voucherCode;
	}

	public void setVoucherCode(String voucherCode) {
		this.voucherCode = voucherCode;
	}
}

/*
 * Stores an fname, an fmemo, an Integer fstatus and an isDel flag under a fid, along with a List
 * of WfModule objects.
 */
package com.e3.orm.e3;

import java.util.List;

/**
 * 工作流分类
 */
public class WfType {
	private String fid;

	private String fname;

	private String fmemo;

	private Integer fstatus;

	private boolean isDel;

	/**
	 * Null until setWfModuleList is called; the setter keeps the given List itself, and
	 * getWfModuleList hands back that same List, so changes through either reference show in both.
	 */
	private List<WfModule> wfModuleList;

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

	public String getFmemo() {
		return fmemo;
	}

	public void setFmemo(String fmemo) {
		this.fmemo = fmemo;
	}

	public Integer getFstatus() {
		return fstatus;
	}

	public void setFstatus(Integer fstatus) {
		this.fstatus = fstatus;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public List<WfModule> getWfModuleList() {
		return wfModuleList;
	}

	public void setWfModuleList(List<WfModule> wfModuleList) {
		this.wfModuleList = wfModuleList;
	}
}

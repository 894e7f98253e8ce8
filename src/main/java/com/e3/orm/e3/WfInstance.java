/*
 * Stores an fname, content, createDate and createrId, two Integer statuses, a moduleId, formId and
 * wfxml String, and a Set of WfInstanceNode objects, all under a fid. Getters and setters read and
 * write fields directly; the nodeStatus values inside the Set are not read or kept in step with
 * this object's nodeStatus.
 */
package com.e3.orm.e3;

import java.util.Date;
import java.util.Set;

/**
 * 工作流实例
 */
public class WfInstance {
	private String fid;

	private String fname;

	private String content;

	private Date createDate;

	private String createrId;

	/**
	 * fstatus and nodeStatus are boxed Integers, so either may be null until set.
	 */
	private Integer fstatus;

	private Integer nodeStatus;

	private String moduleId;

	private String formId;

	private String wfxml;

	/**
	 * Null until setCurrentNodes is called; the setter keeps the given Set itself, so adding to or
	 * removing from it elsewhere changes what getCurrentNodes returns.
	 */
	private Set<WfInstanceNode> currentNodes;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public Integer getFstatus() {
		return fstatus;
	}

	public void setFstatus(Integer fstatus) {
		this.fstatus = fstatus;
	}

	public Integer getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(Integer nodeStatus) {
		this.nodeStatus = nodeStatus;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getWfxml() {
		return wfxml;
	}

	public void setWfxml(String wfxml) {
		this.wfxml = wfxml;
	}

	public Set<WfInstanceNode> getCurrentNodes() {
		return currentNodes;
	}

	public void setCurrentNodes(Set<WfInstanceNode> currentNodes) {
		this.currentNodes = currentNodes;
	}
}

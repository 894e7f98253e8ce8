/*
 * Preview data for one workflow node: its auditors, the auditor lookups that failed, the ids of
 * its neighbouring nodes, and previews of the following nodes. These nested previews let one
 * preview describe a whole path through the flow.
 */
package com.e3.workflow.base;

import com.e3.orm.e3.HrUser;

import java.util.ArrayList;
import java.util.List;

/**
 * 节点预览，页面取request属性"nodePreview"显示
 */
public class NodePreview {
	/**
	 * Starts empty, never null; the getter hands out this live list, so changes a caller makes to
	 * it change the preview.
	 */
	private List<HrUser> auditUsers = new ArrayList<HrUser>();
	/**
	 * Holds one text entry per auditor that could not be resolved, added through
	 * addErrorAuditUser; it also starts empty.
	 */
	private List<String> errorAuditUsers = new ArrayList<String>();
	/**
	 * This field, nextNodeIds and nextViews stay null until their setters are called, so readers
	 * must allow for null.
	 */
	private List<String> preNodeIds;
	private List<String> nextNodeIds;
	/**
	 * Each entry is itself a NodePreview, so previews can nest to any depth along the following
	 * nodes.
	 */
	private List<NodePreview> nextViews;
	private String des;
	private String message;
	/**
	 * False by default; it is true only when setLastNode(true) has been called.
	 */
	private boolean lastNode;

	public void addAuditUser(HrUser user) {
		auditUsers.add(user);
	}

	public List<HrUser> getAuditUsers() {
		return auditUsers;
	}

	public void addErrorAuditUser(String error) {
		errorAuditUsers.add(error);
	}

	public List<String> getErrorAuditUsers() {
		return errorAuditUsers;
	}

	public List<String> getPreNodeIds() {
		return preNodeIds;
	}

	public void setPreNodeIds(List<String> preNodeIds) {
		this.preNodeIds = preNodeIds;
	}

	public List<String> getNextNodeIds() {
		return nextNodeIds;
	}

	public void setNextNodeIds(List<String> nextNodeIds) {
		this.nextNodeIds = nextNodeIds;
	}

	public List<NodePreview> getNextViews() {
		return nextViews;
	}

	public void setNextViews(List<NodePreview> nextViews) {
		this.nextViews = nextViews;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isLastNode() {
		return lastNode;
	}

	public void setLastNode(boolean lastNode) {
		this.lastNode = lastNode;
	}
}

/*
 * Stores a nodeId and an Integer nodeStatus for an instanceId under a fid. The class does not
 * override equals or hashCode, so in WfInstance's currentNodes Set, two nodes with the same field
 * values count as distinct.
 */
package com.e3.orm.e3;

/**
 * 工作流实例节点
 */
public class WfInstanceNode {
	private String fid;

	private String instanceId;

	private String nodeId;

	private Integer nodeStatus;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Integer getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(Integer nodeStatus) {
		this.nodeStatus = nodeStatus;
	}
}

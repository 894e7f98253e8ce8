/*
 * An error found on one node while an instance is generated, with a type code, descriptive text
 * and the node's id.
 */
package com.e3.workflow.node.sub;

/**
 * 生成实例时节点上发现的错误（如找不到直接领导）
 */
public class NodeError {
	/**
	 * This field and nodeId can only be written; only info has a getter.
	 */
	private int errorType;
	private String info;
	private String nodeId;

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
}

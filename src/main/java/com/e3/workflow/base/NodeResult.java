/*
 * Outcome of running a node: a success flag, an integer node status, a message, and a typed result
 * value.
 */
package com.e3.workflow.base;

/**
 * 节点执行结果
 */
public class NodeResult<T> {
	private boolean execStatus;
	private int nodeStatus;
	private String message;
	/**
	 * It can only be written through setResult; this class has no getter for it.
	 */
	private T result;

	public boolean getExecStatus() {
		return execStatus;
	}

	public void setExecStatus(boolean execStatus) {
		this.execStatus = execStatus;
	}

	public int getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(int nodeStatus) {
		this.nodeStatus = nodeStatus;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResult(T result) {
		this.result = result;
	}
}

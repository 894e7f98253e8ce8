/*
 * A reply on an approval node: whether it agrees, the reply's summary and content, the node, and
 * the owner and user ids. It also keeps the key-value map inherited from NodeParam.
 */
package com.e3.workflow.node;

import com.e3.workflow.base.NodeParam;

/**
 * 审批节点的回复：同意与否、回复摘要和内容、回复人及其owner
 */
public class WorkNodeParam extends NodeParam {
	/**
	 * The default is false, so the reply counts as disagreeing until setAgree(true) is called.
	 */
	private boolean agree;
	private String answerChief;
	private String answerContent;
	private String nodeId;
	private String ownerId;
	/**
	 * It has only a setter here; nothing in this class reads it back.
	 */
	private String userId;

	public boolean isAgree() {
		return agree;
	}

	public void setAgree(boolean agree) {
		this.agree = agree;
	}

	public String getAnswerChief() {
		return answerChief;
	}

	public void setAnswerChief(String answerChief) {
		this.answerChief = answerChief;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}

/*
 * Join node that never acts itself: check, preview, execute and generation do nothing or return
 * null. It only relays forward-node lookups and deletion through the graph. Lookups skip non-act
 * nodes recursively, and removeChildrenNode waits until every predecessor branch is gone before
 * deleting itself.
 */
package com.e3.workflow.node;

import com.e3.workflow.WorkflowException;
import com.e3.workflow.WorkflowNodeNoMemberException;
import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodePreview;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
汇聚节点，所有前置支路都删除后才删除自己。
 */
public class ConvergeNode extends BaseNode {

	public NodeResult<List<WorkflowNode>> checkAction(NodeParam param)
			throws Exception {
		return null;
	}

	public void generateInstanceForModule(NodeParam param)
			throws WorkflowException, WorkflowNodeNoMemberException {

	}

	public boolean isActNode() {
		return false;
	}

	public NodePreview previewAction(NodeParam param) throws Exception {
		return null;
	}

	public NodeResult executeAction(NodeParam param) throws Exception {
		return null;
	}

	public void forwardLink() {

	}

	public Collection<String> getNextForwardNodes() {
		// Looks only at the first successor. An act successor returns the live instanceNextNodeIds
		// list itself; otherwise the lookup recurses past that successor. An empty list makes
		// get(0) throw.
		WorkflowNode nextNode = instance.getNode(instanceNextNodeIds.get(0));
		if (nextNode.isActNode()) {
			return instanceNextNodeIds;
		} else {
			return nextNode.getNextForwardNodes();
		}
	}

	public Collection<String> getPreForwardNodes() {
		Set<String> preNodeIds = new HashSet<String>();
		for (String preNodeId : instancePreNodeIds) {
			WorkflowNode preNode = instance.getNode(preNodeId);
			// Predecessors missing from the instance are skipped; the set merges duplicates when
			// two branches lead back to one act node.
			if (preNode != null) {
				if (preNode.isActNode()) {
					preNodeIds.add(preNodeId);
				} else {
					preNodeIds.addAll(preNode.getPreForwardNodes());
				}
			}

		}
		return preNodeIds;
	}

	public void saveAction() throws WorkflowException {

	}


	public String toInstanceXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<node class=\"com.e3.workflow.node.ConvergeNode\">");
		sb.append("<nodeId>").append(this.nodeId).append("</nodeId>");
		sb.append("<preNodeIds>");
		for (String preNodeId : this.instancePreNodeIds) {
			sb.append("<preNodeId>").append(preNodeId).append("</preNodeId>");
		}
		sb.append("</preNodeIds>");
		sb.append("<nextNodeIds>");
		for (String nextNodeId : this.instanceNextNodeIds) {
			sb.append("<nextNodeId>").append(nextNodeId).append("</nextNodeId>");
		}
		sb.append("</nextNodeIds>");
		sb.append("</node>");
		return sb.toString();
	}

	public void removeChildrenNode(WorkflowNode parentNode) {
		// Example: with predecessors [A, B], removing A's branch leaves [B] and the node stays.
		// Only when B's branch is removed too does the list empty, and then the base removal
		// deletes this node and everything after it.
		this.instancePreNodeIds.remove(parentNode.getNodeId());
		if (this.instancePreNodeIds.size() == 0) {
			super.removeChildrenNode(parentNode);
		}
	}





}

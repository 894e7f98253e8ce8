/*
 * Default engine that turns module nodes into instance nodes, validates the graph, starts it and
 * builds a preview tree. Every walk here starts at the initiator and follows each node's instance
 * next-node ids recursively, without a visited set, so a node reachable along two paths is visited
 * once per path. generate runs generateInstanceForModule on each reachable node and then
 * forwardLink on every node in the map. start relies on the base class to persist status 1, then
 * runs each successor of the initiator at state 1; the initiator itself is not executed.
 */
package com.e3.workflow.engineer;

import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodePreview;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 工作流执行引擎
 * 
 */
public class E3Engineer extends BaseEngineer {

	private static final Log log = LogFactory.getLog(E3Engineer.class);

	private String id = "e3";

	public E3Engineer() {
	}

	public String getID() {
		return this.id;
	}

	/**
	 * 将流程模式节点转为流程实例节点
	 */
	@SuppressWarnings("unchecked")
	public void generate(NodeParam param) throws Exception {

		WorkflowNode initorNode = instance.getInitorNode();

		try {
			// Generation has to finish on the whole graph before forwardLink runs, so every node's
			// instance data exists before any links are forwarded.
			generateNodeInstance(initorNode, param);

			log.debug("模式化后的xml:"+instance.nodeXml());

			Collection<WorkflowNode> nodes = instance.getNodes().values();
			for (WorkflowNode node : nodes) {
				node.forwardLink();
			}
			
			log.debug("workflow xml : "+instance.toXml());

		} catch (Exception e) {
			throw e;
		}
		
	}

	/**
	 * Collects the nearest act nodes after currentNode, passing through non-act nodes; for A -> B
	 * (not act) -> C (act), it adds C's id and does not look past C. Ids that do not resolve are
	 * skipped.
	 */
	protected void forwardActNextNode(WorkflowNode currentNode,
			List<String> nextInstanceNodeIds) {
		List<String> nextNodeIds = currentNode.getInstanceNextNodeIds();
		if (nextNodeIds == null || nextNodeIds.size() == 0) {
			return;
		}
		for (String nextNodeId : nextNodeIds) {
			WorkflowNode node = instance.getNode(nextNodeId);
			if (node != null) {
				if (node.isActNode()) {
					nextInstanceNodeIds.add(nextNodeId);
					continue;
				} else {
					forwardActNextNode(node, nextInstanceNodeIds);
				}
			}
		}
	}

	/**
	 * Mirror of forwardActNextNode toward predecessors, adding the nearest act-node ids to
	 * preInstanceNodeIds.
	 */
	protected void forwardActPreNode(WorkflowNode currentNode,
			List<String> preInstanceNodeIds) {
		List<String> preNodeIds = currentNode.getInstancePreNodeIds();
		if (preNodeIds == null || preNodeIds.size() == 0) {
			return;
		}

		for (String preNodeId : preNodeIds) {
			WorkflowNode node = instance.getNode(preNodeId);
			if (node.isActNode()) {
				preInstanceNodeIds.add(preNodeId);
				continue;
			} else {
				forwardActPreNode(node, preInstanceNodeIds);
			}
		}
	}

	protected void generateNodeInstance(WorkflowNode node,
			NodeParam<Map> param) throws Exception {

		node.generateInstanceForModule(param);

		// Next ids are read after generateInstanceForModule, so the walk follows whatever links
		// that call leaves on the node.
		List<String> nodeIds = node.getInstanceNextNodeIds();
		if (nodeIds.size() == 0) {
			return;
		}

		for (String nextNodeId : nodeIds) {
			WorkflowNode nextNode = instance.getNode(nextNodeId);
			if (nextNode != null) {
				generateNodeInstance(nextNode, param);
			}
		}
	}

	/**
	 * An initiator with no successors fails at once. The message is set to the error text only
	 * when checkNode fails.
	 */
	public NodeResult check(NodeParam param) throws Exception {

		WorkflowNode initNode = instance.getInitorNode();
		NodeResult result = new NodeResult();

		if (initNode.getInstanceNextNodeIds().size() == 0) {
			result.setExecStatus(false);
			result.setMessage("没有流程节点");
			return result;
		}

		StringBuffer message = new StringBuffer();
		result.setExecStatus(checkNode(initNode, param));
		if (!result.getExecStatus()) {
			result.setMessage("发现节点错误");
		}

		return result;
	}

	/**
	 * Depth-first: runs checkAction on the node, then on each successor in order, and returns
	 * false at the first failure without checking the rest.
	 */
	private boolean checkNode(WorkflowNode node, NodeParam param)
			throws Exception {
		NodeResult<List<WorkflowNode>> nodeResult = node.checkAction(param);
		if (!nodeResult.getExecStatus()) {
			return false;
		}
		// A node with no successors ends its branch as valid.
		if (node.getInstanceNextNodeIds() == null
				|| node.getInstanceNextNodeIds().size() <= 0) {
			return true;
		}

		for (String nodeId : node.getInstanceNextNodeIds()) {
			WorkflowNode nextNode = this.getWorkflowInstance().getNode(
							nodeId);
			// 递归调用
			if (!checkNode(nextNode, param)) {
				return false;
			}
		}
		return true;
	}

	public void start(NodeParam param) throws Exception {
		super.start(param);

		WorkflowNode initorNode = instance.getInitorNode();
		List<String> nextNodeIds = initorNode.getInstanceNextNodeIds();

		// Each first-level node starts at state 1; processNodeAction carries execution forward
		// from there as nodes complete.
		for (String nextNodeId : nextNodeIds) {

			// 以准备状态执行首节点之后的节点
			WorkflowNode nextNode = instance.getNode(nextNodeId);
			this.processNodeAction(nextNode, 1, param);
		}
	}

	/**
	 * 工作流预览，返回流程节点的所有信息，目前返回流程节点的对象，描述，基本属性等，以判断当前节点是否可以执行
	 */
	public NodePreview preview(NodeParam param) throws Exception {
		// The root preview comes from the initiator, and its children follow the next ids reported
		// by each NodePreview rather than the nodes' own link lists.
		WorkflowNode initorNode = getWorkflowInstance().getInitorNode();
		NodePreview nodePreview = initorNode.previewAction(param);
		List<String> nextNodeIds = nodePreview.getNextNodeIds();
		// A null list from the root preview returns it without children.
		if (nextNodeIds == null) {
			return nodePreview;
		}

		List<NodePreview> nextPreviewList = new ArrayList();
		for (String nextNodeId : nextNodeIds) {
			WorkflowNode nextNode = getWorkflowInstance().getNode(nextNodeId);
			if (nextNode != null) {
				NodePreview nextNodePreview = nextNode.previewAction(param);
				previewNode(nextNodePreview, param);
				nextPreviewList.add(nextNodePreview);
			}
		}
		nodePreview.setNextViews(nextPreviewList);
		return nodePreview;
	}

	/**
	 * Fills nodePreview's children recursively, one preview per resolvable next id; a node with
	 * two parents appears in the tree under each.
	 */
	private void previewNode(NodePreview nodePreview, NodeParam param)
			throws Exception {
		List<String> nextNodeIds = nodePreview.getNextNodeIds();
		List<NodePreview> nextPreviewList = new ArrayList();
		for (String nextNodeId : nextNodeIds) {
			WorkflowNode nextNode = getWorkflowInstance().getNode(nextNodeId);
			if (nextNode != null) {
				NodePreview nextNodePreview = nextNode.previewAction(param);
				previewNode(nextNodePreview, param);
				nextPreviewList.add(nextNodePreview);
			}
		}
		nodePreview.setNextViews(nextPreviewList);
	}
}

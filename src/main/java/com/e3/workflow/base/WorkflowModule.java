/*
 * Holds a workflow template: its WfModule record and its nodes keyed by node id. parseXml builds
 * the nodes from template XML with the factory flag true. parseInstanceXml reads instance-format
 * XML into the same map with the flag false. Neither method links nodes to an instance. A node
 * whose id is already present replaces the earlier one.
 */
package com.e3.workflow.base;

import com.e3.orm.e3.WfModule;
import com.e3.workflow.node.InitorNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class WorkflowModule {
	private WfModule wfModule;

	// 工作流模板中的节点不能存放控制字段等信息
	private Map<String, WorkflowNode> nodes = new HashMap<String, WorkflowNode>();

	public WfModule getWfModule() {
		return wfModule;
	}

	public void setWfModule(WfModule wfModule) {
		this.wfModule = wfModule;
	}

	public Map<String, WorkflowNode> getNodes() {
		return nodes;
	}

	public WorkflowNode getNode(String nodeId) {
		// Guards against a map cleared by setNodes(null). The other methods would throw in that
		// case.
		if (nodes != null)
			return nodes.get(nodeId);
		return null;
	}

	public void setNodes(Map<String, WorkflowNode> nodes) {
		this.nodes = nodes;
	}

	/**
	 * 解析标准的工作流模板XML，并将节点参数初始化进节点中.
	 * 
	 * @param document
	 * @throws Exception
	 */
	public void parseXml(Document document) throws Exception {
		Element root = document.getRootElement();
		List<Element> nodeElements = root.elements();
		for (Element nodeElement : nodeElements) {
			WorkflowNode node = WorkflowNodeFactory.getInstance().generateNode(
					nodeElement, true);
			// Nodes are added to the map already held, so parsing twice merges the results.
			nodes.put(node.getNodeId(), node);
		}
	}

	public void parseInstanceXml(Document document)
			throws Exception {
		Element root = document.getRootElement();
		List<Element> nodeElements = root.elements();
		for (Element nodeElement : nodeElements) {
			WorkflowNode node = WorkflowNodeFactory.getInstance().generateNode(
					nodeElement, false);
			nodes.put(node.getNodeId(), node);
		}
	}

	public void addNode(WorkflowNode node) {
		nodes.put(node.getNodeId(), node);
	}

	public WorkflowNode getInitorNode() {
		WorkflowNode initorNode = null;
		for (WorkflowNode node : nodes.values()) {
			// Returns the first InitorNode in HashMap order, or null when the template has none.
			if (node instanceof InitorNode) {
				initorNode = node;
				break;
			}
		}
		return initorNode;
	}
}

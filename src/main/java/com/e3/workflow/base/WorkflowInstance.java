/*
 * Holds a running workflow instance: its nodes keyed by node id, its persisted WfInstance record,
 * the engine, and a status copied from the record. Nodes are built from instance XML through
 * WorkflowNodeFactory with the template flag false, or are handed in through setNodes. Both of
 * these link every node back to this instance, but addNodes does not. getNextNodes and getPreNodes
 * follow the ids each node records for the instance. nodeXml and toXml write the nodes back under
 * a workflow root element.
 */
package com.e3.workflow.base;

import com.e3.orm.e3.WfInstance;
import com.e3.workflow.engineer.WorkflowEngineer;
import com.e3.workflow.node.InitorNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WorkflowInstance {
    private Map<String, WorkflowNode> nodes = new HashMap<String, WorkflowNode>();

    private WfInstance wfInstance;

    private WorkflowEngineer engineer;

    /**
     * Starts as the record's status when setWfInstance runs, and can then change on its own
     * through setStatus.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public WorkflowInstance() {
    }

    public WorkflowInstance(Document document) throws Exception {
        this();
        this.parseXml(document);
    }

    // 设置实例的数据库记录对象
    public void setWfInstance(WfInstance wfInstance) {
        this.wfInstance = wfInstance;
        // The record must not be null, because its status is read straight away.
        this.status = wfInstance.getFstatus();
    }

    // 获取实例对应的数据库记录
    public WfInstance getWfInstance() {
        return wfInstance;
    }

    public Map<String, WorkflowNode> getNodes() {
        return nodes;
    }

    public void parseXml(String xml) throws Exception {
        Document wfXmlDoc = DocumentHelper.parseText(xml);
        this.parseXml(wfXmlDoc);
    }

    public void parseXml(Document document) throws Exception {
        Element root = document.getRootElement();

        // Each direct child of the root is one node. A later element with the same id replaces the
        // earlier node in the map.
        List<Element> nodeElements = root.elements();
        for (Element nodeElement : nodeElements) {
            WorkflowNode node = WorkflowNodeFactory.getInstance().generateNode(nodeElement, false);
            node.setWorkflowInstance(this);
            this.nodes.put(node.getNodeId(), node);
        }
    }

    public WorkflowNode getNode(String nodeId) {
        return nodes.get(nodeId);
    }

    // 获取变为可用（创建为活动、激活为活动）状态的下一节点，要从实例上获取
    // 当一节点生成实例运行时，执行此方法会获取所有的下一个节点，因为部分节点还没生成，故不能获取
    public List<WorkflowNode> getNextNodes(String nodeId) {
        // nodeId must already be in the map, or this throws NullPointerException.
        List<String> nodeIds = nodes.get(nodeId).getInstanceNextNodeIds();
        List<WorkflowNode> nextNodes = new ArrayList<WorkflowNode>();
        for (String nextNodeId : nodeIds) {
            WorkflowNode node = nodes.get(nextNodeId);
            // The list keeps the order of the recorded ids. An id with no node in this instance
            // adds a null entry.
            nextNodes.add(node);
        }
        return nextNodes;
    }

    // 获取变为可用（创建为活动、激活为活动）状态的前一节点，要从实例上获取
    public List<WorkflowNode> getPreNodes(String nodeId) {
        List<String> nodeIds = nodes.get(nodeId).getInstancePreNodeIds();
        List<WorkflowNode> preNodes = new ArrayList<WorkflowNode>();
        for (String preNodeId : nodeIds) {
            WorkflowNode node = nodes.get(preNodeId);
            preNodes.add(node);
        }
        return preNodes;
    }

    // 设置流程节点实例
    public void setNodes(Map<String, WorkflowNode> nodes) {
        for (WorkflowNode node : nodes.values()) {
            node.setWorkflowInstance(this);
        }
        // The map is kept as given, so later changes the caller makes to it are seen here.
        this.nodes = nodes;
    }

    public void addNodes(WorkflowNode node) {
        // Unlike parseXml and setNodes, this does not call setWorkflowInstance on the node.
        this.nodes.put(node.getNodeId(), node);
    }

    // 获得流程实例xml 包含所有节点
    public String nodeXml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<workflow>");
        // HashMap iteration, so the order of nodes in the XML is not fixed.
        for (WorkflowNode node : nodes.values()) {
            sb.append(node.toInstanceXml());
        }
        sb.append("</workflow>");
        return sb.toString();
    }

    // 获得流程实例xml 只包含活动节点
    public String toXml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<workflow>");
        for (WorkflowNode node : nodes.values()) {
            if (node.isActNode()) {
                sb.append(node.toInstanceXml());
            }
        }
        sb.append("</workflow>");
        return sb.toString();
    }

    public WorkflowNode getInitorNode() {
        WorkflowNode initorNode = null;
        // Returns the first InitorNode in HashMap order, or null when there is none.
        for (WorkflowNode node : nodes.values()) {
            if (node instanceof InitorNode) {
                initorNode = node;
                break;
            }
        }
        return initorNode;
    }

    public WorkflowEngineer getEngineer() {
        return engineer;
    }

    public void setEngineer(WorkflowEngineer engineer) {
        this.engineer = engineer;
    }

}

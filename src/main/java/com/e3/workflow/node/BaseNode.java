/*
 * Common base for workflow graph nodes: it holds a node id, a description and two pairs of
 * predecessor and successor id lists, the module pair read from the template and the instance pair
 * that is rewired as one running workflow's graph is adjusted. Both parse methods fill each pair
 * with the same ids. After that, the switch methods and setters change only the instance lists,
 * and getPreAndNextNode writes the instance lists back out as XML. The default lifecycle actions
 * answer with a NodeResult that carries a fixed node status, and listeningAction also stores its
 * status through WorkflowProxy. Methods that read instance, such as removeChildrenNode and
 * saveActionFailed, need setWorkflowInstance to have been called first.
 */
package com.e3.workflow.node;

import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.WfInstanceNode;
import com.e3.workflow.WorkflowException;
import com.e3.workflow.WorkflowNodeNoMemberException;
import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodePreview;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowInstance;
import com.e3.workflow.base.WorkflowNode;
import com.e3.workflow.node.sub.NodeError;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public abstract class BaseNode implements WorkflowNode {
	private static final Log log = LogFactory.getLog(BaseNode.class);
	//流程
	protected WorkflowInstance instance;
	//当前节点id
	protected String nodeId;

	/**
	 * Set only by parseModuleNode, which copies nodeId into it, or by setModuleNodeId.
	 * parseInstanceNode leaves it untouched.
	 */
	protected String moduleNodeId;
	//模板节点前连接节点
	protected List<String> modulePreNodeIds = new ArrayList<String>();
	//模板节点后连接节点
	protected List<String> moduleNextNodeIds = new ArrayList<String>();
	//实例节点后连接节点
	protected List<String> instanceNextNodeIds = new ArrayList<String>();
	//实例节点前连接节点
	protected List<String> instancePreNodeIds = new ArrayList<String>();
	//节点描述（名称）
	protected String des;

	/**
	 * Collects errors handed in through addNodeError; nothing in this class reads or clears it.
	 */
	protected List<NodeError> nodeErrors = new ArrayList<NodeError>();

	/**
	 * 判断节点是否有权限，主要判断是否操作人是否有权限
	 * 用户，角色，岗位，按照实例上的节点描述oe出的人，工号，角色，岗位四个值，进行判断
	 * @param param
	 * @return 返回NodeResult Result是一个指向节点的列表。没有，则为null。一般就是返回自己。
	 */
	public abstract NodeResult<List<WorkflowNode>> checkAction(NodeParam param) throws Exception;

	/**
	 *  节点依赖模板xml，该节点定义的节点先后关系
	 */
	public String getNodeId() {
		return nodeId;
	}

	/**
	 *  节点依赖模板xml，该节点定义的节点先后关系
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 *  节点依赖模板xml，该节点定义的节点先后关系
	 */
	public List<String> getModulePreNodeIds() {
		return modulePreNodeIds;
	}

	/**
	 *  节点依赖模板xml，该节点定义的节点先后关系
	 */
	public java.util.List<String> getModuleNextNodeIds() {
		return moduleNextNodeIds;
	}

	/**
	 *  节点依赖模板，节点的描述
	 */
	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	/**
	 * Ignores param and answers success with node status 5.
	 */
	public NodeResult endAction(NodeParam param) throws Exception {
		param = null;
		NodeResult result = new NodeResult();
		result.setExecStatus(true);
		result.setNodeStatus(5);
		return result;
	}

	/**
	 * 准备执行节点
	 */
	public NodeResult preparedAction(NodeParam param) throws Exception {
		NodeResult result = new NodeResult();
		result.setExecStatus(true);
		result.setNodeStatus(2);
		return result;
	}

	/**
	 * 判断节点是否可执行，即是act节点。
	 */
	public abstract boolean isActNode();

	/**
	 * 修改节点的实例的前节点为另外一个作用的节点。
	 * 对流程图进行调整时需要修改节点的先后关系。
	 */
	public void switchInstancePreNodeId(String oldNodeId, String newNodeId) {
		// List.remove drops only the first match and add appends at the end, so the order shifts:
		// [A, B, C] with A switched to X becomes [B, C, X]. If the old id is absent, the new id is
		// still appended. The order matters to code that reads the first entry.
		instancePreNodeIds.remove(oldNodeId);
		instancePreNodeIds.add(newNodeId);
	}

	/**
	 * 修改节点的实例的后节点为另外一个作用的节点。
	 * 对流程图进行调整时需要修改节点的先后关系。
	 */
	public void switchInstanceNextNodeId(String oldNodeId, String newNodeId) {
		// Same rule as the predecessor switch: [A, B] with A switched to X becomes [B, X].
		instanceNextNodeIds.remove(oldNodeId);
		instanceNextNodeIds.add(newNodeId);
	}

	/**
	 * 当从数据库中查询出时，将数据库转换，通过xml协议，转为对象
	 */
	public void parseInstanceNode(Element e) throws WorkflowException {
		try {
			// Unlike parseModuleNode, the id comes only from the nodeId child element, ids are
			// trimmed, and moduleNodeId is not set.
			this.nodeId = e.elementText("nodeId");
			this.des = e.elementText("des");
			//前置节点id集合
			Element preNode = e.element("preNodeIds");
			// A missing preNodeIds element leaves preNode null, so this call throws and the catch
			// below wraps it in a WorkflowException; the same holds for nextNodeIds.
			List<Element> preNodeIds = preNode.elements("preNodeId");
			if (preNodeIds != null) {
				for (Element preNodeId : preNodeIds) {
					// Ids are appended to lists that may already hold entries, so parsing the same
					// node twice doubles every id.
					this.instancePreNodeIds.add(StringUtils.trim(preNodeId.getText()));
					this.modulePreNodeIds.add(StringUtils.trim(preNodeId.getText()));
				}

			}
			//后置节点id集合
			Element nextNode = e.element("nextNodeIds");
			List<Element> nextNodeIds = nextNode.elements("nextNodeId");
			if (nextNodeIds != null) {
				for (Element nextNodeId : nextNodeIds) {
					this.instanceNextNodeIds.add(StringUtils.trim(nextNodeId.getText()));
					this.moduleNextNodeIds.add(StringUtils.trim(nextNodeId.getText()));
				}
			}
		} catch (Exception ex) {
			throw new WorkflowException("InitorNode协议解析错误.", ex);
		}
	}

	/**
	 * 在对模板进行操作时发生，一旦操作开始，就会生成实例。
	 */
	public void parseModuleNode(Element e) throws WorkflowException {
		try {
			//节点id
			this.nodeId = e.attributeValue("nodeId");
			// The nodeId attribute wins; the nodeId child element is the fallback when the
			// attribute is missing or blank.
			if (StringUtils.isBlank(this.nodeId)) {
				this.nodeId = e.elementText("nodeId");
			}
			this.moduleNodeId = this.nodeId;
			//节点描述
			this.des = e.elementText("des");
			//前置结点ids
			Element preNode = e.element("preNodeIds");
			List<Element> preNodeIds = preNode.elements("preNodeId");
			if (preNodeIds != null) {
				for (Element preNodeId : preNodeIds) {
					// Text goes in untrimmed, into both the instance and the module list.
					this.instancePreNodeIds.add(preNodeId.getText());
					this.modulePreNodeIds.add(preNodeId.getText());
				}
			}
			//后置节点ids
			Element nextNode = e.element("nextNodeIds");
			List<Element> nextNodeIds = nextNode.elements("nextNodeId");
			if (nextNodeIds != null) {
				for (Element nextNodeId : nextNodeIds) {
					this.instanceNextNodeIds.add(nextNodeId.getText());
					this.moduleNextNodeIds.add(nextNodeId.getText());
				}
			}
		} catch (Exception ex) {
			throw new WorkflowException("协议解析错误.", ex);
		}
	}

	/**
	 * 返回定义的用户列表，有的节点直接返回null
	 */
	public Set<String> getAuditUserIds() {
		// The base node returns null, not an empty set, when it names no auditors.
		return null;
	}

	/**
	 * 为新申请的流程指定实例，实际并没有给入职用户分配权限，
	 * 当用户要操作时，自然会再进行判断
	 */
	public void saveForInstance() {
	}

	/**
	 * 生成实例xml，基类返回null，由子类实现
	 */
	public String toInstanceXml() {
		return null;
	}


	/**
	 * 生成模板xml，基类返回null
	 */
	public String toModuleXml() {
		return null;
	}

	/**
	 *  为流程申请者准备实例，
	 * 在该节点有权限的用户，角色，岗位请求执行时或关联实例时，本方法都会执行，方法保证幂等。即便有很多人同时操作也没关系
	 * 	有权限的人请求时，会比对实例和模板，不需要生成则会自动修改。
	 * 注意，每次本方法都是涉及数据库这逻辑要尽量简洁。
	 * claim，即确认执行
	 * param为工作项的提交内容。
	 * 这一步要为之后节点准备好节点实例。
	 */
	public abstract void generateInstanceForModule(NodeParam param) throws WorkflowException, WorkflowNodeNoMemberException;

	/**
	 * 我们假设，操作是用户执行action，只有工作流上的一个节点执行。
	 * 操作失败，会进行数据回滚，这和 saveAction方法里面的内容无关。
	 * @throws WorkflowException
	 */
	public void saveActionFailed() throws WorkflowException {
		// Deletes the whole workflow instance record by its fid, not just this node, and wraps any
		// failure; instance must already be set.
		WorkflowProxy proxy = new WorkflowProxy();
		try {
			//删除工作流的时候，相关的工作项
			proxy.removeWfInstance(this.instance.getWfInstance().getFid());
		} catch (Exception e) {
			throw new WorkflowException("error:删除流程时发生错误。", e);
		}
	}

	public void setWorkflowInstance(WorkflowInstance instance) {
		this.instance = instance;
	}

	/**
	 * 获得前一个节点和后一个节点的拼凑的串
	 */
	protected String getPreAndNextNode() {
		// Builds the des, nodeId, preNodeIds and nextNodeIds children in the shape
		// parseInstanceNode reads, from the instance lists and without an enclosing element; a
		// null des is written as the text null.
		StringBuffer sb = new StringBuffer();
		sb.append("<des>").append(this.des).append("</des>");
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
		return sb.toString();
	}

	public abstract NodePreview previewAction(NodeParam param) throws Exception;

	/**
	 * @return the instanceNextNodeIds
	 */
	public java.util.List<String> getInstanceNextNodeIds() {
		return instanceNextNodeIds;
	}

	/**
	 * @return the instancePreNodeIds
	 */
	public java.util.List<String> getInstancePreNodeIds() {
		return instancePreNodeIds;
	}

	/**
	 * 调用监听程序，监听执行情况
	 */
	public NodeResult listeningAction(NodeParam param) throws Exception {
		// Status 4 is both returned and stored on the WfInstanceNode found by this node's id.
		NodeResult result = new NodeResult();
		result.setExecStatus(true);
		result.setNodeStatus(4);

		WorkflowProxy proxy = new WorkflowProxy();
		WfInstanceNode instanceNode = proxy.getWfInstanceNodeByNodeId(nodeId);
		instanceNode.setNodeStatus(4);
		proxy.updateWfInstanceNode(instanceNode);
		return result;
	}

	public void setInstanceNextNodeIds(List<String> nextNodeIds) {
		// Keeps the caller's list itself, so later changes on either side are seen by both.
		this.instanceNextNodeIds = nextNodeIds;
	}

	public void setInstancePreNodeIds(List<String> preNodeIds) {
		this.instancePreNodeIds = preNodeIds;
	}

	public List<NodeError> getNodeErrors() {
		return nodeErrors;
	}

	public void addNodeError(NodeError error) {
		nodeErrors.add(error);
	}

	public String getModuleNodeId() {
		return moduleNodeId;
	}

	public void setModuleNodeId(String moduleNodeId) {
		this.moduleNodeId = moduleNodeId;
	}

	/**
	 * 有些节点比较复杂，例如分支，存在修改我们方法，这里最基本的方式，
	 * 根据实例定义，通过递归调用方式完成的实现。
	 * 注意，这里实质目的是为了达到AOP效果（这里用的是OOP方法）。
	 * 删除节点，有先后顺序问题，原则上自己先删除自己。
	 * 注意：这里只删除实例上的相关节点
	 * 参数：parentNode，用于节删除子节点时，及时删除父节点的相应关联。对合汇聚节点有用。
	 */
	public void removeChildrenNode(WorkflowNode parentNode) {
		//循环调用，删除子节点。
		for (String childNodeId : instanceNextNodeIds) {
			// Each child is given this node as parent, so a ConvergeNode child can drop just this
			// link and stay while other branches still reach it.
			WorkflowNode childNode = instance.getNode(childNodeId);
			// Children are removed first, depth first along instanceNextNodeIds, and only then is
			// this node's id removed from instance.getNodes().
			childNode.removeChildrenNode(this);
		}
		//等所有的子节点删除完，再删除自己。
		instance.getNodes().remove(this.nodeId);
	}


}

/*
 * Start node of a workflow: it has no predecessors and names who may start it, either everyone
 * when isAll is set or the listed user ids. Its check and preview look only at the successor list,
 * and saveAction stores the XML of the whole instance. forwardLink replaces the first non-act
 * successor with the act nodes found beyond it, so the start node links straight to a step that
 * can be worked.
 */
package com.e3.workflow.node;

import com.e3.model.hr.HrCache;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WfInstance;
import com.e3.workflow.WorkflowException;
import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodePreview;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 起草工作项节点—功能如下：起草工作项，提交时，触发创建实例业务
 */
public class InitorNode extends BaseNode {

	/**
	 * Filled by parseModuleNode only when isAll is false, from the userId attribute of each child
	 * of users.
	 */
	private List<String> userIds = new ArrayList<String>();
	//当前是否是所有人都可以。
	private Boolean isAll;

	/**
	 * @return the userIds
	 */
	public List<String> getUserIds() {
		return userIds;
	}

	/**
	 * @param userIds the userIds to set
	 */
	public void setUserIds(List<String> userIds) {
		this.userIds = userIds;
	}

	public Boolean getIsAll() {
		return isAll;
	}

	public void setIsAll(Boolean isAll) {
		this.isAll = isAll;
	}

	public boolean isActNode() {
		return true;
	}

	/**
	 * 开始节点，不需要生产实例
	 */
	public void generateInstanceForModule(NodeParam param)
			throws WorkflowException {

	}

	public void parseModuleNode(Element e) throws WorkflowException {
		super.parseModuleNode(e);
		if (StringUtils.isBlank(this.des)) {
			this.des = "发起";
		}
		// Both predecessor lists become null here, so previewAction passes null predecessor ids
		// on.
		this.modulePreNodeIds = null;
		this.instancePreNodeIds = null;
		try {
			Element usersE = e.element("users");
			// A missing isAll attribute counts as false. A missing users element leaves usersE
			// null, the access throws, and the catch below wraps it in a WorkflowException.
			this.isAll = StringUtils.equalsIgnoreCase(usersE.attributeValue("isAll"), "true");
			if (!isAll) {
				// Every child element is read, whatever its name.
				List<Element> userIdEs = usersE.elements();
				for (Element userIdE : userIdEs) {
					String userId = userIdE.attributeValue("userId");
					userIds.add(userId);
				}
			}

		} catch (Exception ex) {
			throw new WorkflowException("InitorNode协议解析错误.", ex);
		}
	}

	/**
	 * 检查当前用户申请节点(第一个节点)是否可行
	 */
	public NodeResult<List<WorkflowNode>> checkAction(NodeParam param)
			throws Exception {
		NodeResult<List<WorkflowNode>> nodeResult = new NodeResult<List<WorkflowNode>>();
		// No successors gives a failed result with a message; otherwise only the first successor
		// is returned, with node status 6.
		if (this.instanceNextNodeIds.size() == 0) {
			nodeResult.setExecStatus(false);
			nodeResult.setMessage("起始节点上没有向下关联节点，流程设计错误.");
		} else {
			//我们只管第一个节点，就行。
			nodeResult.setExecStatus(true);
			List<WorkflowNode> nodes = new ArrayList<WorkflowNode>();
			nodes.add(instance.getNode(this.instanceNextNodeIds.get(0)));
			nodeResult.setResult(nodes);
			nodeResult.setNodeStatus(6);
		}
		return nodeResult;
	}

	public String toInstanceXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<initor class=\"com.e3.workflow.node.InitorNode\">");
		sb.append("<nodeId>").append(this.nodeId).append("</nodeId>");
		// Writes an empty preNodeIds element without reading instancePreNodeIds.
		sb.append("<preNodeIds/>");
		sb.append("<nextNodeIds>");
		for (String nextNodeId : instanceNextNodeIds) {
			sb.append("<nextNodeId>").append(nextNodeId).append("</nextNodeId>");
		}
		sb.append("</nextNodeIds>");
		sb.append("</initor>");
		return sb.toString();
	}

	public NodePreview previewAction(NodeParam param) throws Exception {
		//开始节点，只管第一个后续节点。
		NodePreview nodePreview = new NodePreview();

		StringBuffer message = new StringBuffer();
		if (this.instanceNextNodeIds != null && this.instanceNextNodeIds.size() > 0) {
			nodePreview.setPreNodeIds(this.instancePreNodeIds);
			nodePreview.setNextNodeIds(this.instanceNextNodeIds);
			// The only auditor added is the user whose id arrives as createrId.
			HrUser user = HrCache.getInstance().getUser(param.getString("createrId"));
			nodePreview.addAuditUser(user);
			nodePreview.setDes(this.des);
			nodePreview.setLastNode(false);
			nodePreview.setMessage(message.toString());
			return nodePreview;
		} else {
			message.append("没有发现下一节点！");
			nodePreview.setMessage(message.toString());
			return nodePreview;
		}
	}

	/**
	 * 将流程实例xml写入工作流并保存
	 */
	public void saveAction() throws WorkflowException {
		WfInstance wfInstance = this.instance.getWfInstance();
		// The whole instance is serialized and saved on the WfInstance, not just this node.
		wfInstance.setWfxml(this.instance.toXml());
		WorkflowProxy proxy = new WorkflowProxy();
		try {
			proxy.saveOrUpdateWfInstance(wfInstance);
		} catch (Exception e) {
			throw new WorkflowException("error:保存工作流时发生错误。", e);
		}
	}

	public NodeResult executeAction(NodeParam param) throws Exception {
		return null;
	}

	public void forwardLink() {
		// Iterates over a copy because the loop body edits instanceNextNodeIds. Only the first
		// non-act successor is replaced: if the next ids are [F] and F is a fork whose act
		// successors are X and Y, they become [X, Y], in the order the lookup returns them.
		List<String> nextNodeIds = new ArrayList<String>();
		nextNodeIds.addAll(instanceNextNodeIds);
		for (String nextNodeId : nextNodeIds) {
			WorkflowNode nextNode = instance.getNode(nextNodeId);
			if (nextNode.isActNode() == false) {
				Collection<String> nodeIds = nextNode.getNextForwardNodes();
				instanceNextNodeIds.remove(nextNodeId);
				instanceNextNodeIds.addAll(nodeIds);
				break;
			}
		}
	}

	public Collection<String> getNextForwardNodes() {
		return null;
	}

	public Collection<String> getPreForwardNodes() {
		return null;
	}


}

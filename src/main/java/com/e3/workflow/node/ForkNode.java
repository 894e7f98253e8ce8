/*
 * Branch node whose template carries an ordered list of Function conditions, each naming a target
 * successor. When the instance is generated, the form content in the param is tested against the
 * functions in order. The first match keeps its target as the only instance successor, and every
 * other former successor is torn down through removeChildrenNode. The node never acts itself;
 * forward lookups pass through it to the nearest act nodes.
 */
package com.e3.workflow.node;

import com.e3.workflow.WorkflowException;
import com.e3.workflow.WorkflowUtils;
import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodePreview;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowNode;
import com.e3.workflow.node.sub.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.htmlparser.util.ParserException;

public class ForkNode extends BaseNode {
	private static final Log log = LogFactory.getLog(ForkNode.class);
	/**
	 * Tested in list order, which is the order of the function elements in the template.
	 */
	List<Function> functions = new ArrayList<Function>();

	/**
	 * 在对模板进行操作时发生，一旦操作开始，就会生成实例。
	 */
	public void parseModuleNode(Element e) throws WorkflowException {
		super.parseModuleNode(e);
		try {
			List<Element> functionEs = e.elements("function");
			for (Element functionE : functionEs) {
				Function function = new Function(functionE);
				this.functions.add(function);
			}
		} catch (Exception ex) {
			throw new WorkflowException("ForkNode协议解析错误", ex);
		}
	}

	public NodeResult<List<WorkflowNode>> checkAction(NodeParam param)
			throws Exception {
		return null;
	}

	/**
	 * 修改节点的实例的后节点为另外一个作用的节点。
	 * 对流程图进行调整时需要修改节点的先后关系。
	 */
	public void switchInstanceNextNodeId(String oldNodeId, String newNodeId) {
		//基础修改节点的后一个节点
		super.switchInstanceNextNodeId(oldNodeId, newNodeId);
		// 重新设定条件节点的函数
		for (Function function : functions) {
			// Keeps each function's target in step with the rewired successor ids, because
			// generateInstanceForModule adds the matching function's target as the new successor.
			if (StringUtils.equals(function.getNodeId(), oldNodeId)) {
				function.setNodeId(newNodeId);
			}
		}
	}

	public void generateInstanceForModule(NodeParam param) throws WorkflowException {
		// The old successors are copied before clearing so the branches not taken can still be
		// found and torn down below.
		List<String> oldNodeIds = new ArrayList<String>();
		oldNodeIds.addAll(this.instanceNextNodeIds);
		this.instanceNextNodeIds.clear();

		//我们假定只会有一个分支被执行
		String formContent = param.getString("content");
		String passedNodeId = "";
		try {
			Map<String, String> formValues = WorkflowUtils.parseFormContent(formContent);
			for (Function function : functions) {
				// Only the first match counts. Example: with old successors [A, B, C], if the
				// second function matches and targets B, the successors become [B] and A and C are
				// removed. If none matches, the list stays empty and all three are removed.
				if (function.exec(formValues)) {
					passedNodeId = function.getNodeId();
					this.instanceNextNodeIds.add(function.getNodeId());
					break;
				}
			}
		} 
		catch (ParserException e) {
			throw new WorkflowException("表单内容解析失败", e);
		}

		// 对于非选择节点，删除整个链-或者逆向链
		for (String oldNodeId : oldNodeIds) {
			if (this.instanceNextNodeIds.contains(oldNodeId)) {
				//如果执行结果包括自己，则放弃。如意就意味着一个节点有两个前置汇合节点
				continue;
			}
			WorkflowNode node = instance.getNode(oldNodeId);
			log.debug("准备删掉子节点的节点是：" + node.getDes());
			// Removal starts at the old successor with this fork as parent, so a ConvergeNode that
			// is still reached by another branch survives.
			node.removeChildrenNode(this);
		}

	}

	public boolean isActNode() {
		return false;
	}

	public NodePreview previewAction(NodeParam param) throws Exception {
		return null;
	}

	public void saveAction() {

	}



	public NodeResult executeAction(NodeParam param) throws Exception {
		return null;
	}

	public void forwardLink() {

	}

	public Collection<String> getNextForwardNodes() {
		Set<String> nextNodeIds = new HashSet<String>();
		// Gathers the nearest act nodes over every successor, recursing through non-act ones and
		// skipping ids that are missing from the instance.
		for (String nextNodeId : instanceNextNodeIds) {
			WorkflowNode nextNode = instance.getNode(nextNodeId);
			if (nextNode != null) {
				if (nextNode.isActNode()) {
					nextNodeIds.add(nextNodeId);
				} else {
					nextNodeIds.addAll(nextNode.getNextForwardNodes());
				}
			}

		}
		return nextNodeIds;
	}

	public Collection<String> getPreForwardNodes() {
		// Uses only the first predecessor; an empty predecessor list makes get(0) throw.
		WorkflowNode preNode = instance.getNode(instancePreNodeIds.get(0));
		if (preNode.isActNode()) {
			return instancePreNodeIds;
		} else {
			return preNode.getPreForwardNodes();
		}
	}



	/**
	 * 生成分支节点的实例xml
	 */
	public String toInstanceXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<node class=\"com.e3.workflow.node.ForkNode\">");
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
}

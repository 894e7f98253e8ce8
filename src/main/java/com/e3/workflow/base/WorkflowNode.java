package com.e3.workflow.base;

import com.e3.workflow.WorkflowException;
import com.e3.workflow.WorkflowNodeNoMemberException;
import com.e3.workflow.node.sub.NodeError;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * A workflow node as held by WorkflowInstance and WorkflowModule, both keyed by getNodeId().
 */
public interface WorkflowNode {

	/**
	 * 设置节点所属的工作流实例
	 * 
	 * @param workflowInstance
	 */
	public abstract void setWorkflowInstance(WorkflowInstance workflowInstance);

	// 节点都由类型和ID来区分，流程实例是通过一个Map来标记节点
	public abstract String getNodeId();

	/**
	 * The maps are keyed when a node is added. Changing the id afterwards leaves the node under
	 * its old key.
	 */
	public abstract void setNodeId(String nodeId);

	public abstract String getDes();

	/**
	 * 根据模板节点生成实例节点
	 * 
	 */
	void generateInstanceForModule(NodeParam param) throws WorkflowException,
			WorkflowNodeNoMemberException;

	/**
	 * 当save、sava&&commit失败时，调用此操作 可操作附件返回给浏览器前保存为文件
	 * 
	 * @throws WorkflowException
	 */
	void saveActionFailed() throws WorkflowException;

	/**
	 * 获取模板中的前置、后续节点ID，多出度的节点根据不同的处理返回多个不同的节点ID
	 * 
	 */
	public abstract List<String> getModulePreNodeIds();

	/**
	 * Module ids come from the template links. Instance ids are those chosen at run time.
	 */
	public abstract List<String> getModuleNextNodeIds();

	/**
	 * 确定节点是否为活动状态 (创建为 活动、激活为 活动、公告栏)
	 * 
	 * @return
	 */
	public abstract boolean isActNode();

	/**
	 * 根据模板xml <node id="3" name="初审" type="audit" des="" x="78px"
	 * y="86px" next="5" pre="2" formid="1" />
	 * 
	 * @param nodeElement
	 * @throws WorkflowException
	 */
	public abstract void parseModuleNode(Element nodeElement)
			throws WorkflowException;

	// 解析流程实例中某个节点的xml到实例对象中
	public abstract void parseInstanceNode(Element element)
			throws WorkflowException;

	// 生成模板文件中的数据
	// <node id="1" name="发起" type="initor" des="a" x="210px" y="78px"
	// next="2" pre="0" formid="1" preview="0" check="0" />
	public abstract String toModuleXml();

	// 生成实例的持久化数据
	// <node id="1" instanceId="302" name="发起" status="4" des="a"
	// lastOperateTime="..." formId="1" next="5" pre="0" check="0"
	// />
	public abstract String toInstanceXml();

	public abstract void saveForInstance();

	/**
	 * 准备节点，由此处保证准备为活动状态
	 * 
	 * 获取实例表单内容， 判断节点是否为活动状态，若节点状态为活动，则初始化代办
	 */
	public NodeResult preparedAction(NodeParam param) throws Exception;

	// 解析主体事件，过滤非主体操作，自动执行非主体操作，如通知等
	public NodeResult executeAction(NodeParam param) throws Exception;

	public NodeResult listeningAction(NodeParam param) throws Exception;

	/**
	 * Result carries the nodes this check selected.
	 */
	public NodeResult<List<WorkflowNode>> checkAction(NodeParam param)
			throws Exception;

	public NodeResult endAction(NodeParam param) throws Exception;

	/* 处理后续节点 */
	public NodePreview previewAction(NodeParam param)
			throws Exception;

	// 获取多选情况下下一个活动节点 进入后处理方法
	public abstract List<String> getInstanceNextNodeIds();

	// 获取多选情情况下一个活动节点上一步操作节点
	public abstract List<String> getInstancePreNodeIds();

	// 设置活动的后续节点和前置节点
	public abstract void setInstanceNextNodeIds(List<String> nodeIds);

	/**
	 * WorkflowInstance.getPreNodes looks up each id here in its own map. An id it lacks adds null
	 * to the result.
	 */
	public abstract void setInstancePreNodeIds(List<String> nodeIds);

	/**
	 * 获取审核表单转发给的工号，用于识别当前节点的代办 <br>
	 * 获取的工号包括：直接取值forwardStaff，forward_node|mode
	 */
	public abstract Set<String> getAuditUserIds();

	/**
	 * 创建模板时候，如果校验失败，则显示出错节点
	 */
	public abstract List<NodeError> getNodeErrors();

	/**
	 * Collected while a template is built, so getNodeErrors can show the failing node.
	 */
	public abstract void addNodeError(NodeError ne);

	/**
	 * 执行本节点的保存操作
	 * 
	 * @throws WorkflowException
	 */
	public void saveAction() throws WorkflowException;

	/**
	 * 将实例上上一步点节点切换为当前操作人所在的节点也ID
	 * 
	 * @param nodeId：冲突节点
	 * @param currentNodeId：当前操作人所在节点
	 */
	public void switchInstancePreNodeId(String nodeId, String currentNodeId);

	/**
	 * 将下一步点节点ID转换为当前操作人所在的节点ID
	 * 
	 * @param nodeId：冲突节点
	 * @param currentNodeId：当前操作人所在节点
	 */
	public void switchInstanceNextNodeId(String nodeId, String currentNodeId);

	/**
	 * 提供前向后向所有连接基础点功能
	 */
	public void forwardLink();

	public Collection<String> getNextForwardNodes();

	public Collection<String> getPreForwardNodes();

	public String getModuleNodeId();

	public void setModuleNodeId(String moduleNodeId);

	public void removeChildrenNode(WorkflowNode child);

}

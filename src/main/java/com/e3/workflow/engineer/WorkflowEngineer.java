package com.e3.workflow.engineer;

import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodePreview;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowInstance;
import com.e3.workflow.base.WorkflowModule;
import com.e3.workflow.base.WorkflowNode;

import java.util.Map;

/**
 * 工作流执行引擎
 *
 */
public abstract interface WorkflowEngineer {

	/**
	 * 根据配置的{@link com.e3.workflow.base.WorkflowModule}生成{@link com.e3.workflow.base.WorkflowInstance}
	 * @param module workflow module
	 */
	public abstract void parseModultToInstance(WorkflowModule module);

	/**
	 * 初始化当前工作流实例中的所有节点。
	 * <p>
	 * 将系统中配置的工作流模式转为工作流实例，工作流节点对模式和实例都是可见的，所以
	 * 可以通过判断节点属性，将工作流节点从模式化信息转为实例化信息
	 * @param param node param
	 * @throws Exception ex
	 */
	public abstract void generate(NodeParam<Map> param) throws Exception;

	/**
	 * 保存当前工作流的所有节点
	 * @param param node param
	 * @throws Exception ex
	 */
	public abstract void save(NodeParam param) throws Exception;
	/**
	 * 开始工作流
	 * @param param node param
	 * @throws Exception ex
	 */
	public abstract void start(NodeParam param) throws Exception;

	/**
	 * 按节点当前状态执行指定节点
	 * @param param param
	 * @throws Exception ex
	 */
	public abstract void execute(NodeParam param) throws Exception;

	/**
	 * 终止工作流，终止后的工作流将不能继续执行
	 * @throws Exception ex
	 */
	public abstract void stop() throws Exception;

	/**
	 * 重新启动工作流
	 * @throws Exception ex
	 */
	public abstract void restart() throws Exception;

	/**
	 * 暂停工作流，暂停后的工作流如果继续执行，当前任务节点将重新开始
	 * @throws Exception ex
	 */
	public abstract void pause() throws Exception;

	/**
	 * 完成工作流
	 * @throws Exception ex
	 */
	public abstract void finish() throws Exception;

	/**
	 * 工作流预览，返回流程节点的所有信息，目前返回流程节点的对象，描述，基本属性等，以判断当前节点是否可以执行
	 * @param param param
	 * @return node preview
	 * @throws Exception ex
	 */
	public abstract NodePreview preview(NodeParam param) throws Exception;

	/**
	 * 工作流节点检查，确认工作流节点信息是否存在错误
	 * @param param param
	 * @return node result
	 * @throws Exception ex
	 */
	public abstract NodeResult check(NodeParam param) throws Exception;

	/**
	 * 获取工作流引擎ID
	 * @return id
	 */
	public abstract String getID();

	/**
	 * 按节点状态执行节点动作，节点完成后继续执行后续节点，全部完成时结束工作流
	 * @param node workflow node
	 * @param nodeStatus int
	 * @param param node param
	 * @return node result
	 * @throws Exception ex
	 */
	@SuppressWarnings("rawtypes")
	public abstract NodeResult processNodeAction(WorkflowNode node, int nodeStatus,
			NodeParam param) throws Exception;

	/**
	 * 设置当前工作流引擎执行的实例
	 * @param instance Set a WorkflowInstance
	 */
	public abstract void setWorkflowInstance(WorkflowInstance instance);

	/**
	 * 获取当前工作流引擎执行的实例，如果未设置，将返回null
	 * @return WorkflowInstance
	 */
	public abstract WorkflowInstance getWorkflowInstance();
}

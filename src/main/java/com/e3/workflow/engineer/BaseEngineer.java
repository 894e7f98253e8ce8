/*
 * Builds a runnable workflow instance from a configured module and drives its nodes through
 * numbered states. parseModultToInstance copies the module's nodes into a new instance, then
 * updateNodeId walks the graph from the initiator and gives every reachable node a fresh UUID,
 * fixing links on both sides. execute reads a node's stored state and hands it to
 * processNodeAction, which calls the node action for that state and either follows the state the
 * action returns or, when a node reaches 5, starts its successors or finishes the whole flow.
 * Every method except parseModultToInstance and setWorkflowInstance assumes the instance field is
 * already set.
 */
package com.e3.workflow.engineer;

import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.WfInstanceNode;
import com.e3.utils.LogUtil;
import com.e3.workflow.WorkflowException;
import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowInstance;
import com.e3.workflow.base.WorkflowModule;
import com.e3.workflow.base.WorkflowNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseEngineer implements WorkflowEngineer {

	private static final Log log = LogFactory.getLog(BaseEngineer.class);

	protected WorkflowInstance instance;

	/**
	 * Ids already given by updateNodeId in the current pass; since each renamed node's id is a new
	 * UUID, a node reached along several paths or through a cycle is renamed only once.
	 */
	private Set<String> renamedNodeIds = new HashSet<String>();

	/**
	 * 
	 * 根据配置的{@link com.e3.workflow.base.WorkflowModule}生成{@link com.e3.workflow.base.WorkflowInstance}
	 * @param module WorkflowModule
	 */
	public void parseModultToInstance(WorkflowModule module) {
		instance = new WorkflowInstance();
		instance.setNodes(module.getNodes());
		instance.setEngineer(this);

		WorkflowNode initorNode = instance.getInitorNode();
		
		//更改nodeid
		log.debug("变更nodeId前的xml : "+instance.nodeXml());
		
		// Cleared before each pass so that ids left over from an earlier module do not stop nodes
		// from being renamed.
		renamedNodeIds.clear();
		updateNodeId(initorNode);
		
		log.debug("变nodeId后的xml : "+instance.nodeXml());
		
	}
	
	/**
	 * Renames node depth-first, then its successors; each step rewrites the map key and the
	 * matching id on every predecessor and successor, so the links stay consistent after the old
	 * id is gone.
	 */
	private void updateNodeId(WorkflowNode node){
		Collection<String> nodeIds = instance.getNodes().keySet();
		
		String oldNodeId = node.getNodeId();
		node.setNodeId(UUID.randomUUID().toString());
		renamedNodeIds.add(node.getNodeId());
		
		// The node map is keyed by id, so the entry must move to the new key or later getNode
		// calls with the new id would miss it.
		this.getWorkflowInstance().getNodes().remove(oldNodeId);
		this.getWorkflowInstance().getNodes().put(node.getNodeId(), node);

		
		log.debug("当前节点： "+node.getDes());
		//修改父节点链接
		if(node.getInstancePreNodeIds()!=null&&node.getInstancePreNodeIds().size()>0){
			// Each predecessor is told to swap the old id for the new one in its next-node list.
			for(String nodeId : node.getInstancePreNodeIds()){
				log.debug("PreNode Id : "+nodeId);
				WorkflowNode preNode = this.getWorkflowInstance().getNode(nodeId);
				preNode.switchInstanceNextNodeId(oldNodeId, node.getNodeId());
			}
		}
		
		if(node.getInstanceNextNodeIds()!=null&&node.getInstanceNextNodeIds().size()>0){
			// Loops over a copy of the next ids, so the walk does not depend on the node's own
			// list while its successors' links are being rewritten.
			List<String> nextNodeIds = new ArrayList<String>();
			nextNodeIds.addAll(node.getInstanceNextNodeIds());
			// Node objects are gathered before any recursion: renaming a child changes its id and
			// calls switchInstanceNextNodeId on this node, so looking the child up again by the
			// old id would fail.
			List<WorkflowNode> nextNodes = new ArrayList<WorkflowNode>();
			for(String nodeId : nextNodeIds){
				log.debug("nextNodeId："+nodeId);
				
				log.debug("nextNode :"+instance.getNodes().get(nodeId).getDes());
				
				WorkflowNode nextNode = this.getWorkflowInstance().getNode(nodeId);
				nextNode.switchInstancePreNodeId(oldNodeId, node.getNodeId());
				
				nextNodes.add(nextNode);
			}
			
			//递归变更nodeId
			for(WorkflowNode nextNode :nextNodes){
				// Skips successors that already carry a UUID from this pass, which ends the walk
				// on cycles and shared successors.
				if(!renamedNodeIds.contains(nextNode.getNodeId())){
					updateNodeId(nextNode);
				}
			}
			
		}
		
		return;
	}

	public void setWorkflowInstance(WorkflowInstance instance) {
		this.instance = instance;
	}

	public WorkflowInstance getWorkflowInstance() {
		return instance;
	}

	/**
	 * 工作流节点检查，确认工作流节点信息是否存在错误
	 */
	public NodeResult check(NodeParam param) throws Exception {
		return null;
	}

	/**
	 * 按节点当前状态执行参数中nodeId指定的节点
	 */
	public void execute(NodeParam param) throws Exception {

		String nodeId = param.getString("nodeId");
		WorkflowNode node = instance.getNode(nodeId);
		
		//从当前工作流实例中查找当前节点状态
		Set<WfInstanceNode> currentNodes = instance.getWfInstance().getCurrentNodes();
		// -1 stands for "not among the instance's current nodes"; any status actually stored there
		// is passed on unchanged.
		int nodeStatus = -1;
		for(WfInstanceNode wfNode : currentNodes){
			if(wfNode.getNodeId().equals(nodeId)){
				nodeStatus = wfNode.getNodeStatus();
				break;
			}
		}
		
		if(nodeStatus == -1){
			// The message uses the node description when the id resolves in the node map, and
			// otherwise the raw id.
			throw new WorkflowException("节点'"+(node != null ? node.getDes() : nodeId)+"'未找到合适的状态.");
		}else{
			processNodeAction(node, nodeStatus, param);
		}

	}

	
	/**
	 * 完成工作流，更新工作流实例状态
	 */
	public void finish() throws Exception {
		// Both the persisted record and the in-memory instance get 5; processNodeAction calls this
		// when a completed node has no successors.
		instance.getWfInstance().setFstatus(5);
		instance.setStatus(5);
		WorkflowProxy proxy= new WorkflowProxy();
		proxy.updateWfInstance(instance.getWfInstance());
	}

	/**
	 * 初始化当前工作流实例中的所有节点。
	 * <p>
	 * 将系统中配置的工作流模式转为工作流实例，工作流节点对模式和实例都是可见的，所以
	 * 可以通过判断节点属性，将工作流节点从模式化信息转为实例化信息
	 * 
	 * @param param
	 *            node param
	 */
	public abstract void generate(NodeParam<Map> param) throws Exception;

	public String getID() {
		return null;
	}

	/**
	 * 暂停工作流，暂停后的工作流如果继续执行，当前任务节点将重新开始
	 */
	public void pause() throws Exception {
		instance.getWfInstance().setFstatus(2);
		instance.setStatus(2);
		WorkflowProxy proxy= new WorkflowProxy();
		proxy.updateWfInstance(instance.getWfInstance());
	}

	/**
	 * 重新启动工作流
	 */
	public void restart() throws Exception {
		instance.getWfInstance().setFstatus(3);
		instance.setStatus(3);
		WorkflowProxy proxy= new WorkflowProxy();
		proxy.updateWfInstance(instance.getWfInstance());
	}

	/**
	 * 保存当前工作流的所有节点，失败时通知各节点
	 */
	public void save(NodeParam param) throws Exception {

		// If any saveAction throws, every node, including those already saved, gets
		// saveActionFailed; errors from those calls are only logged and the first exception is
		// rethrown.
		Collection<WorkflowNode> nodes = instance.getNodes().values();
		try{
			for (WorkflowNode node : nodes) {
				node.saveAction();
			}
		}catch(Exception e){
			for (WorkflowNode node : nodes) {
				try {
					node.saveActionFailed();
				} catch (Exception e1) {
					e1.printStackTrace(LogUtil.getErrorStream(log));
				} 
			}
			throw e;
		}
	}

	/**
	 * 开始工作流
	 */
	public void start(NodeParam param) throws Exception {
		
		instance.getWfInstance().setFstatus(1);

		WorkflowProxy proxy= new WorkflowProxy();
		proxy.updateWfInstance(instance.getWfInstance());
	}

	/**
	 * 终止工作流，终止后的工作流将不能继续执行
	 */
	public void stop() throws Exception {
		instance.getWfInstance().setFstatus(4);
		instance.setStatus(4);
		WorkflowProxy proxy= new WorkflowProxy();
		proxy.updateWfInstance(instance.getWfInstance());
	}

	@SuppressWarnings("unchecked")
	public NodeResult processNodeAction(WorkflowNode node, int nodeStatus, NodeParam param)
			throws Exception {

		NodeResult result = null;
		
		// States 1 to 4 map to the prepared, execute, listening and end actions; state 5 calls
		// nothing on the node and builds a successful result that keeps state 5.
		switch(nodeStatus){
		case 1 : {
			result = node.preparedAction(param);
			break;
		}
			
		case 2 : {
			result = node.executeAction(param);
			break;
		
		}
			
		case 3 : {
			result = node.listeningAction(param);
			break;
		}
			
		case 4 : {
			result = node.endAction(param);
			break;
		}
		
		case 5 : {
			result = new NodeResult<Object>();
			
			result.setExecStatus(true);
			result.setNodeStatus(nodeStatus);
			
			break;
		}
			
		default : break;
		}
		
		// A returned state equal to the input means the node stays where it is and the result is
		// returned as is; for example, status 3 returning 3 stops here.
		if (result.getExecStatus()) {
			if (result.getNodeStatus() != nodeStatus ) {
				// Instance status 4 is what stop() writes, so a node completing after a stop does
				// not start its successors or finish the flow.
				if(result.getNodeStatus() == 5
						&&instance.getStatus()!=4){//如果节点完成了且当前流程未被终止
					List<String> nextNodeIds = node.getInstanceNextNodeIds();
					if (nextNodeIds.size() > 0) {
						//执行下一个节点
						for (String nextNodeId : nextNodeIds) {
							WorkflowNode nextNode = instance.getNode(nextNodeId);
							// Each successor starts at state 1 with the same param; the value
							// returned here is still the current node's result, not the
							// successors'.
							processNodeAction(nextNode, 1, param);
						}
					}else{
						//没有后续节点，完成工作流
						this.finish();
					}
				}else{
					// Follows the new state on the same node with a null param, so a prepared
					// action returning 2 runs executeAction(null) at once, and so on until the
					// state stops changing or becomes 5.
					result = this.processNodeAction(node, result.getNodeStatus(), null);
				}
			}

			return result;
		} else {
			throw new WorkflowException("节点'"+node.getDes()+"'执行发生错误");
		}
	}

}

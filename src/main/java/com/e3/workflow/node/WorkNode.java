/*
 * Models one approval step of a workflow: it reads its settings from the definition XML, works out
 * who must approve and who is only notified, and then records and judges their answers.
 * parseModuleNode and generateInstanceForModule fill auditUserIds, notifyUserIds and the inherited
 * nodeErrors; previewAction and checkAction read those sets to report or block problems, and
 * saveAction writes one owner row per user. executeAction redirects delegated owners and starts
 * the deadline. listeningAction records each answer and decides whether the node is done or the
 * engine stops, and endAction closes it. toInstanceXml and parseInstanceNode carry the approval
 * settings through the instance XML.
 */
package com.e3.workflow.node;

import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrPositionProxy;
import com.e3.model.hr.HrProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfInstanceNode;
import com.e3.orm.e3.WfInstanceOwner;
import com.e3.orm.e3.WfInstanceOwnerAddition;
import com.e3.workflow.WorkflowException;
import com.e3.workflow.WorkflowNodeNoMemberException;
import com.e3.workflow.WorkflowUtils;
import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodePreview;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowNode;
import com.e3.workflow.node.sub.NodeError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class WorkNode extends BaseNode {

	private static final Log log = LogFactory.getLog(WorkNode.class);

	/**
	 * Values returned by getActionFunction; the first two are complete calls, while the third is a
	 * function name that gets a quoted argument appended.
	 */
	private static final String ACTION_VOUCHER_T6 = "showT6Voucher()";
	private static final String ACTION_VOUCHER_T3 = "showT3Voucher()";
	private static final String ACTION_VOUCHER_COMMON = "showActionPage";

	/**
	 * When set, generateInstanceForModule adds the creator's leader in the creator's unit as an
	 * approver.
	 */
	private boolean initorUpper;
	/**
	 * When set, approvers' leaders from the previous action node become approvers of this node.
	 */
	private boolean preNodeUpper;
	/**
	 * Only parsed, serialized and exposed through accessors in this class.
	 */
	private boolean initorDefine;
	private boolean workPassed;
	/**
	 * Unlike initorUpper, this puts the creator's leader into notifyUserIds, not into the
	 * approvers.
	 */
	private boolean notifyInitorUpper; //通知部分
	private boolean notifyPreNodeUpper;
	/**
	 * allSign and halfSign only supply a default signPer; oneSign makes a single answer decide the
	 * node in listeningAction.
	 */
	protected boolean allSign = false;
	protected boolean halfSign = false;
	protected boolean oneSign = false;
	/**
	 * Required pass percentage for nodes with two or more counted approvers, compared with the
	 * rounded share of approvals. If the module XML omits it, allSign means 100 and halfSign 50.
	 */
	private int signPer;
	/**
	 * Adds the creator as an approver. Only parseModuleNode reads it and toInstanceXml does not
	 * write it.
	 */
	protected boolean initor = false;

	public String getActionPage() {
		return actionPage;
	}

	public void setActionPage(String actionPage) {
		this.actionPage = actionPage;
	}

	/**
	 * Approver ids gathered by both parse steps and generateInstanceForModule; being a set, a user
	 * reached by several routes is stored once.
	 */
	private Set<String> auditUserIds = new HashSet<String>();
	/**
	 * Filled only by parseModuleNode and generateInstanceForModule; toInstanceXml does not write
	 * it, so a node rebuilt by parseInstanceNode has no notify users.
	 */
	private final Set<String> notifyUserIds = new HashSet<String>();
	/**
	 * Passed with the current date to WorkflowUtils.getWorkDay to get the owners' deadline in
	 * executeAction.
	 */
	private int answerDate;
	/**
	 * Either the keyword voucherT6 or voucherT3, or a page path; getActionFunction turns it into a
	 * client call.
	 */
	private String actionPage;

	public boolean getWorkPassed() {
		return workPassed;
	}

	public void setWorkPassed(boolean workPassed) {
		this.workPassed = workPassed;
	}

	public boolean getInitorUpper() {
		return initorUpper;
	}

	public void setInitorUpper(boolean initorUpper) {
		this.initorUpper = initorUpper;
	}

	public boolean getPreNodeUpper() {
		return preNodeUpper;
	}

	public void setPreNodeUpper(boolean preNodeUpper) {
		this.preNodeUpper = preNodeUpper;
	}

	public boolean getInitorDefine() {
		return initorDefine;
	}

	public void setInitorDefine(boolean initorDefine) {
		this.initorDefine = initorDefine;
	}

	public Set<String> getAuditUserIds() {
		return auditUserIds;
	}

	/**
	 * Replaces the set reference, so later additions go into the caller's set.
	 */
	public void setAuditUserIds(Set<String> auditUserIds) {
		this.auditUserIds = auditUserIds;
	}

	public int getAnswerDate() {
		return answerDate;
	}

	public void setAnswerDate(int answerDate) {
		this.answerDate = answerDate;
	}

	/**
	 * Activates the node. An owner with a delegate keeps its row, and its addition records the
	 * delegate while isAuthorize stays as saved. A copy row for the delegate gets an addition with
	 * isAuthorize true. listeningAction relies on this pair: it skips the original and counts the
	 * copy.
	 */
	public NodeResult executeAction(NodeParam param) throws Exception {
		NodeResult result = new NodeResult();
		result.setExecStatus(true);
		result.setNodeStatus(3);
		WorkflowProxy proxy = new WorkflowProxy();
		WfInstanceNode instanceNode = proxy.getWfInstanceNodeByNodeId(nodeId);
		List<WfInstanceOwner> owners = proxy.getWfInstanceOwnerByNodeId(nodeId);
		for (WfInstanceOwner owner : owners) {
			// An empty result means the owner has not delegated and the row is left as is.
			String authorUser = proxy.getWfAuthorizeUser(owner.getUserId());
			if (StringUtils.isEmpty(authorUser)) {
				continue;
			}
			// Expects the addition created by saveAction for this owner to exist.
			WfInstanceOwnerAddition ownerAddtion = proxy.getWfInstanceOwnerAddition(owner.getFid());
			ownerAddtion.setAuthorize(owner.getUserId());
			ownerAddtion.setAuthorizeUserId(authorUser);
			proxy.updateObject(ownerAddtion);

			// The copy inherits the original's answer state, so a delegate added after an answer
			// keeps that answer.
			WfInstanceOwner newOwner = new WfInstanceOwner();
			newOwner.setFid(UUID.randomUUID().toString());
			newOwner.setNodeId(this.nodeId);
			newOwner.setWfId(owner.getWfId());
			newOwner.setUserId(authorUser);
			newOwner.setRecieveDate(new Date());
			newOwner.setNodeStatus(owner.getNodeStatus());
			newOwner.setAnswerType(owner.getAnswerType());
			newOwner.setHasAnswered(owner.getHasAnswered());
			newOwner.setIsfinished(owner.getIsfinished());
			newOwner.setIsAgree(owner.getIsAgree());
			proxy.saveInstanceOwner(newOwner);

			WfInstanceOwnerAddition newOwnerAddition = new WfInstanceOwnerAddition();
			newOwnerAddition.setFid(UUID.randomUUID().toString());
			newOwnerAddition.setOwnerId(newOwner.getFid());
			newOwnerAddition.setIsAuthorize(true);
			newOwnerAddition.setAuthorize(owner.getUserId());
			newOwnerAddition.setAuthorizeUserId(authorUser);
			newOwnerAddition.setIsAttention(false);
			newOwnerAddition.setIsPassed(false);
			newOwnerAddition.setIsTransmit(false);
			newOwnerAddition.setIsRestart(false);
			proxy.saveWfInstanceOwnerAddition(newOwnerAddition);

		}

		// The node and the instance get the same status 3 that the result carries.
		instanceNode.setNodeStatus(3);
		proxy.updateWfInstanceNode(instanceNode);

		// Every owner of this node shares one deadline counted from now.
		Date intervalDate = WorkflowUtils.getWorkDay(new Date(), this.answerDate); // 计算截止日期
		proxy.runWfInstanceOwner(this.nodeId, intervalDate);

		WfInstance wfInstance = proxy.getWfInstanceById(instanceNode.getInstanceId());
		wfInstance.setFstatus(1);
		wfInstance.setNodeStatus(3);
		proxy.updateWfInstance(wfInstance);


		return result;
	}

	/**
	 * des,allSign--->oneSign,initorDefine--->preNodeUpper,auditUser,answerDate,notifyUser
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void parseModuleNode(Element element) throws WorkflowException {
		super.parseModuleNode(element);

		// A blank description falls back to a generic node label.
		if (StringUtils.isBlank(des)) {
			des = "节点";
		}
		// 审批类型
		Element auditTypeE = element.element("auditType");
		// Boolean.parseBoolean returns false for a missing attribute, so absent flags read as off;
		// auditType itself must exist.
		allSign = Boolean.parseBoolean(auditTypeE.attributeValue("allSign"));
		halfSign = Boolean.parseBoolean(auditTypeE.attributeValue("halfSign"));
		oneSign = Boolean.parseBoolean(auditTypeE.attributeValue("oneSign"));
		// An explicit signPer wins; otherwise allSign gives 100 and halfSign 50. With only oneSign
		// set, signPer keeps its prior value, 0 on a new node, so any share passes.
		String attrbuteValue = auditTypeE.attributeValue("signPer");
		if (StringUtils.isNotBlank(attrbuteValue))
			signPer = Integer.parseInt(attrbuteValue);
		else if (allSign)
			signPer = 100;
		else if (halfSign)
			signPer = 50;
		// 审批人员设定

		Element auditElement = element.element("auditUser");
		
		// The toString call means the initorUpper attribute must be present, while the other flags
		// may be missing.
		initorUpper = Boolean.parseBoolean(auditElement.attributeValue("initorUpper").toString());
		preNodeUpper = Boolean.parseBoolean(auditElement.attributeValue("preNodeUpper"));
		initorDefine = Boolean.parseBoolean(auditElement.attributeValue("initorDefine"));
		initor = Boolean.parseBoolean(auditElement.attributeValue("initor"));

		workPassed = Boolean.parseBoolean(element.attributeValue("workPassed"));
		// answerDate is required here; a missing or non-numeric attribute makes parseInt throw.
		answerDate = Integer.parseInt(element.attributeValue("answerDate"));

		// 处理直接导入／预设定人员
		Element usersElement = auditElement.element("users");
		// Blank userId texts are skipped, and the users and post elements must both exist.
		List<Element> usersElementList = usersElement.elements("userId");
		for (Element userElement : usersElementList) {
			String userId = userElement.getText();
			if (StringUtils.isNotBlank(userId)) {
				this.auditUserIds.add(userId);
			}
		}
		// 处理基于职务的人员预设定
		Element postsElement = auditElement.element("post");
		List<Element> postElementList = postsElement.elements("postId");
		// Posts are resolved to users once, at parse time; any lookup failure becomes a
		// WorkflowException.
		HrPositionProxy proxy = new HrPositionProxy();
		try {
			for (Element postElement : postElementList) {
				String postId = postElement.getText();
				List<HrUser> users = proxy.getUserByPosition(postId);
				for (HrUser user : users) {
					this.auditUserIds.add(user.getFid());
				}
			}
		} catch (Exception e) {
			throw new WorkflowException("根据职务添加人员时发生错误", e);
		}
		//动作函数
		Element actionPageE = element.element("actionpage");
		// The actionpage element is optional; without it actionPage keeps its prior value.
		if (actionPageE != null) {
			this.actionPage = actionPageE.attributeValue("url");
		}
		//通知部分
		Element notifyUserE = element.element("notifyUser");
		// notifyUser is optional, but when present its users and post children are required.
		if (notifyUserE != null) {
			this.notifyInitorUpper = Boolean.parseBoolean(notifyUserE.attributeValue("initorUpper"));
			this.notifyPreNodeUpper = Boolean.parseBoolean(notifyUserE.attributeValue("preNodeUpper"));
			
			Element notifyUsersE = notifyUserE.element("users");
			log.debug("notifyUsersE xml : "+notifyUsersE.asXML());
			List<Element> notifyUsersEList = notifyUsersE.elements("userId");
			log.debug(" notifyUsersEList size : "+notifyUsersEList.size());
			for(Element userElement:notifyUsersEList){
				String userId = userElement.getText();
				if(StringUtils.isNotBlank(userId)){
					this.notifyUserIds.add(userId);
				}
			}
			
			Element notifyPostE = notifyUserE.element("post");
			List<Element> notifyPostEList = notifyPostE.elements("postId");
			
			try {
				for(Element postElement:notifyPostEList){
					String postId = postElement.getText();
					List<HrUser> users = proxy.getUserByPosition(postId);
					for(HrUser user:users){
						this.notifyUserIds.add(user.getFid());
					}
				}
			} catch (Exception e) {
				throw new WorkflowException("根据职务添加人员时发生错误", e);
			}
		}

	}

	/**
	 * Records a type 1 error naming the user whose leader was not found. The user must be in
	 * HrCache, or getFname fails; any recorded error blocks checkAction.
	 */
	private void addNodeError(String userId) {
		NodeError error = new NodeError();
		error.setErrorType(1);
		error.setInfo("未发现" + HrCache.getInstance().getUser(userId).getFname() + "的直接领导");
		error.setNodeId(this.nodeId);
		this.nodeErrors.add(error);
	}

	/**
	 * Adds leader-based approvers and notify users on top of those parsed from the definition. A
	 * missing leader becomes a node error instead of an exception. Exceptions from the
	 * previous-node lookups are wrapped in WorkflowException.
	 */
	@Override
	public void generateInstanceForModule(NodeParam param) throws WorkflowException, WorkflowNodeNoMemberException {
		
		WorkflowProxy proxy = new WorkflowProxy();
		
		HrProxy hrProxy = new HrProxy();
		
		log.debug("createrUnitId : "+param.getString("createrUnitId"));
		
		// 处理发起人上级
		if (this.initorUpper) {
			String nodeUserId = null;
			// Uses the creator id and unit taken from the node parameters.
			HrUser nodeUser = HrCache.getInstance().getUserLeader(param.getString("createrId"),
					param.getString("createrUnitId"),false);
			if (nodeUser != null) {
				nodeUserId = nodeUser.getFid();
				this.auditUserIds.add(nodeUserId);
			} else {
				this.addNodeError(param.getString("createrId"));
			}
		}
		// 处理上一节点上级
		if (this.preNodeUpper) {
				// The loop variable shadows the nodeId field, which is why the error code below
				// uses this.nodeId explicitly.
				for (String nodeId : instancePreNodeIds) {
					WorkflowNode preNode = this.instance.getNode(nodeId);
					// A non-action predecessor is stepped past once by following only the first
					// entry of its own predecessors.
					if(preNode != null && !preNode.isActNode()){
						 String preNodeId = preNode.getPreForwardNodes().iterator().next();
						 preNode = this.instance.getNode(preNodeId);
					}
					if (preNode == null) {
						continue;
					} else {
						try {
							//判断上一个节点是否为发起人节点
							boolean preNodeIsInitNode = StringUtils.equals(preNode.getNodeId(),this.instance.getInitorNode().getNodeId());
							//上一节点是发起人节点时，应该将上一节点的审批人改为发起人的直接领导
							if(preNodeIsInitNode){
								//找寻发起人的直接领导
								HrUser initorLeader = HrCache.getInstance().getUserLeader(param.getString("createrId"),param.getString("createrUnitId"),false);
								if( initorLeader == null){
									addNodeError(param.getString("createrId"));
								}else{
									this.auditUserIds.add(initorLeader.getFid());
								}
							}else{
								// For each previous approver, each unit membership yields one
								// leader lookup. A user in units U1 and U2 adds up to two leaders,
								// or one error per unit with no leader.
								Set<String> preAuditUserIds = preNode.getAuditUserIds();
								// 根据审批人的id找到直接部门，并在该部门帐套下调用getUserLeader获取审批人的直接领导id，将id价格到审批人的列表auditUserIds集合中
								log.debug("preNoe : "+preNode.getDes());
								if (preAuditUserIds.size() > 0) {
									for (String userId : preAuditUserIds) {
										List<HrUnitUser> hrUnitUsers = hrProxy.getHrUnitUserByUserId(userId);
										for (HrUnitUser hrUnitUser : hrUnitUsers) {
											HrUser hrUser = HrCache.getInstance().getUserLeader(hrUnitUser.getUserId(),hrUnitUser.getUnitId(),false);
											if (hrUser == null) {
												this.addNodeError(hrUnitUser.getUserId());
											} else {
												this.auditUserIds.add(hrUser.getFid());
											}
										}
									}
								} else {
									// With no approvers on the previous node, no leaders can be
									// derived, so one generic error is recorded.
									NodeError error = new NodeError();
									error.setErrorType(1);
									error.setInfo("上一节点发生错误，无法确定错误人员的上级领导");
									error.setNodeId(this.nodeId);
									this.nodeErrors.add(error);
								}
							}
						} catch (Exception e) {
							throw new WorkflowException(e);
						}
					}
				}
		}
		
		//发起人节点，发起人
		if(this.initor){
			// createrId comes from the node parameters, like the leader lookups above.
			this.auditUserIds.add(param.getString("createrId"));
		}
		
		//处理发起人上级领导
		if(this.notifyInitorUpper){
			String nodeUserId = null;
			HrUser nodeUser = HrCache.getInstance().getUserLeader(param.getString("createrId"),
					param.getString("createrUnitId"),false);
			if (nodeUser != null) {
				nodeUserId = nodeUser.getFid();
				this.notifyUserIds.add(nodeUserId);
			} else {
				this.addNodeError(param.getString("createrId"));
			}
			
		}
		
		//处理上一节点上级领导
		if(this.notifyPreNodeUpper){
			// Same shadowing of nodeId as in the approver loop; errors use this.nodeId.
			for (String nodeId : instancePreNodeIds) {
				WorkflowNode preNode = this.instance.getNode(nodeId);
				if(preNode != null && !preNode.isActNode()){
					 String preNodeId = preNode.getPreForwardNodes().iterator().next();
					 preNode = this.instance.getNode(preNodeId);
				}
				if (preNode == null) {
					continue;
				} else {
					try {
						//判断上一个节点是否为发起人节点
						boolean preNodeIsInitNode = StringUtils.equals(preNode.getNodeId(),this.instance.getInitorNode().getNodeId());
						//上一节点是发起人节点时，通知发起人的直接领导
						if(preNodeIsInitNode){
							//找寻发起人的直接领导
							HrUser initorLeader = HrCache.getInstance().getUserLeader(param.getString("createrId"),param.getString("createrUnitId"),false);
							if( initorLeader == null){
								addNodeError(param.getString("createrId"));
							}else{
								this.notifyUserIds.add(initorLeader.getFid());
							}
						}else{
							Set<String> preAuditUserIds = preNode.getAuditUserIds();
							// 根据审批人的id找到直接部门，并在该部门帐套下调用getUserLeader获取审批人的直接领导id，将id添加到通知人的列表notifyUserIds集合中
							log.debug("preNoe : "+preNode.getDes());
							if (preAuditUserIds.size() > 0) {
								for (String userId : preAuditUserIds) {
									List<HrUnitUser> hrUnitUsers = hrProxy.getHrUnitUserByUserId(userId);
									for (HrUnitUser hrUnitUser : hrUnitUsers) {
										HrUser hrUser = HrCache.getInstance().getUserLeader(hrUnitUser.getUserId(),hrUnitUser.getUnitId(),false);
										if (hrUser == null) {
											this.addNodeError(hrUnitUser.getUserId());
										} else {
											this.notifyUserIds.add(hrUser.getFid());
										}
									}
								}
							} else {
								NodeError error = new NodeError();
								error.setErrorType(1);
								error.setInfo("上一节点发生错误，无法确定错误人员的上级领导");
								error.setNodeId(this.nodeId);
								this.nodeErrors.add(error);
							}
						}
					} catch (Exception e) {
						throw new WorkflowException(e);
					}
				}
			}
		}
		
	}

	public void parseInstanceNode(Element element) throws WorkflowException {
		super.parseInstanceNode(element);
		// In instance XML, answerDate and workPassed are child elements, while the definition XML
		// carries them as attributes.
		answerDate = Integer.parseInt(element.elementText("answerDate"));
		workPassed = Boolean.parseBoolean(element.elementText("workPassed"));
		// 审批类型
		Element auditTypeE = element.element("auditType");
		this.allSign = Boolean.parseBoolean(auditTypeE.attributeValue("allSign"));
		this.halfSign = Boolean.parseBoolean(auditTypeE.attributeValue("halfSign"));
		this.oneSign = Boolean.parseBoolean(auditTypeE.attributeValue("oneSign"));
		// signPer is required here; toInstanceXml always writes it as an integer.
		this.signPer = Integer.parseInt(auditTypeE.attributeValue("signPer"));
		// 审批人员设定
		Element auditUserElement = element.element("auditUser");
		this.initorDefine = Boolean.parseBoolean(auditUserElement.attributeValue("initorDefine"));
		this.initorUpper = Boolean.parseBoolean(auditUserElement.attributeValue("initorUpper"));
		this.preNodeUpper = Boolean.parseBoolean(auditUserElement.attributeValue("preNodeUpper"));

		// Ids are added to the existing set, which is not cleared first.
		Element usersElement = auditUserElement.element("users");
		List<Element> auditUserElements = usersElement.elements("userId");
		for (Element userElement : auditUserElements) {
			String userId = userElement.getText();
			if (StringUtils.isNotBlank(userId)) {
				auditUserIds.add(userId);
			}
		}

		// An empty url written by toInstanceXml comes back as an empty string, which
		// getActionFunction treats as no action.
		Element actionPageE = element.element("actionpage");
		if (actionPageE != null) {
			this.actionPage = actionPageE.attributeValue("url");
		}
	}

	/**
	 * Returning true keeps this node in its neighbours' pre and next lists. forwardLink replaces
	 * only nodes that return false.
	 */
	public boolean isActNode() {
		return true;
	}

	/**
	 * Unlike checkAction, this collects every problem instead of stopping at the first. Each
	 * approver id must resolve in HrCache, or getState fails.
	 */
	public NodePreview previewAction(NodeParam param) throws Exception {
		NodePreview nodePreview = new NodePreview();
		WorkflowProxy proxy = new WorkflowProxy();
		for (String userId : this.auditUserIds) {
			HrUser auditUser = HrCache.getInstance().getUser(userId);
			// A false state marks a user who has left; they are reported and not listed.
			if (!auditUser.getState()) {
				nodePreview.addErrorAuditUser(auditUser.getFname() + " 审批人员已离职,无法发送工作流");
				continue;
			}
			String authorUser = proxy.getWfAuthorizeUser(userId);
			if (StringUtils.isNotEmpty(authorUser)) {
				// A user who delegates to themselves, in any letter case, cannot be resolved to an
				// approver.
				if (StringUtils.equalsIgnoreCase(userId, authorUser)) {
					nodePreview.addErrorAuditUser("节点循环授权,无法确定审批人");
					continue;
				}
			}
			HrUser user = HrCache.getInstance().getUser(userId);
			nodePreview.addAuditUser(user);
		}
		nodePreview.setDes(this.des);
		nodePreview.setPreNodeIds(this.instancePreNodeIds);
		nodePreview.setNextNodeIds(this.instanceNextNodeIds);
		// The generic message appears only when there are no approvers and no errors. Otherwise
		// the recorded errors are listed, and the loop adds nothing when there are none.
		if (this.auditUserIds.size() == 0 && this.nodeErrors.size() == 0) {
			nodePreview.addErrorAuditUser("当前节点未发现有效审批人");
		} else {
			for (NodeError error : this.nodeErrors) {
				nodePreview.addErrorAuditUser(error.getInfo());
			}
		}
		return nodePreview;
	}

	/**
	 * Fails when there are no approvers or any node error. It then stops at the first departed
	 * approver, the only case with a message, or at the first self-delegation.
	 */
	public NodeResult<List<WorkflowNode>> checkAction(NodeParam param) throws Exception {
		NodeResult nodeResult = new NodeResult();
		if (this.auditUserIds.size() <= 0 || this.nodeErrors.size() != 0) {
			nodeResult.setExecStatus(false);
		} else {
			nodeResult.setExecStatus(true);

			WorkflowProxy proxy = new WorkflowProxy();
			// 1.判断审批人员是否全部在职
			// 2.审批人员是否发生循环授权
			for (String auditUserId : auditUserIds) {
				HrUser auditUser = HrCache.getInstance().getUser(auditUserId);
				if (!auditUser.getState()) {
					nodeResult.setMessage(auditUser.getFname() + " 审批人员已离职,无法发送工作流");
					nodeResult.setExecStatus(false);
					return nodeResult;
				}
				String authorUser = null;
				try {
					authorUser = proxy.getWfAuthorizeUser(auditUserId);
				} catch (Exception e) {
					throw new WorkflowException(e);
				}
				if (StringUtils.isNotEmpty(authorUser)) {
					if (StringUtils.equalsIgnoreCase(auditUserId, authorUser)) {
						nodeResult.setExecStatus(false);
						return nodeResult;
					}
				}
			}
		}
		return nodeResult;
	}

	public NodeResult listeningAction(NodeParam param) throws Exception {
		// Without an answer payload, this only re-marks the node and instance with status 3 and
		// reports success.
		if (!(param instanceof WorkNodeParam)) {
			try {
				WorkflowProxy proxy = new WorkflowProxy();
				WfInstanceNode instanceNode = proxy.getWfInstanceNodeByNodeId(this.nodeId);
				WfInstance wfInstance = proxy.getWfInstanceById(instanceNode.getInstanceId());
				wfInstance.setNodeStatus(3);
				instanceNode.setNodeStatus(3);
				proxy.updateWfInstanceNode(instanceNode);
				proxy.updateWfInstance(wfInstance);

				NodeResult result = new NodeResult();
				result.setExecStatus(true);
				result.setNodeStatus(3);
				return result;
			} catch (Exception e) {
				throw e;
			}
		} else {
			WorkNodeParam nodeParam = (WorkNodeParam) param;
			NodeResult result = new NodeResult();
			result.setNodeStatus(3);
			WorkflowProxy proxy = new WorkflowProxy();
			List<WfInstanceOwner> owners = proxy.getWfInstanceOwnerByNodeId(nodeParam.getNodeId());
			WfInstanceOwner answeredOwner = proxy.getWfInstanceOwnerById(nodeParam.getOwnerId());
			// The answering owner is marked finished with node status 1 and saved before counting,
			// so the counts below include this answer.
			answeredOwner.setAnswerBrief(nodeParam.getAnswerChief());
			answeredOwner.setAnswerContent(nodeParam.getAnswerContent());
			answeredOwner.setAnswerDate(new Date());
			answeredOwner.setHasAnswered(true);
			answeredOwner.setIsAgree(nodeParam.isAgree());
			answeredOwner.setIsfinished(true);
			answeredOwner.setNodeStatus(1);

			proxy.updateWfInstanceOwner(answeredOwner);

			int auditPassAnsweredCount = proxy.searchAnswerOwnerCount(this.nodeId, true);
			int auditNoPassAnsweredCount = proxy.searchAnswerOwnerCount(this.nodeId, false);

			// 获取流程审核人的总数量
			int auditOwnerCount = 0;
			// Counts owners that decide the vote. Take rows A delegated to B, B's copy, C and
			// notify user N: A has isAuthorize false with a delegate and is skipped. B has
			// isAuthorize true, C has no delegate, N is a notify row, so the count is 2.
			for (WfInstanceOwner owner : owners) {
				WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(owner.getFid());
				// 不是授权人
				if (!ownerAddition.getIsAuthorize() && ownerAddition.getAuthorizeUserId() != null) {
					continue;
				}
				// A null isNotify, as on delegate copies from executeAction, counts as an
				// approver.
				if(ownerAddition.getIsNotify() != null && ownerAddition.getIsNotify()){
					continue;
				}
				auditOwnerCount++;
			}

			// 达到半数通过,通过下面逻辑获得是否达到半数标记
			boolean arriveHalfSign = false;

			// With one counted owner, this answer alone decides, and signPer is not used.
			if (auditOwnerCount <= 1) { // 只有一个审批人,只要他同意即为1/2通过,拒绝的话工作流终止
				if (answeredOwner.getIsAgree()) {
					arriveHalfSign = true;
				}
			} else {
				// 此步骤在是在有两个或两个以上审批人时才执行,达到了signPer比例则结束此节点的代码如下
				double percent = ((double) auditPassAnsweredCount / (double) auditOwnerCount) * 100;
				int percentFinal = new BigDecimal(percent).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
				if (percentFinal >= signPer) { // 通过比例达到用户指定的signPer比例
					arriveHalfSign = true;
				}
			}

			// Under oneSign this runs on every answer, passing 0 as the second argument.
			if (this.oneSign) { // 如果一个人通过即生效
				proxy.deleteWfInstanceOwnerByNodeId(this.nodeId, 0);
			}

			// Without oneSign, the node ends only when the two answered counts sum to the counted
			// owners, even if signPer was reached earlier. With oneSign, the first answer ends it.
			if ((auditPassAnsweredCount + auditNoPassAnsweredCount) == auditOwnerCount
					|| oneSign) {
				// 都审批,或达到通过状态(半数通过,任意通过)，则执行下述代码
				if (this.oneSign) {
					// On failure the engine is stopped, but the node still reports status 4 below.
					if (!answeredOwner.getIsAgree()) {
						this.instance.getEngineer().stop();
					}
				} else {
					if (!arriveHalfSign) { // 终止工作流
						this.instance.getEngineer().stop();
					}
				}
				// 设定工作流节点状态
				result.setNodeStatus(4);
			}
			result.setExecStatus(true);
			return result;
		}
	}

	/**
	 * The node and instance get status 4, while the result reports 5.
	 */
	public NodeResult endAction(NodeParam param) throws Exception {
		NodeResult result = new NodeResult();
		result.setNodeStatus(5);
		WorkflowProxy proxy = new WorkflowProxy();
		WfInstanceNode instanceNode = proxy.getWfInstanceNodeByNodeId(nodeId);
		WfInstance wfInstance = proxy.getWfInstanceById(instanceNode.getInstanceId());
		instanceNode.setNodeStatus(4);
		wfInstance.setNodeStatus(4);
		proxy.updateWfInstanceNode(instanceNode);
		proxy.updateWfInstance(wfInstance);
		result.setExecStatus(true);
		return result;
	}

	/**
	 * parseInstanceNode reads this output back. Only des is wrapped in CDATA and the action page
	 * url is escaped; the other values are appended as they are.
	 */
	public String toInstanceXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("<node class=\"com.e3.workflow.node.WorkNode\">");
		sb.append("<nodeId>").append(this.nodeId).append("</nodeId>");
		sb.append("<workPassed>").append(workPassed).append("</workPassed>");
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

		sb.append("<answerDate>").append(this.answerDate).append("</answerDate>");
		sb.append("<des><![CDATA[").append(StringUtils.trimToEmpty(des)).append("]]></des>");

		// initor and the notify settings are not written, so parseInstanceNode cannot restore
		// them.
		sb.append("<auditUser initorDefine=\"").append(this.initorDefine).append("\" initorUpper=\"")
				.append(this.initorUpper).append("\" preNodeUpper=\"").append(this.preNodeUpper).append("\">");
		sb.append("<users>");
		for (String auditUser : this.auditUserIds) {
			sb.append("<userId>").append(auditUser).append("</userId>");
		}
		sb.append("</users>");
		sb.append("</auditUser>");

		sb.append("<auditType allSign=\"").append(this.allSign).append("\" halfSign=\"").append(this.halfSign)
				.append("\" oneSign=\"").append(this.oneSign).append("\" signPer=\"").append(this.signPer)
				.append("\"/>");

		// A blank actionPage is written as url="", which keeps the attribute present for
		// parseInstanceNode.
		sb.append("<actionpage url=\"").append(StringUtils.isBlank(this.actionPage) ? "" : StringEscapeUtils.escapeXml(this.actionPage))
				.append("\"/>");
		sb.append("</node>");
		return sb.toString();
	}

	/**
	 * Builds unanswered owner rows, status -1 and answer type 1, for approvers and then notify
	 * users. Each has an addition row linked by ownerId, and the instance node is saved with
	 * status 0. Owners are saved, then additions, then the node; any failure is wrapped with the
	 * node description.
	 */
	public void saveAction() throws WorkflowException {
		List<WfInstanceOwner> instanceOwners = new ArrayList<WfInstanceOwner>();
		List<WfInstanceOwnerAddition> instanceOwnerAdditions = new ArrayList<WfInstanceOwnerAddition>();
		for (String userId : this.auditUserIds) {
			WfInstanceOwner instanceOwner = new WfInstanceOwner();
			instanceOwner.setFid(UUID.randomUUID().toString());
			instanceOwner.setWfId(this.instance.getWfInstance().getFid());
			instanceOwner.setUserId(userId);
			instanceOwner.setNodeId(this.nodeId);
			instanceOwner.setIsfinished(false);
			instanceOwner.setNodeStatus(-1);
			instanceOwner.setHasAnswered(false);
			instanceOwner.setAnswerType(1);
			instanceOwners.add(instanceOwner);

			WfInstanceOwnerAddition addition = new WfInstanceOwnerAddition();
			addition.setFid(UUID.randomUUID().toString());
			addition.setOwnerId(instanceOwner.getFid());
			addition.setIsAuthorize(false);
			addition.setIsAttention(false);
			addition.setIsPassed(false);
			addition.setIsTransmit(false);
			addition.setIsRestart(false);
			addition.setIsNotify(false);
			instanceOwnerAdditions.add(addition);
		}
		//通知部分
		log.debug("notifyUserIds size : "+this.notifyUserIds.size());
		for(String userId:this.notifyUserIds){
			//不能与审批人重复
			if(this.auditUserIds.contains(userId)){
				continue;
			}
			WfInstanceOwner instanceOwner = new WfInstanceOwner();
			instanceOwner.setFid(UUID.randomUUID().toString());
			instanceOwner.setWfId(this.instance.getWfInstance().getFid());
			instanceOwner.setUserId(userId);
			instanceOwner.setNodeId(this.nodeId);
			instanceOwner.setIsfinished(false);
			instanceOwner.setNodeStatus(-1);
			instanceOwner.setHasAnswered(false);
			instanceOwner.setAnswerType(1);
			instanceOwners.add(instanceOwner);

			WfInstanceOwnerAddition addition = new WfInstanceOwnerAddition();
			addition.setFid(UUID.randomUUID().toString());
			addition.setOwnerId(instanceOwner.getFid());
			addition.setIsAuthorize(false);
			addition.setIsAttention(false);
			addition.setIsPassed(false);
			addition.setIsTransmit(false);
			addition.setIsRestart(false);
			// listeningAction leaves rows with this flag out of the approver count.
			addition.setIsNotify(true);//设定此表示,通知部分
			instanceOwnerAdditions.add(addition);
		}
		
		WfInstanceNode instanceNode = new WfInstanceNode();
		instanceNode.setFid(UUID.randomUUID().toString());
		instanceNode.setInstanceId(this.instance.getWfInstance().getFid());
		instanceNode.setNodeId(this.nodeId);
		instanceNode.setNodeStatus(0);

		WorkflowProxy proxy = new WorkflowProxy();
		try {
			proxy.saveInstanceOwners(instanceOwners);
			proxy.batchSaveObj(instanceOwnerAdditions);
			proxy.saveWfInstanceNode(instanceNode);
		} catch (Exception e) {
			throw new WorkflowException("节点" + this.des + "保存错误", e);
		}
	}

	/**
	 * Replaces non-action neighbours with their own next or previous nodes, one level deep. Given
	 * next [G], where G is not an action node and leads to [X, Y], the list becomes [X, Y]. X and
	 * Y are not checked again, because the loop runs over a snapshot.
	 */
	public void forwardLink() {
		List<String> nextNodeIds = new ArrayList<String>();
		// Iterating the copy lets the loop remove and add entries on the live collection.
		nextNodeIds.addAll(this.instanceNextNodeIds);
		for (String nextNodeId : nextNodeIds) {
			WorkflowNode nextNode = this.instance.getNode(nextNodeId);
			if (nextNode == null) {
				continue;
			} else if (!nextNode.isActNode()) {
				Collection<String> nodeIds = nextNode.getNextForwardNodes();
				this.instanceNextNodeIds.remove(nextNodeId);
				this.instanceNextNodeIds.addAll(nodeIds);
			} else {
				continue;
			}
		}
		List<String> preNodeIds = new ArrayList<String>();
		preNodeIds.addAll(this.instancePreNodeIds);
		for (String preNodeId : preNodeIds) {
			WorkflowNode preNode = this.instance.getNode(preNodeId);
			if (preNode == null) {
				continue;
			} else if (!preNode.isActNode()) {
				Collection<String> nodeIds = preNode.getPreForwardNodes();
				this.instancePreNodeIds.remove(preNodeId);
				this.instancePreNodeIds.addAll(nodeIds);
			} else {
				continue;
			}
		}
	}

	/**
	 * Callers in this class ask for forward nodes only when isActNode is false, which never holds
	 * here.
	 */
	public Collection<String> getNextForwardNodes() {
		return null;
	}

	public Collection<String> getPreForwardNodes() {
		return null;
	}

	/**
	 * "voucherT6" and "voucherT3", in any case, map to fixed calls. Any other non-blank value
	 * becomes showActionPage('value'), the page path as a quoted string. Returns null when blank.
	 */
	public String getActionFunction() {
		if (StringUtils.equalsIgnoreCase("voucherT6", this.actionPage)) {
			return ACTION_VOUCHER_T6;
		} else if (StringUtils.equalsIgnoreCase("voucherT3", this.actionPage)) {
			return ACTION_VOUCHER_T3;
		} else if (StringUtils.isNotBlank(this.actionPage)) {
			// escapeJavaScript keeps quotes in the path from ending the literal; a'b becomes
			// showActionPage('a\'b').
			return ACTION_VOUCHER_COMMON + "('" + StringEscapeUtils.escapeJavaScript(this.actionPage) + "')";
		} else {
			return null;
		}
	}

}

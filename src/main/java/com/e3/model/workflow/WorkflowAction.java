/*
 * Serves the workflow module's pages and AJAX calls through Struts dispatch. It creates, saves,
 * sends, answers, forwards, delivers and returns workflow instances, lists a user's tasks,
 * notifications, drafts and vouchers, and manages reports built from form fields. Page handlers
 * set request attributes and return a named forward, starting from "error". List handlers work out
 * paging from page and rowCount, query WorkflowProxy, turn rows into Beans with the private
 * create*Data helpers, write JSON through JsonResult and ResponseUtil, and return null. Engine
 * actions build a WorkflowEngineer, from the module XML in generEngineer or from the instance's
 * stored XML, attach the WfInstance, then run check, start or processNodeAction. Each handler
 * creates its own proxies, so the class holds only constants and the log.
 */
package com.e3.model.workflow;

import com.e3.Constants;
import com.e3.console.pubsub.ServerUtils;
import com.e3.dynaform.DynaForm;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.model.relatefile.RelateFileProxy;
import com.e3.model.t.T6FlowProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.FileBase;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.ReportAuthor;
import com.e3.orm.e3.ReportBase;
import com.e3.orm.e3.ReportField;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfAnswerNotify;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfInstanceAddition;
import com.e3.orm.e3.WfInstanceNode;
import com.e3.orm.e3.WfInstanceOwner;
import com.e3.orm.e3.WfInstanceOwnerAddition;
import com.e3.orm.e3.WfInstanceOwnerFeedback;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.SearchDocInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;
import com.e3.workflow.WorkflowUtils;
import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodePreview;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowInstance;
import com.e3.workflow.base.WorkflowModule;
import com.e3.workflow.base.WorkflowNode;
import com.e3.workflow.engineer.WorkflowEngineer;
import com.e3.workflow.engineer.WorkflowFactory;
import com.e3.workflow.node.WorkNode;
import com.e3.workflow.node.WorkNodeParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * 工作流模块相关的Action
 *
 *@description:将工作流相关的Action下发至该类
 */
public class WorkflowAction extends DispatchAction {

    /**
     * 日志类
     */
    private static final Log log = LogFactory.getLog(WorkflowAction.class);

    /**
     * Values of the optionType request parameter. saveOrUpdateWorkflow uses them only to choose
     * the text written to the operation log. "1" (OPTIONTYPE_SAVE) is never compared directly; it
     * falls through to the default save message.
     */
    private static final String OPTIONTYPE_AUTOSAVE = "0";
    private static final String OPTIONTYPE_SAVE = "1";
    private static final String OPTIONTYPE_UPDATE = "2";

    /**
     * 默认给流程内容表单添加的标签（创建时间）
     */
    private static final String DEFAULT_FIELD = "创建时间";



	/**
	 * 根据请求参数生成流程实例
	 * @param request
	 * @return
	 */
	private WfInstance generWfInstanceFromRequest(HttpServletRequest request){
		// Builds an unsaved WfInstance from request parameters. Its fid is the client-supplied
		// wfId, so a later save or remove addresses the same row. createDate is the server's
		// current time, and status 0 is a value that createSearchWorkflowResult leaves without a
		// label. Used for drafts and for sends when no stored row exists yet.
		String wfId = request.getParameter("wfId");
		String wfModuleId = request.getParameter("wfModuleId");
		String userId = RequestUtil.getUserId(request);
		String fname = request.getParameter("fname");
		String content = request.getParameter("content");

		WfInstance wfInstance = new WfInstance();
		wfInstance.setFid(wfId);
		wfInstance.setContent(content);
		wfInstance.setCreateDate(new Date());
		wfInstance.setCreaterId(userId);
		wfInstance.setFname(fname);
		wfInstance.setFstatus(0);
		wfInstance.setModuleId(wfModuleId);
		wfInstance.setFormId(request.getParameter("formId"));
		return wfInstance;
	}

	/**
	 * 保存流程（保存wfInstance、wfInstanceAddition、重启流程是否被结束、相关文件信息）
	 * @param request
	 * @param wfInstance
	 * @param engineer
	 * @throws Exception
	 */
    private void saveWorkflow(HttpServletRequest request,WfInstance wfInstance,WorkflowEngineer engineer) throws Exception{

        //主键ID
        String wfId = request.getParameter("wfId");
        //应用单位ID，用来设置流程附加表中的createrUnitId
        String unitId = request.getParameter("unitId");
        //其它相关信息，添加到Wf_Instance_Addition表的otherContent,在检索流程时需要检索的内容
        String otherContent = request.getParameter("otherContent");
        //与流程相关的文件等Id
        String relateIds = request.getParameter("relateIds");
        //与流程相关的文件等名字
        String relateNames = request.getParameter("relateNames");
        //需要重启的流程ID
        String needRestartWfId = request.getParameter("needRestartWfId");
        //紧急程度
        int importanceDegree = Integer.parseInt(request.getParameter("importanceDegree"));
        //是否有附件
        boolean hasAccesory = Boolean.parseBoolean(request.getParameter("hasAccessory"));

        // Order of work: importanceDegree is parsed first, so a missing or non-numeric value
        // throws NumberFormatException before anything is written. Then a restarted original is
        // stopped, the addition row is prepared, and inside the try the instance, the addition and
        // the related-file links are persisted. Only steps inside the try trigger the removal of
        // wfId on failure.
        WorkflowProxy proxy = new WorkflowProxy();
        RelateFileProxy relateFileProxy = new RelateFileProxy();

        //若该流程是流程重启创建的，则将原流程置为停止状态
        if(StringUtils.isNotBlank(needRestartWfId)){
            // The original flow is set to status 4 and updated outside the try. A later failure
            // therefore removes the new instance while the original stays stopped.
            WfInstance needRestartWfInstance = proxy.getWfInstanceById(needRestartWfId);
            //将原流程置为停止状态
            needRestartWfInstance.setFstatus(4);
            //更新流程
            proxy.updateObject(needRestartWfInstance);
        }


        //保存流程附加属性
        WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
        // An addition row that already exists for wfId is reused, so saveOrUpdate updates it
        // instead of inserting a second row. Only a new row gets a random UUID as its fid.
        if(wfInstanceAddition == null){
            wfInstanceAddition = new WfInstanceAddition();
            wfInstanceAddition.setFid(UUID.randomUUID().toString());
        }

        //保存流程附加信息
        wfInstanceAddition.setWfId(wfId);
        //设置是否有附件
        wfInstanceAddition.setHasAccesory(hasAccesory);
        //设置是否有相关文档
        if(StringUtils.isNotBlank(relateIds)){//若相关文件的文件ID不为空，则有相关文档
            // hasFile depends only on relateIds being non-blank; relateNames plays no part in the
            // flag.
            wfInstanceAddition.setHasFile(true);
        }else{
            wfInstanceAddition.setHasFile(false);
        }
        //其它信息
        wfInstanceAddition.setOtherContent(otherContent);

        //创建时所属的单位ID
        wfInstanceAddition.setCreaterUnitId(unitId);
        //紧急程度
        wfInstanceAddition.setImportance(importanceDegree);

        try {
            // sendWorkflow passes an engineer, so the instance is persisted through engineer.save.
            // saveOrUpdateWorkflow passes null, so the bare instance is saved directly through the
            // proxy.
            if(engineer != null){
                engineer.save(null);
            }else{
                proxy.saveWfInstance(wfInstance);
            }
            //保存或更新wf_instance_addition表
            proxy.saveOrUpdate(wfInstanceAddition);

            proxy.getWfInstanceOwnerByWfId(wfId);

            //添加所有的相关文件
            relateFileProxy.deleteRelateFileBaseByRelateId(wfId);
            // Every existing related-file row whose relate id is wfId is deleted just before this
            // list is built. Each save therefore replaces the whole set of links instead of adding
            // to it.
            List<FileBase> relateList = new ArrayList<FileBase>();

            // StringUtils.split returns null for null input and drops empty tokens, so "a_1,,b_2"
            // gives two entries. Names are matched to ids by position, so relateNames must list
            // the same number of entries in the same order.
            String[] relateIdArray = StringUtils.split(relateIds, ",");
            String[] relateNameArray = StringUtils.split(relateNames, ",");

            if(!(relateIdArray==null)&&relateIdArray.length>0){
                for(int i=0;i<relateIdArray.length;i++){
                    // Each id token must read "<id>_<type>". For example, "doc9_2" gives fileId
                    // "doc9" and fileType 2. A token without "_" throws
                    // ArrayIndexOutOfBoundsException, and a non-numeric type throws
                    // NumberFormatException. Either one reaches the catch below, which removes the
                    // instance.
                    String relateId = StringUtils.split(relateIdArray[i], "_")[0];
                    String relateType = StringUtils.split(relateIdArray[i], "_")[1];
                    String relateName = relateNameArray[i];

                    FileBase relateFile=new FileBase();
                    relateFile.setFid(UUID.randomUUID().toString());
                    relateFile.setFileName(relateName);
                    relateFile.setRefid(wfId);
                    relateFile.setFileType(Integer.parseInt(relateType));
                    //如果是重启流程，相关文件指向需要重启的原流程
                    if(StringUtils.isNotBlank(needRestartWfId)){
                        relateFile.setFileId(needRestartWfId);
                    }else{
                        relateFile.setFileId(relateId);
                    }
                    relateList.add(relateFile);
                }
            }
            // Runs even when no related ids were given, with an empty list.
            proxy.batchSaveObj(relateList);
        }catch(Exception e){
            // On any failure the instance row for wfId is removed and the original exception is
            // rethrown. An error during the removal is only logged, so it cannot replace the first
            // error.
            try {
                //删除流程
                proxy.removeWfInstance(wfId);
            } catch (Exception e1) {
                e1.printStackTrace(LogUtil.getErrorStream(log));
            }
            throw e;
        }
    }

    /**
     * 检测流程中的“起草人定义”节点，记录其节点ID与所在层级
     * @param returnNodeIds
     * @param nodeLocation
     * @param nodeIds
     * @param nodeMap
     */
    private void workflowNodeUserCheckHandler(StringBuffer returnNodeIds,int nodeLocation,List<String> nodeIds,Map<String,WorkflowNode> nodeMap) {
        // Depth-first walk over the module's next-node links. nodeLocation is a by-value int, so
        // each recursion level sees its own depth, starting at 1 for the first list. When a node
        // is marked initor-define, "nodeId:depth" is appended and the scan of the current list
        // stops; hits at other levels are appended with no separator. Example: start [A], A not
        // marked, A's next list [B], B marked, gives "B:2".
        nodeLocation++;

        for (String nodeId : nodeIds) {
            WorkNode workNode = (WorkNode)nodeMap.get(nodeId);

            // Ids with no entry in nodeMap, or whose node is absent, are skipped, and nothing past
            // them is visited.
            if(workNode==null) continue;

            //判断是否为起草节点
            if(workNode.getInitorDefine()){
                returnNodeIds.append(workNode.getNodeId()).append(":").append(nodeLocation);
                break;
            }
            //如果不是 同时后面存在节点 则 继续
            List<String> nextNodeIds = workNode.getModuleNextNodeIds();
            if(nextNodeIds==null||nextNodeIds.size()<=0)
                continue;

            workflowNodeUserCheckHandler(returnNodeIds,nodeLocation,nextNodeIds,nodeMap);
        }

    }


    /**
     * For each notification, loads the owner record it refers to, that owner's instance and the
     * answering user's name. It fills one bean with seven string properties and returns the
     * entities in input order. receiveDate is stored as a formatted string, and the duplicate
     * removal in showAnswerNotify later compares those strings. The catch rethrows unchanged, so
     * the calling handler decides the response.
     */
    private List<DynaBean> createAnswerNotifyData(List<WfAnswerNotify> wfAnswerNotifyList,BeanWrapper wfAnswerNotifyWrapper) throws Exception{
        WorkflowProxy proxy = new WorkflowProxy();
        List<DynaBean> answerNotifyList = new ArrayList<DynaBean>();
        try{
            for(WfAnswerNotify wfAnswerNotify:wfAnswerNotifyList){
                //流程任务人员
                WfInstanceOwner instanceOwner = proxy.getWfInstanceOwnerById(wfAnswerNotify.getOwnerId());
                //流程信息
                WfInstance wfInstance = proxy.getWfInstanceById(instanceOwner.getWfId());
                //回复人员
                String answerUser = HrCache.getInstance().getUser(instanceOwner.getUserId()).getFname();
                //填充通知信息
                Bean answerNotify = wfAnswerNotifyWrapper.getBean("answerNotify");
                answerNotify.setString("fid", wfAnswerNotify.getFid());
                answerNotify.setString("wfId", wfInstance.getFid());
                answerNotify.setString("wfName", wfInstance.getFname());
                answerNotify.setString("answerUser", answerUser);
                answerNotify.setString("answerBrief", instanceOwner.getAnswerBrief());
                answerNotify.setString("answerContent", instanceOwner.getAnswerContent());
                answerNotify.setString("receiveDate", CommonUtils.format(wfAnswerNotify.getReceiveDate(), Constants.simpleDateFormate[1]));

                answerNotifyList.add(answerNotify.getEntity());
            }
        }catch(Exception e){
            throw e;
        }
        return answerNotifyList;
    }

    /**
     * 填充用户待执行的流程信息
     * @param ownerList
     * @param startRow
     * @param sort
     * @return
     * @throws Exception
     */
    private List<DynaBean> createTaskWorkflowData(List<WfInstanceOwner> ownerList,int startRow,Sort sort)throws Exception{
        // One row per owner. ownerId carries the owner's own fid, which is the id
        // toWorkflowManager expects. Dates are turned into strings here with the same format entry
        // used across this class. Accessory and file flags come from the instance's addition row.
        List<DynaBean> taskWorkflowList = new ArrayList<DynaBean>();
        WorkflowProxy proxy = new WorkflowProxy();
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"wfId","ownerId","fname","createUserName",
                "createDate","answerLimitDate","hasAccessory","hasFile","recieveDate"});
        try{
            for(WfInstanceOwner owner:ownerList){
                String wfId = owner.getWfId();
                WfInstance wfInstance = proxy.getWfInstanceById(wfId);
                WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
                String userName = HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname();
                String createDate = CommonUtils.format(wfInstance.getCreateDate(), Constants.simpleDateFormate[1]);
                String recieveDate = CommonUtils.format(owner.getRecieveDate(), Constants.simpleDateFormate[1]);
                String answerLimitDate = CommonUtils.format(owner.getLimitDate(), Constants.simpleDateFormate[1]);

                //填充流程信息
                Bean workflowBean = workflowBeanWrapper.getBean("workflow");
                workflowBean.setString("wfId", wfInstance.getFid());
                workflowBean.setString("ownerId", owner.getFid());
                workflowBean.setString("fname", wfInstance.getFname());
                workflowBean.setString("createUserName", userName);
                workflowBean.setString("createDate", createDate);
                workflowBean.setString("answerLimitDate", answerLimitDate);
                workflowBean.setString("hasAccessory", String.valueOf(wfInstanceAddition.getHasAccesory()));
                workflowBean.setString("hasFile", String.valueOf(wfInstanceAddition.getHasFile()));
                workflowBean.setString("recieveDate", recieveDate);

                taskWorkflowList.add(workflowBean.getEntity());
            }
            //排序
            taskWorkflowList = Sort.sort(taskWorkflowList, sort.getSortName(), sort.getSortType(), startRow, Integer.MAX_VALUE);
        }catch(Exception e){
            throw e;
        }
        return taskWorkflowList;
    }

    /**
     * 若有凭证接口动作，凭证模块提供生成凭证的节点在审批进行中显示一个做凭证的链接
     * @param wfInstanceList
     * @param request
     * @param userId
     * @return
     * @throws Exception
     */
    private List<Bean> createCertificate(List<WfInstance> wfInstanceList,HttpServletRequest request,String userId) throws Exception{
        // One bean per instance. actionFunction holds a "make voucher" link only when the current
        // user is an auditor of a non-initor action node whose actionPage is "voucherT6".
        // Otherwise it is empty or never set.
        List<Bean> taskWorkflowList = new ArrayList<Bean>();
        WorkflowProxy proxy = new WorkflowProxy();
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"wfId","fname","createDate","vname","vvalue","actionFunction"});
        try{
            for(WfInstance wfInstance:wfInstanceList){
                //填充流程信息
                Bean workflowBean = workflowBeanWrapper.getBean("workflow");
                //流程模板信息
                WorkflowInstance instance = new WorkflowInstance();
                // Parses the XML stored on the instance, so node settings and auditor sets are
                // those recorded with that instance, not the module's current definition.
                instance.parseXml(wfInstance.getWfxml());
                instance.setWfInstance(wfInstance);

                //流程节点信息
                Map<String, WorkflowNode> nodeMap = instance.getNodes();
                Collection<WorkflowNode> nodeCollection = nodeMap.values();
                //流程起草节点信息
                WorkflowNode initNd = instance.getInitorNode();

                workflowBean.setString("wfId", wfInstance.getFid());
                workflowBean.setString("fname", wfInstance.getFname());
                workflowBean.setString("createDate", CommonUtils.format(wfInstance.getCreateDate(), Constants.simpleDateFormate[1]));
                //获取表单信息
                String vname = CommonUtils.parseHtml(wfInstance.getContent(), "textarea" ,"凭证摘要");
                if(vname==null||vname.equals("null")){
                	vname = "";
                }
                // Only the summary is trimmed; the amount is kept exactly as parsed.
                vname = vname.trim();
                workflowBean.setString("vname", vname); //凭证摘要

                String vvalue = CommonUtils.parseHtml(wfInstance.getContent(), "input" ,"凭证金额");
                if(vvalue==null||vvalue.equals("null")){
                	vvalue = "";
                }
                workflowBean.setString("vvalue", vvalue); //凭证金额


                // Walks the node map's values in the map's own order. A node that matches but does
                // not list the user resets actionFunction to "". A later matching node with the
                // user sets the link and breaks, so the last assignment decides the value.
                for (WorkflowNode workflowNode : nodeCollection) {
                    //跳过起草节点和非动作节点
                    if(workflowNode.equals(initNd)||!(workflowNode.isActNode())){
                        continue;
                    }
                    WorkNode node = (WorkNode)workflowNode;
                    // Only nodes whose actionPage equals "voucherT6" are considered; null, empty
                    // or other pages are skipped.
                    if(node.getActionPage()==null||node.getActionPage()==""||!(node.getActionPage().equals("voucherT6"))){
                    	continue;
                    }
                    //该节点执行人员的集合
                    Set<String> auditIds = node.getAuditUserIds();
                    if(auditIds.contains(userId)){
                    	// 金额转为脚本字符串，再以实体写入不加引号的属性，列表的双引号字面量中不出现引号、反斜杠和空格
                    	StringBuilder amount = new StringBuilder();
                    	for (char c : StringEscapeUtils.escapeJavaScript(vvalue).toCharArray()) {
                    		// Runs the amount through JavaScript escaping, then turns every
                    		// character other than a letter, digit, '.', ',' or '-' into a decimal
                    		// HTML entity. Example: "12'3" escapes to "12\'3", which becomes
                    		// "12&#92;&#39;3", and "1 200" becomes "1&#32;200".
                    		// Character.isLetterOrDigit also accepts non-Latin letters, so those
                    		// pass unchanged.
                    		amount.append(Character.isLetterOrDigit(c) || c == '.' || c == ',' || c == '-' ? String.valueOf(c) : "&#" + (int) c + ";");
                    	}
                    	// The link calls makeCertificate with the instance id, the encoded amount
                    	// and the anchor element.
                    	String actionFunction = "<a href='#' onclick=makeCertificate('" +wfInstance.getFid()+"','"+amount+"',this)><span>生成凭证</span></a>";
                    	workflowBean.setString("actionFunction", actionFunction);
                    	break;
                    }else{
                    	workflowBean.setString("actionFunction", "");
                    }
                }
                taskWorkflowList.add(workflowBean);
            }
        }catch(Exception e){
            throw e;
        }
        return taskWorkflowList;
    }

    /**
     * 填充用户已经做过凭证的流程信息
     * @param wfInstanceList
     * @return
     * @throws Exception
     */
    private List<Bean> createEndWorkflowData(List<WfInstance> wfInstanceList) throws Exception{
        // Same fields as createCertificate, but with the voucher code in place of the action link.
        // The summary is not trimmed here.
        List<Bean> taskWorkflowList = new ArrayList<Bean>();
        WorkflowProxy proxy = new WorkflowProxy();
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"wfId","fname","createDate","vname","vvalue","voucode"});
        try{
            for(WfInstance wfInstance:wfInstanceList){
                //填充流程信息
                Bean workflowBean = workflowBeanWrapper.getBean("workflow");

                workflowBean.setString("wfId", wfInstance.getFid());
                workflowBean.setString("fname", wfInstance.getFname());
                workflowBean.setString("createDate", CommonUtils.format(wfInstance.getCreateDate(), Constants.simpleDateFormate[1]));
                //获取表单信息
                String vname = CommonUtils.parseHtml(wfInstance.getContent(), "textarea" ,"凭证摘要");
                if(vname==null||vname.equals("null")){
                	vname = "";
                }
                workflowBean.setString("vname", vname); //凭证摘要

                String vvalue = CommonUtils.parseHtml(wfInstance.getContent(), "input" ,"凭证金额");
                if(vvalue==null||vvalue.equals("null")){
                	vvalue = "";
                }
                workflowBean.setString("vvalue", vvalue); //凭证金额
                // The voucher code comes from the callback record for this instance. A missing
                // record makes getVoucherCode throw, and the catch rethrows, which fails the whole
                // list.
                workflowBean.setString("voucode", proxy.getVoucherCallbackByWfid(wfInstance.getFid()).getVoucherCode());//凭证号


                taskWorkflowList.add(workflowBean);
            }
        }catch(Exception e){
            throw e;
        }
        return taskWorkflowList;
    }

    /**
     * 填充用户未结的流程信息
     * @param wfInstanceList
     * @return
     * @throws Exception
     */
    private List<Bean> createNoEndWorkflowData(List<WfInstance> wfInstanceList) throws Exception{
        // For each unfinished instance, lists the owners currently handling it, together with the
        // node, the flow type and the creation date.
        List<Bean> taskWorkflowList = new ArrayList<Bean>();
        WorkflowProxy proxy = new WorkflowProxy();
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"wfId","fname","createDate","currNode","currAuditUser","currAuditUserId","workflowType"});
        try{
            for(WfInstance wfInstance:wfInstanceList){
                //查询流程当前开始处理的任务人员
                List<WfInstanceOwner> ownerList = proxy.getStartIntanceOwnerByWfId(wfInstance.getFid());
                //填充流程信息
                String createDate = CommonUtils.format(wfInstance.getCreateDate(), Constants.simpleDateFormate[1]);
                // Ends up holding the node of the last non-notified owner in the list. With owners
                // on several nodes, only that last node's description is shown.
                String nodeId = null;
                //当前审批人员
                StringBuffer currAuditUserId = new StringBuffer("");
                StringBuffer currAuditUserName = new StringBuffer("");
                if(ownerList!=null&&ownerList.size()>0){
                    for(int i=0;i<ownerList.size();i++){
                        WfInstanceOwner owner = ownerList.get(i);
                        WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(owner.getFid());
                        //是否被通知人员
                        if(ownerAddition.getIsNotify()!=null&&ownerAddition.getIsNotify()){
                            continue;
                        }
                        // Ids and names are appended in the same order, so the i-th entry in each
                        // list belongs to the same owner. Two owners u1 and u2 give "u1,u2,"
                        // before the trailing comma is cut below.
                        currAuditUserId.append(owner.getUserId());
                        currAuditUserName.append(HrCache.getInstance().getUser(owner.getUserId()).getFname());

                        currAuditUserId.append(",");
                        currAuditUserName.append(",");
                        nodeId = owner.getNodeId();
                    }
                    //去掉最后面的 “，”号
                    if(currAuditUserId.length()>0)
                        currAuditUserId.setLength(currAuditUserId.length()-1);
                    if(currAuditUserName.length()>0)
                        currAuditUserName.setLength(currAuditUserName.length()-1);
                }
                //流程模板对象名
                WfModule wfModule = proxy.getWfModuleById(wfInstance.getModuleId());
                //流程类型
                WfType wfType = proxy.getWfType(wfModule.getTypeId());

                //流程模板信息
                WorkflowInstance instance = new WorkflowInstance();
                instance.parseXml(wfInstance.getWfxml());

                Map<String, WorkflowNode> nodeMap = instance.getNodes();
                //当前节点
                WorkflowNode workflowNode = nodeMap.get(nodeId);

                Bean workflowBean = workflowBeanWrapper.getBean("workflow");
                workflowBean.setString("wfId", wfInstance.getFid());
                workflowBean.setString("fname", wfInstance.getFname());
                workflowBean.setString("createDate", createDate);
                if(workflowNode!=null){
                    workflowBean.setString("currNode", workflowNode.getDes());
                }
                workflowBean.setString("currAuditUserId", currAuditUserId.toString());
                workflowBean.setString("currAuditUser", currAuditUserName.toString());
                workflowBean.setString("workflowType", wfType.getFname());

                taskWorkflowList.add(workflowBean);
            }
        }catch(Exception e){
            throw e;
        }
        return taskWorkflowList;
    }

    /**
     * 填充流程结束状态被需要重启的流程填充到重启流程列表中
     * @param wfInstanceList
     * @return
     * @throws Exception
     */
    private List<Bean> createNeedRestartWorkflowData(List<WfInstance> wfInstanceList) throws Exception{
        // For each instance returned for restart, reads the owner record that caused the return,
        // that owner's user name and answer content, and the description of the node where it
        // happened. wfModuleId is included so the restart page can reopen the right module.
        List<Bean> taskWorkflowList = new ArrayList<Bean>();
        WorkflowProxy proxy = new WorkflowProxy();
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"wfId","wfModuleId","fname","createDate","endNode","endUserId","endUser","content"});
        try{
            for(WfInstance wfInstance:wfInstanceList){
                //查询流程导致流程结束的处理人员
                WfInstanceOwner wfInstanceOwner = proxy.getAfreshSendIntanceOwnerByWfId(wfInstance.getFid());
                String endUserName = HrCache.getInstance().getUser(wfInstanceOwner.getUserId()).getFname();
                //重启流程模块对象
                WorkflowModule module = new WorkflowModule();
                // Parses the instance XML through WorkflowModule.parseInstanceXml and looks the
                // node up by the owner's node id. A missing owner or node makes the lookup throw,
                // and the exception is rethrown.
                Document wfXmlDoc = DocumentHelper.parseText(wfInstance.getWfxml());
                module.parseInstanceXml(wfXmlDoc);
                //流程结束节点
                WorkflowNode workflowNode = module.getNode(wfInstanceOwner.getNodeId());

                Bean workflowBean = workflowBeanWrapper.getBean("workflow");
                workflowBean.setString("wfId", wfInstance.getFid());
                workflowBean.setString("fname", wfInstance.getFname());
                workflowBean.setString("createDate", CommonUtils.format(wfInstance.getCreateDate(), Constants.simpleDateFormate[1]));
                workflowBean.setString("endNode", workflowNode.getDes());
                workflowBean.setString("endUserId", wfInstanceOwner.getUserId());
                workflowBean.setString("endUser", endUserName);
                workflowBean.setString("wfModuleId", wfInstance.getModuleId());
                workflowBean.setString("content", wfInstanceOwner.getAnswerContent());

                taskWorkflowList.add(workflowBean);
            }
        }catch(Exception e){
            throw e;
        }
        return taskWorkflowList;
    }

    /**
     * 填充用户草稿信息数据
     * @param wfInstanceList
     * @return
     * @throws Exception
     */
    private List<Bean> createDraftWorkflowData(List<WfInstance> wfInstanceList) throws Exception{
        // Drafts only need id, name and formatted creation date.
        List<Bean> taskWorkflowList = new ArrayList<Bean>();
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"wfId","fname","createDate"});
        try{
            for(WfInstance wfInstance:wfInstanceList){
                //填充流程信息
                String createDate = CommonUtils.format(wfInstance.getCreateDate(), Constants.simpleDateFormate[1]);

                Bean workflowBean = workflowBeanWrapper.getBean("workflow");
                workflowBean.setString("wfId", wfInstance.getFid());
                workflowBean.setString("fname", wfInstance.getFname());
                workflowBean.setString("createDate", createDate);

                taskWorkflowList.add(workflowBean);
            }
        }catch(Exception e){
            throw e;
        }
        return taskWorkflowList;
    }

    /**
     * 流程检索结果
     * @param wfInstanceList
     * @return
     * @throws Exception
     */
    private List<Bean> createSearchWorkflowResult(List<WfInstance> wfInstanceList) throws Exception{
        // Has no try/catch, so any lookup failure goes straight to searchWorkflow's handler. The
        // status label is stored under the key workflowStauts, which is the name the JSON carries.
        List<Bean> searchWorkflowList = new ArrayList<Bean>();
        WorkflowProxy proxy = new WorkflowProxy();
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","workflowStauts","createDate","createUser","wfType"});
        for(WfInstance wfInstance:wfInstanceList){
            //流程所属类型
            WfType wfType = proxy.getWfTypeByWfId(wfInstance.getFid());
            Bean bean = workflowBeanWrapper.getBean("wfInstance");
            bean.setString("fid", wfInstance.getFid());
            bean.setString("fname", wfInstance.getFname());
            bean.setString("createDate", CommonUtils.format(wfInstance.getCreateDate(),Constants.simpleDateFormate[1]));
            bean.setString("createUser", HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname());
            bean.setString("wfType", wfType.getFname());

            //填写流程状态
            switch(wfInstance.getFstatus()){
                case 0:
                    break;
                case 1:bean.setString("workflowStauts", "审批中");
                    break;
                case 2:bean.setString("workflowStauts", "流程暂停");
                    break;
                case 3:bean.setString("workflowStauts", "流程重启");
                    break;
                case 4:bean.setString("workflowStauts", "流程停止");
                    break;
                case 5:bean.setString("workflowStauts", "流程结束");
                    break;
                case 6:bean.setString("workflowStauts", "退回重发");
                    break;
                default:break;
            }
            searchWorkflowList.add(bean);
        }
        return searchWorkflowList;
    }

	@SuppressWarnings("unused")
	private void findNodeLocal(List<String> preNodeIds ,Map<String,WorkflowNode> nodeMap,int nodeLocal){
        for(String preNodeId:preNodeIds){
            WorkflowNode node = nodeMap.get(preNodeId);
            if(node.getInstancePreNodeIds()!=null&&node.getInstancePreNodeIds().size()>0)
                findNodeLocal(node.getInstancePreNodeIds(),nodeMap,nodeLocal);
            nodeLocal++;
        }
    }


    /**
     * 按流程节点检索流程实例任务人员信息
     * @param node
     * @param nodeMap
     * @param ownerMap
     * @throws Exception
     */
    private void searchWfInstanceOwnerByNode(WorkflowNode node,Map<String, WorkflowNode> nodeMap,Map<String, List<WfInstanceOwner>> ownerMap)throws Exception{
        // Fills ownerMap with the owners of every node reachable through instance-next links from
        // the given node, keyed by node id. The start node itself is not added. A node reachable
        // by several paths is queried again and its entry overwritten.
        WorkflowProxy proxy = new WorkflowProxy();
        //当前节点的后面节点
        List<String> nextNodeIds = node.getInstanceNextNodeIds();
        try{
            for(String nextNodeId:nextNodeIds){
                WorkflowNode nextNode = nodeMap.get(nextNodeId);
                // Ids with no node in the map are skipped together with everything beyond them.
                if(nextNode==null)
                    continue;

                List<WfInstanceOwner> ownerList = proxy.getWfInstanceOwnerByNodeId(nextNodeId);
                ownerMap.put(nextNodeId, ownerList);
                searchWfInstanceOwnerByNode(nextNode, nodeMap, ownerMap);
            }
        }catch(Exception e){
            throw e;
        }
    }


    /**
     * 进入工作流模板列表页面
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toWorkflowModule(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) {
        // Like every forward-returning page here, returnUrl stays "error" and switches to the page
        // forward only after all loading succeeds. Exceptions are logged, not rethrown.
        String returnUrl = "error";
        String userId = RequestUtil.getUserId(request);

        WorkflowProxy proxy = new WorkflowProxy();
        try {
            List<WfType> wfTypeList = proxy.getWftypeByUser(userId);
            request.setAttribute("wfTypeList", wfTypeList);
            returnUrl = "toWorkflowModule";
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }

    /**
     * 进入重启流程页面
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toCreateNeedRestartWorkflow(ActionMapping mapping, ActionForm form,
                                                     HttpServletRequest request, HttpServletResponse response) {
        // Builds an unsaved related-file entry that points at the flow being restarted, named
        // "流程：" plus its name with fileType 1. It exposes that entry and needRestartWfId, then
        // renders the normal create page.
        String returnUrl = "error";
        String wfId = request.getParameter("wfId");
        WorkflowProxy proxy = new WorkflowProxy();
        try {
            WfInstance wfInstance = proxy.getWfInstanceById(wfId);
            FileBase relateFile = new FileBase();
            relateFile.setFid(UUID.randomUUID().toString());
            relateFile.setFileId(wfId);
            relateFile.setFileName(new StringBuilder("流程：").append(wfInstance.getFname()).toString());
            relateFile.setFileType(1);
            request.setAttribute("needRestartWfId", wfId);
            request.setAttribute("relateBase", relateFile);
            // dispatchMethod runs toCreateWorkflow within the same request, so the attributes set
            // here reach the create page, and that method's forward is returned as is.
            return dispatchMethod(mapping, form, request, response, "toCreateWorkflow");
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }




    /**
     * 进入创建"工作流"页面
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toCreateWorkflow(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) {
        // Prepares the create page: creator, the current date, the user's units, the chosen
        // module, its form, and a fresh id.
        String returnUrl = "error";
        String userId = RequestUtil.getUserId(request);
        String moduleId = request.getParameter("moduleId");

        HrUser createUser = HrCache.getInstance().getUser(userId);
        request.setAttribute("createUser", createUser);
        request.setAttribute("sendDate", CommonUtils.format(new Date(), Constants.simpleDateFormate[0]));

        HrProxy hrProxy = new HrProxy();

        //填充单位信息
        try {
            // Collects units the user belongs to together with units the user is master of. The
            // Set removes repeats as far as HrUnit equality allows.
            Set<HrUnit> units = new HashSet<HrUnit>();

            List<HrUnitUser> unitUsers = hrProxy.getHrUnitUserByUserId(userId);
            for (HrUnitUser hrUnitUser : unitUsers) {
                HrUnit unit = HrCache.getInstance().getUnit(hrUnitUser.getUnitId());
                units.add(unit);
            }
            //加入管理的单位
            List<HrUnit> masterUsers = hrProxy.getUnitByMasterUserId(userId);
            for (HrUnit hrUnit : masterUsers) {
                units.add(hrUnit);
            }

            request.setAttribute("units", units);
        } catch (Exception e1) {
            e1.printStackTrace(LogUtil.getErrorStream(log));
            // A failure while loading units returns the error forward before the module is looked
            // up.
            return mapping.findForward(returnUrl);
        }

        WorkflowProxy proxy = new WorkflowProxy();
        try {
            WfModule wfModule = proxy.getWfModuleById(moduleId);
            FormBase formBase = proxy.getFormBaseById(wfModule.getPage());
            request.setAttribute("wfModule", wfModule);
            request.setAttribute("formBase", formBase);
            // A new random id is exposed as fid for the page to use with the new instance.
            request.setAttribute("fid", UUID.randomUUID().toString());
            returnUrl = "toCreateWorkflow";
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }

    /**
     * 进入编辑草稿流程页面
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toEditWorkflow(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response) {
        // Loads a stored instance for editing, with its addition, module, attachments and related
        // files. The unit list covers only units the user belongs to, kept in a List; unlike
        // toCreateWorkflow it adds no master units and removes no repeats.
        String returnUrl = "error";
        String wfId = request.getParameter("wfId");
        String userId = RequestUtil.getUserId(request);

        WorkflowProxy proxy = new WorkflowProxy();
        UploadProxy uploadProxy = new UploadProxy();
        HrProxy hrProxy = new HrProxy();
        RelateFileProxy relateFileProxy = new RelateFileProxy();
        try {
            WfInstance wfInstance = proxy.getWfInstanceById(wfId);
            WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
            WfModule wfModule = proxy.getWfModuleById(wfInstance.getModuleId());
            List<AccessoryBase> acceList = uploadProxy.getAccessorys(wfId);
            String userName = HrCache.getInstance().getUser(userId).getFname();

            List<HrUnit> units = new ArrayList<HrUnit>();
            List<HrUnitUser> unitUsers = hrProxy.getHrUnitUserByUserId(userId);
            for (HrUnitUser hrUnitUser : unitUsers) {
                HrUnit unit = HrCache.getInstance().getUnit(hrUnitUser.getUnitId());
                units.add(unit);
            }
            List<FileBase> relateFileList = relateFileProxy.getRelateFile(wfId);

            request.setAttribute("userName", userName);
            request.setAttribute("sendDate", CommonUtils.format(new Date(), Constants.simpleDateFormate[0]));
            request.setAttribute("units", units);

            request.setAttribute("wfInstance", wfInstance);
            request.setAttribute("wfInstanceAddition", wfInstanceAddition);
            request.setAttribute("wfModule", wfModule);
            request.setAttribute("acceList", acceList);
            request.setAttribute("relateFileList", relateFileList);

            returnUrl = "toEditWorkflow";
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }

    /**
     * 进入工作流管理页面
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toWorkflowManager(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request, HttpServletResponse response) {
        // Prepares the handling page for one task. The ownerId parameter is resolved to the
        // current owner record. All owners of the instance are gathered with their additions, and
        // for each owner other than the current one, its feedback, attachments and related files.
        // Node status records and the current node's voucher action are added as well.
        String returnUrl = "error";
        String wfId = request.getParameter("wfId");
        String ownerId = request.getParameter("ownerId");

        WorkflowProxy proxy = new WorkflowProxy();
        UploadProxy uploadProxy = new UploadProxy();
        RelateFileProxy relateFileProxy = new RelateFileProxy();
        try {
            WfInstance wfInstance = proxy.getWfInstanceById(wfId);
            WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
            List<AccessoryBase> acceList = uploadProxy.getAccessorys(wfId);
            List<FileBase> relateFileList = relateFileProxy.getRelateFile(wfId);

            WfModule wfModule = proxy.getWfModuleById(wfInstance.getModuleId());
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfInstance.getWfxml());
            instance.setWfInstance(wfInstance);

            // The ownerId parameter is looked up with getWfInstanceOwnerByUser, and its addition
            // is then loaded by the resulting fid.
            WfInstanceOwner currOwner = proxy.getWfInstanceOwnerByUser(ownerId);
            WfInstanceOwnerAddition currOwnerAddition = proxy.getWfInstanceOwnerAddition(currOwner.getFid());

            Map<String, List<WfInstanceOwner>> ownerMap = new HashMap<String, List<WfInstanceOwner>>();
            WorkflowNode initorNode = instance.getInitorNode();
            // ownerMap holds owners per node for every node reachable after the initor node.
            searchWfInstanceOwnerByNode(initorNode, instance.getNodes(), ownerMap);


            List<WfAnswer> wfAnswerList = proxy.getWfAnswer();

            Map<String, List<WfInstanceOwnerFeedback>> onwerFeedbackMap = new HashMap<String, List<WfInstanceOwnerFeedback>>();
            Map<String, List<FileBase>> onwerRelateFileMap = new HashMap<String, List<FileBase>>();
            Map<String, List<AccessoryBase>> onwerAccessoryMap = new HashMap<String, List<AccessoryBase>>();
            Map<String, WfInstanceOwnerAddition> ownerAdditionMap = new HashMap<String, WfInstanceOwnerAddition>();
            List<WfInstanceOwner> ownerList = proxy.getWfInstanceOwnerByWfId(wfId);
            for (WfInstanceOwner wfOwner : ownerList) {
                WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(wfOwner.getFid());
                // For the current owner, the addition loaded earlier is stored, and its feedback,
                // attachments and related files are not loaded. The id match ignores letter case.
                if (StringUtils.equalsIgnoreCase(currOwner.getFid(), ownerAddition.getOwnerId())) {
                    ownerAdditionMap.put(wfOwner.getFid(), currOwnerAddition);
                } else {
                    ownerAdditionMap.put(wfOwner.getFid(), ownerAddition);

                    List<WfInstanceOwnerFeedback> feedbackList = proxy.searchOwnerFeedback(wfOwner.getFid());
                    if (feedbackList != null && feedbackList.size() > 0) {
                        onwerFeedbackMap.put(wfOwner.getFid(), feedbackList);
                    }
                    List<AccessoryBase> onwerAccessoryList = uploadProxy.getAccessorys(wfOwner.getFid());
                    onwerAccessoryMap.put(wfOwner.getFid(), onwerAccessoryList);
                    List<FileBase> onwerRelateFileList = relateFileProxy.getRelateFile(wfOwner.getFid());
                    onwerRelateFileMap.put(wfOwner.getFid(), onwerRelateFileList);
                }
            }

            Map<String, WfInstanceNode> wfNodeMap = new HashMap<String, WfInstanceNode>();
            // Looks up a status record for each node id in the instance; ids with no record are
            // left out of wfNodeMap.
            for (String nodeId : instance.getNodes().keySet()) {
                WfInstanceNode wfNode = proxy.getWfInstanceNodeByNodeId(nodeId);
                if (wfNode != null) {
                    wfNodeMap.put(nodeId, wfNode);
                }
            }
            // The current owner's node must be a WorkNode; the cast fails otherwise.
            // actionFunction is exposed only when it is non-blank.
            WorkNode node = (WorkNode) instance.getNode(currOwner.getNodeId());
            if(StringUtils.isNotBlank(node.getActionFunction())){
            	request.setAttribute("actionFunction", node.getActionFunction());
            	log.debug("当前页面有凭证动作："+node.getActionFunction());
            }else{
            	log.debug("当前页面无凭证动作");
            }


            request.setAttribute("wfCaption", wfModule.getCaption());
            request.setAttribute("instance", instance);
            request.setAttribute("relateFileList", relateFileList);
            request.setAttribute("acceList", acceList);
            request.setAttribute("ownerAdditionMap", ownerAdditionMap);
            request.setAttribute("ownerMap", ownerMap);
            request.setAttribute("wfNodeMap", wfNodeMap);
            request.setAttribute("ownerFeedbackMap", onwerFeedbackMap);
            request.setAttribute("wfAnswerList", wfAnswerList);
            request.setAttribute("currOwner", currOwner);
            //当前流程实例
            request.setAttribute("wfInstance", wfInstance);
            //当前流程实例附加信息
            request.setAttribute("wfInstanceAddition", wfInstanceAddition);
            //加入新的关联信息
            request.setAttribute("onwerRelateFileMap", onwerRelateFileMap);
            request.setAttribute("onwerAccessoryMap", onwerAccessoryMap);


            // isNotify is always set, as a Boolean. It is true only when the current addition
            // exists and its flag is true.
            if (currOwnerAddition != null && currOwnerAddition.getIsNotify() != null && currOwnerAddition.getIsNotify()) {
                request.setAttribute("isNotify", true);
            } else {
                request.setAttribute("isNotify", false);
            }
            // isWorkPassed is set, as the string "true", only when the node reports getWorkPassed;
            // otherwise the attribute is absent.
            if (((WorkNode) instance.getNode(currOwner.getNodeId())).getWorkPassed()) {
                request.setAttribute("isWorkPassed", "true");
            }


            returnUrl = "toWorkflowManager";
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }


        return mapping.findForward(returnUrl);
    }

    /**
     * 显示代办流程
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */

    public ActionForward showTaskWorkflow(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response) {
        // Pages the user's pending tasks, drops tasks handed on by authorization that the user
        // should not see, and writes the rest as JSON. Default sort is recieveDate descending.
        String userId = RequestUtil.getUserId(request);
        String page = request.getParameter("page");
        String rowCount = request.getParameter("rowCount");
        // rowCount can also arrive as a request attribute when another handler forwards here. An
        // empty value falls back to 10.
        if (rowCount == null && request.getAttribute("rowCount") != null) {
            rowCount = request.getAttribute("rowCount").toString();
        }

        //检查参数设定
        if (rowCount == null || "".equals(rowCount)) {
            rowCount = "10";
        }
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        } else {
            sort.setSortName("recieveDate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            // page 3 with rowCount 10 gives startRow (3-1)*10 = 20.
            startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
        } else {
            page = "1";
        }
        int maxRow = Integer.parseInt(rowCount);

        WorkflowProxy proxy = new WorkflowProxy();

        List<DynaBean> workflowBeanList = null;

        int count = 0;
        try {
            // The count is read first so that rowCount "-100" can be replaced by the full count
            // below.
            count = proxy.searchTaskWorkflowCount(userId);

            //rowCount为-100时显示全部记录
            if (rowCount != null && rowCount.equals("-100") && count != 0) {
                maxRow = count;
            }
            // With "-100" and count 37, maxRow becomes 37. With count 0, maxRow stays -100 and is
            // then set to 1.
            if (maxRow == -100) maxRow = 1;

            // Paging happens in the query, and the authorization filter runs afterwards. A page
            // can therefore hold fewer rows than maxRow, and count comes from
            // searchTaskWorkflowCount rather than from the filtered list.
            List<WfInstanceOwner> ownerList = proxy.searchTaskWorkflow(userId, sort, startRow, maxRow);
            List<WfInstanceOwner> owners = new ArrayList<WfInstanceOwner>();
            for (WfInstanceOwner wfInstanceOwner : ownerList) {
                WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(wfInstanceOwner.getFid());
                //跳过已授权给他人且当前用户不是被授权人的任务
                if (StringUtils.isNotBlank(ownerAddition.getAuthorize()) && !ownerAddition.getIsAuthorize()
                        && !StringUtils.equalsIgnoreCase(ownerAddition.getAuthorize(), ownerAddition.getAuthorizeUserId())) {
                    // A task is skipped when authorize is non-blank, isAuthorize is false, and
                    // authorize differs from authorizeUserId, ignoring case. If any of these
                    // fails, the task stays.
                    continue;
                }
                owners.add(wfInstanceOwner);
            }
            workflowBeanList = createTaskWorkflowData(owners, 0, sort);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        // Pager data uses the total count and the possibly adjusted maxRow.
        PaginationInfo pageInfo = new PaginationInfo(request, count, maxRow, page);
        TableValue table = new TableValue();
        table.setDatasetName("taskWorkflow");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(workflowBeanList);

        FormValue formValue = new  FormValue();
        formValue.addValue("page",page);
        formValue.addValue("nextPageIndex",pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndex",pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addFormatValue("createDate", Constants.simpleDateFormate[1]);
        jr.addFormatValue("createId", "username");
        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            // The rows are DynaBeans, so a wrapper listing the same nine properties as
            // createTaskWorkflowData is passed to toJsonString.
            BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"wfId", "ownerId", "fname", "createUserName", "createDate",
                    "answerLimitDate", "hasAccessory", "hasFile", "recieveDate"});
            data = jr.toJsonString(workflowBeanWrapper);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 显示"通知流程"
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showNotifyWorkflow(ActionMapping mapping, ActionForm form,
                                            HttpServletRequest request, HttpServletResponse response) {
        // Pages the notifications sent to the user. rowCount must be numeric: unlike
        // showTaskWorkflow, no default applies, and parseInt runs outside any try.
        String userId = RequestUtil.getUserId(request);
        String page = request.getParameter("page");
        String rowCount = request.getParameter("rowCount");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");

        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        } else {
            sort.setSortName("recieveDate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
        } else {
            page = "1";
        }
        int maxRow = Integer.parseInt(rowCount);

        WorkflowProxy proxy = new WorkflowProxy();

        List<DynaBean> workflowBeanList = null;
        int count = 0;
        try {
            // Rows and count come from separate queries. createTaskWorkflowData only reorders the
            // page it is given.
            List<WfInstanceOwner> ownerList = proxy.searchNotifyWorkflow(userId, sort, startRow, maxRow);
            count = proxy.searchNotifyWorkflowCount(userId);
            workflowBeanList = createTaskWorkflowData(ownerList, 0, sort);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }


        PaginationInfo pageInfo = new PaginationInfo(request, count, maxRow, page);
        TableValue table = new TableValue();
        table.setDatasetName("notifyWorkflowList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(workflowBeanList);

        FormValue formValue = new  FormValue();
        // The pager keys end in NotifyWork, which keeps them apart from the task list's page and
        // index keys.
        formValue.addValue("pageNotifyWork",page);
        formValue.addValue("nextPageIndexNotifyWork",pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndexNotifyWork",pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addFormatValue("createDate", Constants.simpleDateFormate[1]);
        jr.addFormatValue("createId", "username");
        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            // This wrapper lists eight properties and has no answerLimitDate.
            BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"wfId", "ownerId", "fname", "createUserName", "createDate",
                    "hasAccessory", "hasFile", "recieveDate"});
            data = jr.toJsonString(workflowBeanWrapper);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 凭证-显示"待生成凭证的流程"
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showCertificate(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response) {
        // Lists finished flows matching the filters for the voucher view, each with a make-voucher
        // link where the user is an auditor of a voucher node. Default sort is "createdate"
        // descending, and rowCount must be numeric.
        String userId = RequestUtil.getUserId(request);
        String sendUser = request.getParameter("sendUser");
        String recieverUser = request.getParameter("recieverUser");
        String fname = request.getParameter("fname");
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");
        String fcode = request.getParameter("fcode");

        String page = request.getParameter("page");
        String rowCount = request.getParameter("rowCount");

        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");

        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);

        } else {
            sort.setSortName("createdate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
        } else {
            page = "1";
        }
        int maxRow = Integer.parseInt(rowCount);

        WorkflowProxy proxy = new WorkflowProxy();

        List<Bean> wfInstanceBeanList = null;
        int count = 0;
        try {
            List<WfInstance> wfInstanceList = proxy.searchEndWorkflow(userId, sendUser, recieverUser, fname, startDate, endDate,
                    fcode ,sort, startRow, maxRow);

            // The total uses the same filters and sort, but no paging.
            count = proxy.searchEndWorkflowTotal(userId, sendUser, recieverUser, fname, startDate, endDate,
                    fcode ,sort);
            wfInstanceBeanList = createCertificate(wfInstanceList,request,userId);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        PaginationInfo pageInfo = new PaginationInfo(request, count, maxRow, page);
        TableValue table = new TableValue();
        table.setDatasetName("endWfInstanceList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(wfInstanceBeanList);

        FormValue formValue = new  FormValue();
        formValue.addValue("page",page);
        formValue.addValue("nextPageIndex",pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndex",pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();

        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            // These rows are Beans, so toJsonString needs no wrapper.
            data = jr.toJsonString();
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 显示"已生成凭证的流程"
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showEndCertificate(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response) {
        // Lists flows that already have a voucher, with their voucher codes. Paging is the same as
        // in showCertificate, but the pager keys end in 2 so both lists can share a page.
        String userId = RequestUtil.getUserId(request);
        String sendUser = request.getParameter("sendUser");
        String recieverUser = request.getParameter("recieverUser");
        String fname = request.getParameter("fname");
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");
        String fcode = request.getParameter("fcode");

        String page = request.getParameter("page");
        String rowCount = request.getParameter("rowCount");

        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");

        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);

        } else {
            sort.setSortName("createdate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
        } else {
            page = "1";
        }
        int maxRow = Integer.parseInt(rowCount);

        WorkflowProxy proxy = new WorkflowProxy();
        List<Bean> wfInstanceBeanList = null;
        int count = 0;
        try {
            List<WfInstance> wfInstanceList = proxy.searchEndCertificate(userId, sendUser, recieverUser, fname, startDate, endDate,
                    fcode ,sort, startRow, maxRow);
            count = proxy.searchEndCertificateTotal(userId, sendUser, recieverUser, fname, startDate, endDate,
                    fcode ,sort);
            wfInstanceBeanList = createEndWorkflowData(wfInstanceList);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        // rowCount is parsed again here; it has the same value as maxRow.
        PaginationInfo pageInfo = new PaginationInfo(request, count, Integer.parseInt(rowCount), page);
        TableValue table = new TableValue();
        table.setDatasetName("endCertificateList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(wfInstanceBeanList);

        FormValue formValue = new  FormValue();
        formValue.addValue("page2",page);
        formValue.addValue("nextPageIndex2",pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndex2",pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            data = jr.toJsonString();
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 显示回复通知消息
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showAnswerNotify(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response){


        // Pages answer notifications, keeps one row per flow and writes them as JSON with the
        // notify wrapper. Default sort is receiveDate descending.
        String page = request.getParameter("page");
        String rowCount = request.getParameter("rowCount");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String userId = RequestUtil.getUserId(request);

        Sort sort = new Sort(request);
        if(StringUtils.isNotBlank(sortName)&&StringUtils.isNotBlank(sortType)){
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        }else{
            sort.setSortName("receiveDate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if(StringUtils.isNotBlank(page)){
            startRow = (Integer.parseInt(page)-1)*Integer.parseInt(rowCount);
        }else{
            page = "1";
        }
        int maxRow = Integer.parseInt(rowCount);

        WorkflowProxy proxy = new WorkflowProxy();

        List<WfAnswerNotify> wfAnswerNotifyList = new ArrayList<WfAnswerNotify>();
        int count = 0;
        try{
            wfAnswerNotifyList = proxy.getWfAnswerNotify(userId, sort, startRow, maxRow);
            count = proxy.getWfAnswerNotifyCount(userId);
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        BeanWrapper wfAnswerNotifyWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","wfId","wfName","answerUser","answerBrief","answerContent","receiveDate"});

        List<DynaBean> answerNotifyList = null;
        try{
            answerNotifyList = createAnswerNotifyData(wfAnswerNotifyList, wfAnswerNotifyWrapper);
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        // The current page is sorted in memory before duplicates are removed, which fixes the
        // order in which each flow's row first appears.
        answerNotifyList = Sort.sort(answerNotifyList, sort.getSortName(), sort.getSortType());
        List<DynaBean> noRepeatAnswer = new ArrayList<DynaBean>();
        // For each row, scans the whole list for rows with the same wfId and a different fid, and
        // keeps whichever has the greater receiveDate string; on a tie the earlier one stays.
        // Example: rows r1 and r2 with flow A, where r2's date string is greater, both settle on
        // r2, which is added once; r3 with flow B stays alone. Time grows with the square of the
        // page size.
        for(DynaBean dynaBean:answerNotifyList){
            String wfId = (String)dynaBean.get("wfId");
            DynaBean tempBean = dynaBean;
            for(DynaBean innerDynaBean:answerNotifyList){
                String innerWfId = (String)innerDynaBean.get("wfId");
                String innerFid = (String)innerDynaBean.get("fid");
                String tempFid = (String)tempBean.get("fid");
                if(StringUtils.equals(wfId, innerWfId)&&!innerFid.equals(tempFid)){
                    String innerReceiveDate = (String)innerDynaBean.get("receiveDate");
                    String tempReceiveDate = (String)tempBean.get("receiveDate");
                    if(tempReceiveDate.compareTo(innerReceiveDate)<0)
                        tempBean = innerDynaBean;
                }
            }
            // contains relies on the beans' equals, which together with the scan above keeps each
            // winning row once.
            if(!noRepeatAnswer.contains(tempBean))
                noRepeatAnswer.add(tempBean);
        }

        // count comes from getWfAnswerNotifyCount before duplicates are removed, so it can exceed
        // the number of rows shown.
        PaginationInfo pageInfo = new PaginationInfo(request, count,maxRow, page);
        TableValue tableValue = new TableValue();
        tableValue.setDatasetName("answerNotifyList");
        tableValue.setSort(sort);
        tableValue.setPageInfos(pageInfo);
        tableValue.setTableDatas(noRepeatAnswer);


        FormValue formValue = new FormValue();
        formValue.addValue("pageanswerNotify",page);
        formValue.addValue("nextPageIndexanswerNotify",pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndexanswerNotify",pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addTableValue(tableValue);
        jr.setFormValue(formValue);
        try{
            String x = jr.toJsonString(wfAnswerNotifyWrapper);
            ResponseUtil.write(response, x);
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        return null;
    }

    /**
     * Same duplicate removal as showAnswerNotify, but over all of the user's notifications,
     * fetched with startRow 0 and Integer.MAX_VALUE as the limit. Paging info is built from the
     * size of the reduced list and the page parameter alone. No form values are added.
     */
    public ActionForward showAnswerNotifyByIndex(ActionMapping mapping, ActionForm form,
                                                 HttpServletRequest request, HttpServletResponse response){
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String rowCount = request.getParameter("rowCount");
        String page = request.getParameter("page");
        String userId = RequestUtil.getUserId(request);

        Sort sort = new Sort(request);
        if(StringUtils.isNotBlank(sortName)&&StringUtils.isNotBlank(sortType)){
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        }else{
            sort.setSortName("receiveDate");
            sort.setSortType("desc");
        }

        WorkflowProxy proxy = new WorkflowProxy();
        List<WfAnswerNotify> wfAnswerNotifyList = new ArrayList<WfAnswerNotify>();
        try{
            wfAnswerNotifyList = proxy.getWfAnswerNotify(userId, sort, 0, Integer.MAX_VALUE);
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        BeanWrapper wfAnswerNotifyWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","wfId","wfName","answerUser","answerBrief","answerContent","receiveDate"});

        List<DynaBean> answerNotifyList = null;
        try{
            answerNotifyList = createAnswerNotifyData(wfAnswerNotifyList, wfAnswerNotifyWrapper);
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        answerNotifyList = Sort.sort(answerNotifyList, sort.getSortName(), sort.getSortType());
        List<DynaBean> noRepeatAnswer = new ArrayList<DynaBean>();
        for(DynaBean dynaBean:answerNotifyList){
            String wfId = (String)dynaBean.get("wfId");
            DynaBean tempBean = dynaBean;
            for(DynaBean innerDynaBean:answerNotifyList){
                String innerWfId = (String)innerDynaBean.get("wfId");
                String innerFid = (String)innerDynaBean.get("fid");
                String tempFid = (String)tempBean.get("fid");
                if(StringUtils.equals(wfId, innerWfId)&&!innerFid.equals(tempFid)){
                    String innerReceiveDate = (String)innerDynaBean.get("receiveDate");
                    String tempReceiveDate = (String)tempBean.get("receiveDate");
                    if(tempReceiveDate.compareTo(innerReceiveDate)<0)
                        tempBean = innerDynaBean;
                }
            }
            if(!noRepeatAnswer.contains(tempBean))
                noRepeatAnswer.add(tempBean);
        }

        PaginationInfo pageInfos  = new PaginationInfo(request,noRepeatAnswer.size(),page);
        TableValue tableValue = new TableValue();
        tableValue.setDatasetName("answerNotifyList");
        tableValue.setSort(sort);
        tableValue.setTableDatas(noRepeatAnswer);
        tableValue.setPageInfos(pageInfos);

        JsonResult jr = new JsonResult();
        jr.addTableValue(tableValue);


        try{
            ResponseUtil.write(response, jr.toJsonString(wfAnswerNotifyWrapper));
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        return null;
    }

    /**
     * 显示"未结流程"
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showNoEndWorkflow(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request, HttpServletResponse response) {
        // Pages the user's unfinished flows with their current handlers. Default sort is
        // createDate descending.
        String userId = RequestUtil.getUserId(request);

        String page = request.getParameter("page");
        String rowCount = request.getParameter("rowCount");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        // When the parameter is absent, the value must be present as a request attribute, because
        // toString is called on it directly.
        if (rowCount == null) {
            rowCount = request.getAttribute("rowCount").toString();
        }
        if (rowCount == null || "".equals(rowCount)) {
            rowCount = "10";
        }

        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        } else {
            sort.setSortName("createDate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
        } else {
            page = "1";
        }
        int maxRow = Integer.parseInt(rowCount);
        WorkflowProxy proxy = new WorkflowProxy();

        List<Bean> wfInstanceBeanList = null;
        int count = 0;
        try {
            count = proxy.searchNoEndWorkflowCount(userId);

            //rowCount为-100时显示全部记录
            if (rowCount != null && rowCount.equals("-100") && count != 0) {
                maxRow = count;
            }
            // The same "-100 means all" handling as showTaskWorkflow. With count 0, maxRow ends at
            // 1.
            if (maxRow == -100) maxRow = 1;

            List<WfInstance> wfInstanceList = proxy.searchNoEndWorkflow(userId, sort, startRow, maxRow);
            wfInstanceBeanList = createNoEndWorkflowData(wfInstanceList);

        } catch (Exception e) {

            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        PaginationInfo pageInfo = new PaginationInfo(request, count, maxRow, page);
        TableValue table = new TableValue();
        table.setDatasetName("noEndWfInstanceList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(wfInstanceBeanList);


        FormValue formValue = new  FormValue();
        formValue.addValue("pageNoEndWork",page);
        formValue.addValue("nextPageIndexNoEndWork",pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndexNoEndWork",pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            data = jr.toJsonString();
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 显示需要重启的流程
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showNeedRestartWorkflow(ActionMapping mapping, ActionForm form,
                                                 HttpServletRequest request, HttpServletResponse response) {
        // Pages flows returned for restart, showing who returned them and at which node. rowCount
        // follows the same rules as showNoEndWorkflow.
        String userId = RequestUtil.getUserId(request);

        String page = request.getParameter("page");
        String rowCount = request.getParameter("rowCount");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        if (rowCount == null) {
            rowCount = request.getAttribute("rowCount").toString();
        }
        if (rowCount == null || "".equals(rowCount)) {
            rowCount = "10";
        }

        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        } else {
            sort.setSortName("createDate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
        } else {
            page = "1";
        }
        int maxRow = Integer.parseInt(rowCount);
        WorkflowProxy proxy = new WorkflowProxy();

        List<Bean> wfInstanceBeanList = null;
        int count = 0;
        try {
            // The proxy method names are used as they stand; the count comes first so "-100" can
            // be replaced by it.
            count = proxy.searchNeetRestartWorkflowCount(userId);
            //rowCount为-100时显示全部记录
            if (rowCount != null && rowCount.equals("-100") && count != 0) {
                maxRow = count;
            }
            if (maxRow == -100) maxRow = 1;

            List<WfInstance> wfInstanceList = proxy.searchNeetRestartWorkflow(userId, sort, startRow, maxRow);
            wfInstanceBeanList = createNeedRestartWorkflowData(wfInstanceList);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        PaginationInfo pageInfo = new PaginationInfo(request, count, maxRow, page);
        TableValue table = new TableValue();
        table.setDatasetName("needRestartWfInstanceList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(wfInstanceBeanList);


        FormValue formValue = new  FormValue();
        formValue.addValue("pageRestartWork",page);
        formValue.addValue("nextPageIndexRestartWork",pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndexRestartWork",pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            data = jr.toJsonString();
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 显示"草稿流程"
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showDraftWorkflow(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request, HttpServletResponse response) {
        // Pages the user's drafts. rowCount must be numeric because no default applies.
        String userId = RequestUtil.getUserId(request);
        String page = request.getParameter("page");
        String rowCount = request.getParameter("rowCount");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");

        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        } else {
            sort.setSortName("createDate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
        } else {
            page = "1";
        }
        int maxRow = Integer.parseInt(rowCount);

        WorkflowProxy proxy = new WorkflowProxy();

        List<Bean> wfInstanceBeanList = null;
        int count = 0;
        try {
            List<WfInstance> wfInstanceList = proxy.searchDraftWorkflow(userId, sort, startRow, maxRow);
            count = proxy.searchDraftWorkflowCount(userId);
            wfInstanceBeanList = createDraftWorkflowData(wfInstanceList);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        PaginationInfo pageInfo = new PaginationInfo(request, count, maxRow, page);
        TableValue table = new TableValue();
        table.setDatasetName("draftWfInstanceList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(wfInstanceBeanList);

        FormValue formValue = new  FormValue();
        formValue.addValue("pagedraftWork",page);
        formValue.addValue("nextPageIndexdraftWork",pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndexdraftWork",pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            data = jr.toJsonString();
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 保存或修改工作流数据
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward saveOrUpdateWorkflow(ActionMapping mapping, ActionForm form,
                                              HttpServletRequest request, HttpServletResponse response) {
        // Saves a draft by deleting any stored instance for wfId and then saving a new one built
        // from the request, with no engineer. A save is therefore delete plus insert.
        String wfId = request.getParameter("wfId");
        String optionType = request.getParameter("optionType");
        //设置提示信息
        String msg = "保存工作流！";
        // optionType only changes the message text written to the operation log.
        if (StringUtils.equals(optionType, OPTIONTYPE_AUTOSAVE)) {
            msg = "自动保存工作流！";
        } else if (StringUtils.equals(optionType, OPTIONTYPE_UPDATE)) {
            msg = "修改工作流！";
        }

        //先查询后删除
        try {
            // Removing the old row first lets saveWorkflow insert under the same id. If the later
            // save fails, saveWorkflow's own cleanup also removes wfId, so no row remains for it.
            WorkflowProxy proxy = new WorkflowProxy();
            WfInstance wfInstance = proxy.getWfInstanceById(wfId);
            if (wfInstance != null) {
                //删除
                proxy.removeWfInstance(wfId);
            }
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        try {
            WfInstance wfInstance = generWfInstanceFromRequest(request);
            //保存或修改工作流
            saveWorkflow(request,wfInstance,null);
            OperateLogManager.addOperation(request,
                    msg, true, 19);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, msg, false,
					19);
			e.printStackTrace(LogUtil.getErrorStream(log));
			// On failure the exception message, not the standard failure marker, is written as the
			// response body.
			ResponseUtil.write(response, e.getMessage());
		}
		return null;
	}

    /**
     * 停止重启流程
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward stopNeedRestartWorkflow(ActionMapping mapping, ActionForm form,
                                                 HttpServletRequest request, HttpServletResponse response) {
        // Sets the given flow to status 4, the same status saveWorkflow gives an original when its
        // restart is created.
        String wfId = request.getParameter("wfId");

        WorkflowProxy proxy = new WorkflowProxy();
        try {
            WfInstance needRestartWfInstance = proxy.getWfInstanceById(wfId);
            //将原流程置为停止状态
            needRestartWfInstance.setFstatus(4);
            //更新流程
            proxy.updateObject(needRestartWfInstance);
            ResponseUtil.writeSuccess(response);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.write(response, e.getMessage());
        }

        return null;
    }

    /**
     * 返回流程中需要起草人定义执行人员的节点
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward workflowNodeUserCheck(ActionMapping mapping, ActionForm form,
                                               HttpServletRequest request, HttpServletResponse response) {
        // Tells the client which nodes need their handlers chosen by the drafter. A stored
        // instance is used when one exists for wfId, otherwise one is built from the request. The
        // engineer comes from generEngineer, so the nodeAuditUserDes already supplied is applied.
        String moduleId = request.getParameter("wfModuleId");
        String wfId = request.getParameter("wfId");

        WorkflowProxy proxy = new WorkflowProxy();
        WorkflowModule module = new WorkflowModule();
        WfModule wfModule = null;
        WfInstance wfInstance = null;
        WorkflowEngineer engineer = null;
        try {
            wfModule = proxy.getWfModuleById(moduleId);
            wfInstance = proxy.getWfInstanceById(wfId);
            Document wfXmlDoc = DocumentHelper.parseText(wfModule.getWfXml());
            module.parseXml(wfXmlDoc);

            //流程实例还没有被保存时，根据请求生成
            if (wfInstance == null) {
                wfInstance = generWfInstanceFromRequest(request);
            }

            engineer = generEngineer(request);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        // Reached only when the try above succeeded, so engineer is not null here.
        engineer.getWorkflowInstance().setWfInstance(wfInstance);

        List<DynaBean> beans = new ArrayList<DynaBean>();

        String[] propertyNames = new String[]{"nodeId", "des"};
        int[] propertyTypes = new int[]{1, 1};
        BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames, propertyTypes);

        Collection<WorkflowNode> nodes = engineer.getWorkflowInstance().getNodes().values();
        try {
            // Only WorkNode instances marked initor-define are returned. Each is reported by its
            // module node id and description.
            for (WorkflowNode node : nodes) {
                if (node instanceof WorkNode) {
                    WorkNode work = (WorkNode) node;
                    if (work.getInitorDefine()) {
                        Bean bean = beanWrapper.getBean("worknode");
                        bean.setString("nodeId", work.getModuleNodeId());
                        bean.setString("des", work.getDes());
                        beans.add(bean.getEntity());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        // Returns a JSON array when such nodes exist, and the plain success response when none do.
        if (beans.size() > 0) {
            ResponseUtil.write(response, BeanWrapperUtil.bean2Json(beans, beanWrapper));
        } else {
            ResponseUtil.writeSuccess(response);
        }

        return null;
    }

    /**
     * 删除草稿流程
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward deleteDraftWorkflow(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response) {
        // Removes the instance named by wfId through the same removeWfInstance call used
        // elsewhere.
        String wfId = request.getParameter("wfId");
        WorkflowProxy proxy = new WorkflowProxy();
        try {
            proxy.removeWfInstance(wfId);

            OperateLogManager.addOperation(request, "删除工作流草稿", true,
                    19);
            ResponseUtil.writeSuccess(response);
        } catch (Exception e) {
            OperateLogManager.addOperation(request, "删除工作流草稿", false,
                    19);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }

        return null;
    }



    /**
     * 将创建流程过程中数据填充到Engineer中
     *
     * @return
     */
    private WorkflowEngineer generEngineer(HttpServletRequest request) throws Exception {
        // Builds an engine for a new flow from the module XML. nodeAuditUserDes adds
        // drafter-chosen users to each named node's audit set before the module is turned into an
        // instance, so generate sees those users.
        String wfModuleId = request.getParameter("wfModuleId");
        String nodeAuditUserDes = request.getParameter("nodeAuditUserDes");
        String createrUnitId = request.getParameter("unitId");
        String userId = RequestUtil.getUserId(request);
        String content = request.getParameter("content");

        WorkflowProxy proxy = new WorkflowProxy();
        WfModule wfModule = proxy.getWfModuleById(wfModuleId);
        WorkflowModule module = new WorkflowModule();
        Document moduleXml = DocumentHelper.parseText(wfModule.getWfXml());
        module.parseXml(moduleXml);

        if (!StringUtils.isBlank(nodeAuditUserDes)) {
            //String[] nodeUserDeses 节点信息+人员信息的数组
            //<moduleNodeId:userId,userId;moduleNodeId:userId,userId>

            String[] nodeUserDeses = nodeAuditUserDes.split(";");
            for (String nodeUserDes : nodeUserDeses) {

                // Example: "n1:u1,u2;n2:u3" adds u1 and u2 to node n1 and u3 to n2. An entry with
                // no ':' adds a single empty string as a user id, since "".split(",") returns one
                // empty element. Node ids the module does not know are ignored.
                String nodeId = StringUtils.substringBefore(nodeUserDes, ":");
                WorkNode node = (WorkNode) module.getNode(nodeId);
                String[] userIds = StringUtils.substringAfter(nodeUserDes, ":").split(",");

                if (node != null) {
                    for (String _userId : userIds) {
                        (node.getAuditUserIds()).add(_userId);
                    }
                }
            }
        }

        // parseModultToInstance runs before generate. The parameters passed to generate are
        // creator, creator unit and content.
        WorkflowEngineer engineer = WorkflowFactory.getInstance().getDefaultEngineer();
        NodeParam param = new WorkNodeParam();
        param.setValue("createrId", userId);
        param.setValue("createrUnitId", createrUnitId);
        param.setValue("content", content);
        engineer.parseModultToInstance(module);
        engineer.generate(param);
        return engineer;
    }

    /**
     * 发送一个流程
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward sendWorkflow(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response) {
        // Sends a flow: resolves or builds the instance, builds the engine, checks, saves, starts,
        // then adds attention, report and search entries. Up to the save, a failure aborts with
        // nothing started; later side steps have their own handling.
        String wfId = request.getParameter("wfId");
        String unitId = request.getParameter("unitId");
        String userId = RequestUtil.getUserId(request);
        String wfModuleId = request.getParameter("wfModuleId");
        WorkflowProxy proxy = new WorkflowProxy();
        // This engine is replaced by the one from generEngineer before use.
        WorkflowEngineer engineer = WorkflowFactory.getInstance().getDefaultEngineer();
        WfModule wfModule = null;
        WfInstance wfInstance = null;
        try{
            wfModule = proxy.getWfModuleById(wfModuleId);
            wfInstance = proxy.getWfInstanceById(wfId);

            // A flow not saved yet is built from the request. An existing draft keeps its row and
            // only takes the new name and content.
            if (wfInstance == null) {
                wfInstance = generWfInstanceFromRequest(request);
            }else{
                String fname = request.getParameter("fname");
                String content = request.getParameter("content");
                wfInstance.setFname(fname);
                wfInstance.setContent(content);
            }
            engineer = generEngineer(request);
            engineer.getWorkflowInstance().setWfInstance(wfInstance);


            //检测是否可以提交发起流程
            NodeResult result = engineer.check(null);
            if(!result.getExecStatus()){
                ResponseUtil.write(response, result.getMessage());
                return null;
            }
            //保存流程相关信息
            saveWorkflow(request, wfInstance, engineer);
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        try {
            // start runs after saveWorkflow has committed. A failure here writes the failure
            // response, but saveWorkflow's cleanup does not run, so the saved instance stays.
            engineer.start(null);
            //创建流程自动加入关注
            proxy.sendAttention(wfInstance, userId);

            //将表单内容插入到对应的报表表内
            //获取流程内容，
        	Map<String, String> formValues = WorkflowUtils.parseFormContent(wfInstance.getContent());
        	DynaForm dynaForm = new DynaForm();
        	//将表单字段名和字段值设置到DynaForm
        	Set<String> fieldNames = formValues.keySet();
        	for(String fieldName:fieldNames){
        		dynaForm.setString(fieldName,formValues.get(fieldName));
        	}
			dynaForm.setFid(UUID.randomUUID().toString());
			dynaForm.setString("wfId", wfId);
			dynaForm.setTableName(wfModule.getPage());
			dynaForm.setDateTime("创建时间",wfInstance.getCreateDate());
			dynaForm.setString("createrId", wfInstance.getCreaterId());
			dynaForm.setString("createrUnitId", unitId);
			// A report write failure is only logged; the send still reports success.
			try{
				proxy.saveReportTable(dynaForm);
			}catch(Exception e){
				log.error("流程报表插入失败！");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

            //工作流的检索入口
        	try{
	            WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
				toAddSearch(wfInstance,wfInstanceAddition);
    		}catch(Exception e){
			log.error("流程建立检索失败！");
			e.printStackTrace(LogUtil.getErrorStream(log));
            }

            OperateLogManager.addOperation(request, "发起工作流", true,
					19);
            ResponseUtil.writeSuccess(response);
        } catch (Exception e) {
        	OperateLogManager.addOperation(request, "发起工作流", false,
					19);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    /**
     * 将流程提交到检索
     */
    private void toAddSearch(WfInstance wfInstance,WfInstanceAddition wfInstanceAddition) throws Exception{
    	// Indexed text is the form content followed by the addition's otherContent.
    	// StringBuffer.append writes a null as "null", so content "x" with no other content
    	// indexes "xnull".
    	StringBuffer content = new StringBuffer(wfInstance.getContent());
    	content.append(wfInstanceAddition.getOtherContent());

    	List<String> userIds = new ArrayList<String>();
    	//流程的创建人
    	userIds.add(wfInstance.getCreaterId());
    	WorkflowProxy wfProxy = new WorkflowProxy();
    	// Readers are the creator plus every owner's user, in that order; a user can appear twice.
    	List<WfInstanceOwner> wfInstanceOwnerLIST = wfProxy.getWfInstanceOwnerByWfId(wfInstance.getFid());
    	for(WfInstanceOwner wfInstanceOwner: wfInstanceOwnerLIST){
    		userIds.add(wfInstanceOwner.getUserId());
    	}

		SearchDocInfo docInfo = new SearchDocInfo("flow",wfInstance.getFid(),false,1,wfInstance.getFname(),
		HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname(),
		wfInstance.getCreateDate(),content.toString(),userIds);
		// Adds the name of the creator's unit from HrCache; the unit id comes from the addition
		// saved at send time.
		docInfo.addField("issueunit", HrCache.getInstance().getUnit(wfInstanceAddition.getCreaterUnitId()).getFname());

		// The instance id is added as the accessory key only when the addition says attachments
		// exist.
		if(wfInstanceAddition.getHasAccesory()){
			docInfo.addAccessory(wfInstance.getFid());
		}
		docInfo.submit();
    }

    /**
     * 流程预览
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward workflowPreview(ActionMapping mapping, ActionForm form,
                                         HttpServletRequest request, HttpServletResponse response) {
        // Builds the engine as for a send and asks it for a preview with creator, unit and
        // content, without saving anything.
        String returnUrl = "error";
        String userId = RequestUtil.getUserId(request);
        String unitId = request.getParameter("unitId");

        String nodeAuditUserDes = request.getParameter("nodeAuditUserDes");
        String message = request.getParameter("message");
        String content = request.getParameter("content");

        String wfModuleId = request.getParameter("wfModuleId");
        WorkflowProxy proxy = new WorkflowProxy();

        WorkflowEngineer engineer = WorkflowFactory.getInstance().getDefaultEngineer();
        WorkflowModule module = new WorkflowModule();
        WfModule wfModule = null;
        try {
            engineer=generEngineer(request);
            NodeParam param = new WorkNodeParam();
            param.setValue("createrId", userId);
            param.setValue("createrUnitId", unitId);
            param.setValue("content", content);

            NodePreview nodePreview = engineer.preview(param);   //预览
            request.setAttribute("nodePreview", nodePreview);
            // message is shown only when it is non-blank and not the text "null" in any case.
            if (StringUtils.isNotBlank(message) && !StringUtils.equalsIgnoreCase("null", message)) {
                request.setAttribute("message", message);
            }
            returnUrl = "workflowPreview";
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }

    /**
     * 回复流程
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward workflowAnswer(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response) {
        // Records one handler's answer. It optionally flags attention, runs the node action
        // through an engine built from the stored instance XML, and on success notifies users,
        // updates attention, and links related files to the owner record.
        String userId = RequestUtil.getUserId(request);
        String answerChief = request.getParameter("answerChief");
        String answerContent = request.getParameter("answerContent");
        String relateIds = request.getParameter("relateIds");
        String relateNames = request.getParameter("relateNames");
        boolean isAgree = Boolean.parseBoolean(request.getParameter("isAgree"));
        String ownerId = request.getParameter("ownerId");
        String wfId = request.getParameter("wfId");
        boolean isAttention = Boolean.parseBoolean(request.getParameter("isAttention"));

        WorkflowProxy proxy = new WorkflowProxy();

        WfInstance wfInstance = null;
        WfInstanceOwner owner = null;
        try {
            wfInstance = proxy.getWfInstanceById(wfId);
            owner = proxy.getWfInstanceOwnerById(ownerId);

            WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(owner.getFid());
            // The attention flag is only ever set to true here, never cleared.
            if (isAttention) {
                ownerAddition.setIsAttention(isAttention);
                proxy.updateObject(ownerAddition);
            }
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        WorkNodeParam param = new WorkNodeParam();
        param.setAgree(isAgree);
        param.setAnswerChief(answerChief);
        param.setAnswerContent(answerContent);
        param.setUserId(userId);
        param.setOwnerId(ownerId);
        param.setNodeId(owner.getNodeId());

        WorkflowEngineer engineer = WorkflowFactory.getInstance().getDefaultEngineer();
        WorkflowModule module = new WorkflowModule();
        WfInstanceNode node = null;
        try {
            // The instance and engine are linked both ways before the action runs, so the engine
            // works on this instance's stored node graph.
            Document wfXmlDoc = DocumentHelper.parseText(wfInstance.getWfxml());
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfXmlDoc);
            instance.setWfInstance(wfInstance);
            instance.setEngineer(engineer);
            engineer.setWorkflowInstance(instance);

            node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        WorkflowNode workflowNode = engineer.getWorkflowInstance().getNode(owner.getNodeId());
        NodeResult result = null;
        try {
            // The action receives the node's current stored status along with the answer
            // parameters.
            result = engineer.processNodeAction(workflowNode, node.getNodeStatus(), param);
            OperateLogManager.addOperation(request, "回复工作流", true,
					19);
        } catch (Exception e) {
        	OperateLogManager.addOperation(request, "回复工作流", false,
					19);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        // Each follow-up step after a successful action has its own try, so its failure is logged
        // and success is still written.
        if (result.getExecStatus()) {

            try {
                proxy.notifyUser(wfInstance, owner, userId);
            } catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
            }
            try {
                // The answer text is placed on the in-memory owner so answerAttention can use it;
                // no update of the owner is made here.
                owner.setAnswerContent(answerContent);
                proxy.answerAttention(wfInstance, owner, userId);
            } catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
            }

            try {
                if (isAgree) {
                    //检测节点是否执行完成
                    node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
                    if (node.getNodeStatus().intValue() != 3) {
                        proxy.sendAttention(wfInstance, userId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));

            }

            // Related files follow the "<id>_<type>" format with names matched by position, as in
            // saveWorkflow. Here refid is the ownerId, so the links belong to this answer, not to
            // the whole flow.
            String[] relateIdArray = StringUtils.split(relateIds, ",");
            String[] relateNameArray = StringUtils.split(relateNames, ",");

            if (!(relateIdArray == null) && relateIdArray.length > 0) {
                List<FileBase> relateList = new ArrayList<FileBase>();
                for (int i = 0; i < relateIdArray.length; i++) {
                    String relateId = StringUtils.split(relateIdArray[i], "_")[0];
                    String relateType = StringUtils.split(relateIdArray[i], "_")[1];
                    String relateName = relateNameArray[i];

                    FileBase relateFile = new FileBase();
                    relateFile.setFid(UUID.randomUUID().toString());
                    relateFile.setFileName(relateName);
                    relateFile.setRefid(ownerId);
                    relateFile.setFileType(Integer.parseInt(relateType));
                    relateFile.setFileId(relateId);
                    relateList.add(relateFile);
                }

                try {
                    proxy.batchSaveObj(relateList);
                } catch (Exception e) {
                    e.printStackTrace(LogUtil.getErrorStream(log));
                }
            }

            ResponseUtil.writeSuccess(response);
        } else {
            ResponseUtil.writeFailed(response);
        }

        return null;
    }

    /**
     * 工作流转发操作
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward workflowForward(ActionMapping mapping, ActionForm form,
                                         HttpServletRequest request, HttpServletResponse response) {
        // Forwards a flow at one node to other users. It creates a new owner record and addition
        // for each target, saves them together, then sends each target an attention message that
        // links to the handling page with the new owner id.
        String wfId = request.getParameter("wfId");
        String forwardContext = request.getParameter("forwardContent");
        String toUserId = request.getParameter("toUserId");
        String userId = RequestUtil.getUserId(request);
        String nodeId = request.getParameter("nodeId");

        WorkflowProxy proxy = new WorkflowProxy();

        WfInstance wfInstance = null;
        WorkflowNode node = null;
        try {
            wfInstance = proxy.getWfInstanceById(wfId);
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfInstance.getWfxml());
            node = instance.getNode(nodeId);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        List<WfInstanceOwner> ownerList = new ArrayList<WfInstanceOwner>();
        List<WfInstanceOwnerAddition> ownerAdditionList = new ArrayList<WfInstanceOwnerAddition>();
        // The sender's own id is skipped. "u1,u2,me" sent by "me" creates two owners.
        String[] toUserIds = StringUtils.split(toUserId, ",");
        for (String toUserIdStr : toUserIds) {
            if (!StringUtils.equals(toUserIdStr, userId)) {
                WfInstanceOwner forwardOwner = new WfInstanceOwner();
                forwardOwner.setFid(UUID.randomUUID().toString());
                forwardOwner.setWfId(wfId);
                forwardOwner.setUserId(toUserIdStr);
                forwardOwner.setRecieveDate(new Date());
                forwardOwner.setNodeStatus(0);
                forwardOwner.setNodeId(nodeId);
                // The deadline is WorkflowUtils.getWorkDay from now plus the node's answer days;
                // the node must be a WorkNode.
                forwardOwner.setLimitDate(WorkflowUtils.getWorkDay(new Date(), ((WorkNode) node).getAnswerDate()));
                forwardOwner.setIsfinished(false);
                forwardOwner.setAnswerType(1);
                forwardOwner.setHasAnswered(false);

                WfInstanceOwnerAddition forwardOwnerAddition = new WfInstanceOwnerAddition();
                forwardOwnerAddition.setFid(UUID.randomUUID().toString());
                // The addition points at the owner through the owner's freshly generated fid, so
                // both are created together.
                forwardOwnerAddition.setOwnerId(forwardOwner.getFid());
                forwardOwnerAddition.setTransmitDate(new Date());
                forwardOwnerAddition.setTransmitMemo(forwardContext);
                forwardOwnerAddition.setTransmitUserId(userId);
                forwardOwnerAddition.setIsTransmit(true);
                forwardOwnerAddition.setIsAttention(false);
                forwardOwnerAddition.setIsPassed(false);
                forwardOwnerAddition.setIsRestart(false);
                forwardOwnerAddition.setIsAuthorize(false);

                ownerList.add(forwardOwner);
                ownerAdditionList.add(forwardOwnerAddition);
            }
        }

        try {
            proxy.forwardWorkflow(ownerList, ownerAdditionList);


            AttentionProxy attentionProxy = new AttentionProxy();
            String creatorName = HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname();
            String userName = HrCache.getInstance().getUser(userId).getFname();
            List<AttentionBase> attentionList = new ArrayList<AttentionBase>();
            for (WfInstanceOwner forwardOwner : ownerList) {
                String title = new StringBuilder("流程：").append(wfInstance.getFname()).toString();
                String memo = "";
                // The memo names the sender and adds the forward opinion converted from HTML to
                // text when there is one.
                if (StringUtils.isBlank(forwardContext)) {
                    memo = new StringBuilder(String.valueOf(userName)).append("给您转发了一个流程，无转发意见").toString();
                } else {
                    memo = new StringBuilder(String.valueOf(userName)).append("给您转发了一个流程，转发意见为：").append(CommonUtils.getHtmlToText(forwardContext)).toString();
                }
                String content = wfInstance.getContent();
                // The link is a query string opening toWorkflowManager for the new owner, with tid
                // set to the target user.
                String url = new StringBuilder("op=toWorkflowManager&ownerId=").append(forwardOwner.getFid()).append("&tid=").append(forwardOwner.getUserId()).toString();

                AttentionBase attentionBase = new AttentionBase();
                attentionBase.setFid(UUID.randomUUID().toString());
                attentionBase.setSenddate(new Date());
                attentionBase.setUserid(forwardOwner.getUserId());
                attentionBase.setSenderid(userId);
                attentionBase.setTitle(title);
                attentionBase.setMemo(memo);
                attentionBase.setContent(content);
                attentionBase.setUrl(url);
                attentionBase.setMessagetype("1");
                attentionBase.setRelativeId(wfInstance.getFid());

                attentionList.add(attentionBase);
            }
            attentionProxy.sendAttention(attentionList);
            OperateLogManager.addOperation(request, "转发工作流", true,
					19);
            ResponseUtil.writeSuccess(response);
            return null;
        } catch (Exception e) {
        	OperateLogManager.addOperation(request, "转发工作流", false,
					19);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    /**
     * 工作流邮件转发操作
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward workflowMailForward(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response) {
        // Passes the instance, the comment, the sender and the comma-split target ids to
        // mailForwardWorkflow, which does the sending.
        String wfId = request.getParameter("wfId");
        String mailForwardContent = request.getParameter("mailForwardContent");
        String toUserId = request.getParameter("toUserId");
        String userId = RequestUtil.getUserId(request);

        WorkflowProxy proxy = new WorkflowProxy();

        WfInstance wfInstance = null;
        try {
            wfInstance = proxy.getWfInstanceById(wfId);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        String[] toUserIds = StringUtils.split(toUserId, ",");
        try {
            proxy.mailForwardWorkflow(wfInstance, mailForwardContent, userId, toUserIds);
            OperateLogManager.addOperation(request, "邮件转发工作流", true,
					19);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "邮件转发工作流", false,
					19);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

    /**
     * 工作流转交
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward workflowDeliver(ActionMapping mapping, ActionForm form,
                                         HttpServletRequest request, HttpServletResponse response) {

        // Hands an existing task to another user by rewriting the owner record, rather than adding
        // one. The receive date, status and finished flag are reset, the addition records the
        // pass, and the new user gets an attention message.
        String wfId = request.getParameter("wfId");
        String deliverContent = request.getParameter("deliverContent");
        String userId = RequestUtil.getUserId(request);
        String toUserId = request.getParameter("toUserId");
        String ownerId = request.getParameter("ownerId");

        WorkflowProxy proxy = new WorkflowProxy();

        WfInstance wfInstance = null;
        WfInstanceOwner deliverOwner = null;

        try {
            wfInstance = proxy.getWfInstanceById(wfId);
            deliverOwner = proxy.getWfInstanceOwnerById(ownerId);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        // The owner's fid is kept, so the link sent below and any data keyed by that owner stay
        // attached to the task.
        deliverOwner.setWfId(wfId);
        deliverOwner.setUserId(toUserId);
        deliverOwner.setRecieveDate(new Date());
        deliverOwner.setNodeStatus(0);

        deliverOwner.setIsfinished(false);
        deliverOwner.setAnswerType(1);

        try {
            // The addition is marked passed and cleared of transmit, restart, attention and
            // authorize flags before deliverWorkflow saves both records.
            WfInstanceOwnerAddition deliverOwnerAddition = proxy.getWfInstanceOwnerAddition(deliverOwner.getFid());
            deliverOwnerAddition.setPassDate(new Date());
            deliverOwnerAddition.setPassMemo(deliverContent);
            deliverOwnerAddition.setPassUserId(userId);
            deliverOwnerAddition.setIsAttention(false);
            deliverOwnerAddition.setIsTransmit(false);
            deliverOwnerAddition.setIsPassed(true);
            deliverOwnerAddition.setIsRestart(false);
            deliverOwnerAddition.setIsAuthorize(false);

            proxy.deliverWorkflow(deliverOwner, deliverOwnerAddition);

            AttentionProxy attentionProxy = new AttentionProxy();
            String creatorName = HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname();
            String userName = HrCache.getInstance().getUser(userId).getFname();
            String title = new StringBuilder("流程：").append(wfInstance.getFname()).toString();
            String memo = "";
            if (StringUtils.isBlank(deliverContent)) {
                memo = new StringBuilder(String.valueOf(userName)).append("给您转交了一个流程，无转交意见").toString();
            } else {
                memo = new StringBuilder(String.valueOf(userName)).append("给您转交了一个流程，转交意见为：").append(CommonUtils.getHtmlToText(deliverContent)).toString();
            }
            String content = wfInstance.getContent();
            String url = new StringBuilder("op=toWorkflowManager&ownerId=").append(deliverOwner.getFid()).append("&tid=").append(toUserId).toString();

            AttentionBase attentionBase = new AttentionBase();
            attentionBase.setFid(UUID.randomUUID().toString());
            attentionBase.setSenddate(new Date());
            attentionBase.setUserid(deliverOwner.getUserId());
            attentionBase.setSenderid(userId);
            attentionBase.setTitle(title);
            attentionBase.setMemo(memo);
            attentionBase.setContent(content);
            attentionBase.setUrl(url);
            attentionBase.setMessagetype("1");
            attentionBase.setRelativeId(wfInstance.getFid());

            attentionProxy.sendAttention(attentionBase);

            OperateLogManager.addOperation(request, "转交工作流", true,
					19);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "转交工作流", false,
					19);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

    /**
     * 流程退回重发
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward workflowNeedRestart(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response) {
        // Returns a flow for restart. The current owner's node action runs as a disagreement with
        // the chief text "退回重发". On success the flow gets status 6, the owner's addition records
        // the restart and its memo, and users are notified.
        String userId = RequestUtil.getUserId(request);
        String ownerId = request.getParameter("ownerId");
        String content = request.getParameter("content");

        WorkflowProxy proxy = new WorkflowProxy();

        WfInstanceOwner owner = null;
        try {
            owner = proxy.getWfInstanceOwnerById(ownerId);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        WorkNodeParam param = new WorkNodeParam();
        param.setAgree(false);
        param.setAnswerChief("退回重发");
        param.setAnswerContent(content);
        param.setUserId(userId);
        param.setOwnerId(ownerId);
        param.setNodeId(owner.getNodeId());

        WorkflowEngineer engineer = WorkflowFactory.getInstance().getDefaultEngineer();
        WorkflowModule module = new WorkflowModule();
        WfInstanceNode node = null;

        try {
            WfInstance wfInstance = proxy.getWfInstanceById(owner.getWfId());
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfInstance.getWfxml());
            instance.setWfInstance(wfInstance);
            instance.setEngineer(engineer);
            engineer.setWorkflowInstance(instance);

            node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
            WorkflowNode workflowNode = engineer.getWorkflowInstance().getNode(owner.getNodeId());
            // Engine setup matches workflowAnswer: the stored XML is parsed and linked both ways,
            // and the node's stored status is passed.
            NodeResult result = engineer.processNodeAction(workflowNode, node.getNodeStatus(), param);
            if (result.getExecStatus()) {
                //置流程为退回状态
                wfInstance.setFstatus(6);
                proxy.updateObject(wfInstance);

                //修改owner addition isRestart为true
                WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(ownerId);
                ownerAddition.setIsRestart(true);
                ownerAddition.setRestartMemo(content);
                proxy.updateObject(ownerAddition);

                // notifyUser is inside the main try, so its failure ends in the failure response
                // and a failed log entry. The two steps after it have their own tries and are only
                // logged.
                proxy.notifyUser(wfInstance, owner, userId);

                try {
                    owner.setAnswerContent(content);
                    proxy.answerAttention(wfInstance, owner, userId);
                } catch (Exception e) {
                    e.printStackTrace(LogUtil.getErrorStream(log));
                }

                try{
                    T6FlowProxy t6proxy = new T6FlowProxy();
                    t6proxy.updateT6Order(wfInstance);
                }catch(Exception e){
                    e.printStackTrace(LogUtil.getErrorStream(log));
                }

                ResponseUtil.writeSuccess(response);
            } else {
                ResponseUtil.writeFailed(response);
            }

            // The success log entry is written whenever no exception occurs, including when the
            // engine reported failure.
            OperateLogManager.addOperation(request, "退回工作流", true,
					19);
        } catch (Exception e) {
        	OperateLogManager.addOperation(request, "退回工作流", false,
					19);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }

        return null;
    }

    /**
     * 浏览回复消息
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward seeAnswerNotify(ActionMapping mapping, ActionForm form,
                                         HttpServletRequest request, HttpServletResponse response){
        // Marks the flow's answer notifications with status true, then renders the view page
        // through seeWorkflow. If marking fails, the error page is returned without loading the
        // view.
        String returnUrl = "error";

        String notifyId = request.getParameter("notifyId");
        String wfId = request.getParameter("wfId");

        WorkflowProxy proxy = new WorkflowProxy();

        try{
            proxy.updateWfAnswerNotifyStatus(wfId, true);
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            return mapping.findForward(returnUrl);
        }

        try{
            // dispatchMethod invokes seeWorkflow in this request; only the returned forward's name
            // is kept and looked up again.
            returnUrl = dispatchMethod(mapping, form, request, response, "seeWorkflow").getName();
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }

    /**
     * 进入查看通知流程页面
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward seeNotifyWorkflow(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request, HttpServletResponse response) {
        // Renders the view through seeWorkflow first. Only when that succeeds is the notified
        // owner record marked finished, so a failed view leaves the notification unfinished.
        String returnUrl = "error";
        String ownerId = request.getParameter("ownerId");

        WorkflowProxy proxy = new WorkflowProxy();
        ActionForward forward = seeWorkflow(mapping, form, request, response);
        if (StringUtils.equalsIgnoreCase(returnUrl, forward.getName())) {
            return mapping.findForward(returnUrl);
        } else {
            try {
                WfInstanceOwner owner = proxy.getWfInstanceOwnerById(ownerId);
                owner.setIsfinished(true);
                proxy.updateWfInstanceOwner(owner);

                returnUrl = forward.getName();
            } catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
            }
            return mapping.findForward(returnUrl);
        }
    }

    /**
     * 进入查看流程页面
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward seeWorkflow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Read-only view of a flow. Loads the instance, addition, attachments, related files, the
        // module parsed from the instance XML, owners per node from the initor node onward, and
        // per-owner additions, feedback, attachments and related files. Unlike toWorkflowManager,
        // the viewer's own owner record gets the full set too.
        String returnUrl = "error";
        String wfId = request.getParameter("wfId");

        WorkflowProxy proxy = new WorkflowProxy();
        UploadProxy uploadProxy = new UploadProxy();
        RelateFileProxy relateFileProxy = new RelateFileProxy();
        try {
            WfInstance wfInstance = proxy.getWfInstanceById(wfId);
            WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
            List<AccessoryBase> acceList = uploadProxy.getAccessorys(wfId);
            List<FileBase> relateFileList = relateFileProxy.getRelateFile(wfId);
            WorkflowModule workflowModule = new WorkflowModule();
            WfModule wfModule = proxy.getWfModuleById(wfInstance.getModuleId());
            Document wfXml = DocumentHelper.parseText(wfInstance.getWfxml());
            workflowModule.parseInstanceXml(wfXml);
            workflowModule.setWfModule(wfModule);
            Map<String, List<WfInstanceOwner>> ownerMap = new HashMap<String, List<WfInstanceOwner>>();
            WorkflowNode initorNode = workflowModule.getInitorNode();
            // Owners are collected from the nodes after the initor node, as in toWorkflowManager,
            // but over WorkflowModule's node map.
            this.searchWfInstanceOwnerByNode(initorNode, workflowModule.getNodes(), ownerMap);
            Map<String, List<WfInstanceOwnerFeedback>> onwerFeedbackMap = new HashMap<String, List<WfInstanceOwnerFeedback>>();
            Map<String, List<FileBase>> onwerRelateFileMap = new HashMap<String, List<FileBase>>();
            Map<String, List<AccessoryBase>> onwerAccessoryMap = new HashMap<String, List<AccessoryBase>>();
            Map<String, WfInstanceOwnerAddition> ownerAdditionMap = new HashMap<String, WfInstanceOwnerAddition>();
            List<WfInstanceOwner> ownerList = proxy.getWfInstanceOwnerByWfId(wfId);
            for (WfInstanceOwner wfOwner : ownerList) {
                WfInstanceOwnerAddition ownerAddition = proxy.getWfInstanceOwnerAddition(wfOwner.getFid());
                ownerAdditionMap.put(wfOwner.getFid(), ownerAddition);
                List<WfInstanceOwnerFeedback> feedbackList = proxy.searchOwnerFeedback(wfOwner.getFid());
                if (feedbackList != null && feedbackList.size() > 0) {
                    onwerFeedbackMap.put(wfOwner.getFid(), feedbackList);
                }
                List<AccessoryBase> onwerAccessoryList = uploadProxy.getAccessorys(wfOwner.getFid());
                onwerAccessoryMap.put(wfOwner.getFid(), onwerAccessoryList);
                List<FileBase> onwerRelateFileList = relateFileProxy.getRelateFile(wfOwner.getFid());
                onwerRelateFileMap.put(wfOwner.getFid(), onwerRelateFileList);
            }
            //加载流程节点的状态
            Map<String, WfInstanceNode> wfNodeMap = new HashMap<String, WfInstanceNode>();
            for (String nodeId : workflowModule.getNodes().keySet()) {
                WfInstanceNode wfNode = proxy.getWfInstanceNodeByNodeId(nodeId);
                if (wfNode != null) {
                    wfNodeMap.put(nodeId, wfNode);
                }
            }
            request.setAttribute("relateFileList", relateFileList);
            request.setAttribute("acceList", acceList);
            request.setAttribute("ownerAdditionMap", ownerAdditionMap);
            request.setAttribute("ownerMap", ownerMap);
            request.setAttribute("ownerFeedbackMap", onwerFeedbackMap);
            request.setAttribute("wfNodeMap", wfNodeMap);
            request.setAttribute("workflowModule", workflowModule);
            //当前流程实例
            request.setAttribute("wfInstance", wfInstance);
            //当前流程实例附加信息
            request.setAttribute("wfInstanceAddition", wfInstanceAddition);
            //加入新的关联信息
            request.setAttribute("onwerRelateFileMap", onwerRelateFileMap);
            request.setAttribute("onwerAccessoryMap", onwerAccessoryMap);

            returnUrl = "seeWorkflow";
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }

    /**
     * 进入查看检索流程页面
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward seeSearchWorkflow(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request, HttpServletResponse response) {
        // Reuses seeWorkflow's attributes and only switches to a different page forward on
        // success.
        String returnUrl = "error";
        ActionForward forward = seeWorkflow(mapping, form, request, response);
        if (StringUtils.equalsIgnoreCase(forward.getName(), returnUrl)) {
            return mapping.findForward(returnUrl);
        }
        returnUrl = "seeSearchWorkflow";
        return mapping.findForward(returnUrl);
    }

    /**
     * 进入查看检索流程页面(只显示文档内容)
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward seeWorkflowMini(ActionMapping mapping, ActionForm form,
                                         HttpServletRequest request, HttpServletResponse response) {
        // Same attributes as seeWorkflow, sent to the compact page that shows only the document.
        String returnUrl = "error";
        ActionForward forward = this.seeWorkflow(mapping, form, request, response);
        if (StringUtils.equalsIgnoreCase(forward.getName(), returnUrl)) {
            return mapping.findForward(returnUrl);
        }
        returnUrl = "seeWorkflowMini";
        return mapping.findForward(returnUrl);
    }

    /**
     * 流程-检索流程
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward searchWorkflow(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response) {
        // Searches flows visible to the user by sender, receiver, name, state and date range, with
        // paging. A blank session user gets the failure response at once.
        String userId = RequestUtil.getUserId(request);
        if (StringUtils.isBlank(userId)) {
            ResponseUtil.writeFailed(response);
            return null;
        }
        String sendUser = request.getParameter("sendUser");
        String recieverUser = request.getParameter("recieverUser");
        String fname = StringUtils.trimToEmpty(request.getParameter("fname"));
        String wfstates = request.getParameter("wfstates");
        // An empty wfstates means state 0; a non-numeric value throws outside any try.
        int state = StringUtils.isNotEmpty(wfstates) ? Integer.parseInt(wfstates) : 0;
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");
        String rowCount = request.getParameter("rowCount");
        String page = request.getParameter("page");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");

        // Blank rowCount defaults to 20, so page 2 gives startRow 20.
        if (StringUtils.isBlank(rowCount)) {
            rowCount = "20";
        }

        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);

        } else {
            sort.setSortName("createDate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
        } else {
            page = "1";
        }

        WorkflowProxy proxy = new WorkflowProxy();
        List<Bean> wfInstanceBeanList = null;
        int count = 0;
        try {
            List<WfInstance> wfInstanceList = proxy.searchWorkflow(userId, sendUser, recieverUser, fname, startDate, endDate, startRow,
                    Integer.parseInt(rowCount), sort, state);
            wfInstanceBeanList = createSearchWorkflowResult(wfInstanceList);

            // The count uses the same filters but no sort and no paging.
            count = proxy.searchWorkflowCount(userId, sendUser, recieverUser, fname, startDate, endDate, state);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        PaginationInfo pageInfo = new PaginationInfo(request, count, Integer.parseInt(rowCount), page);
        TableValue table = new TableValue();
        table.setDatasetName("workflowList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(wfInstanceBeanList);

        FormValue formValue = new FormValue();
        formValue.addValue("page", page);
        formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            data = jr.toJsonString();
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 获取表单列表
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showFormList(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response) {
        // Pages form definitions with a fixed size of 10. page 4 gives startRow 30. Default sort
        // is buiddate descending.
        String page = request.getParameter("page");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");

        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        } else {
            sort.setSortName("buiddate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if (StringUtils.isNotBlank(page)) {
            startRow = (Integer.parseInt(page) - 1) * 10;
        } else {
            page = "1";
        }

        WorkflowProxy proxy = new WorkflowProxy();


        BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid", "fname", "createName", "createDate"});

        List<Bean> formBeanList = new ArrayList<Bean>();
        int count = 0;
        try {
            // Each form becomes a bean whose builder is reported as createName and whose build
            // date is formatted as createDate.
            List<FormBase> formList = proxy.getFormBase(startRow, 10, sort);
            count = proxy.getFormBaseCount();

            for (FormBase formBase : formList) {
                Bean bean = workflowBeanWrapper.getBean("formBase");
                bean.setString("fid", formBase.getFid());
                bean.setString("fname", formBase.getFname());
                bean.setString("createName", formBase.getBuilder());
                bean.setString("createDate", CommonUtils.format(formBase.getBuiddate(), Constants.simpleDateFormate[1]));
                formBeanList.add(bean);
            }

        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        PaginationInfo pageInfo = new PaginationInfo(request, count, 10, page);
        TableValue table = new TableValue();
        table.setDatasetName("formList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(formBeanList);

        FormValue formValue = new FormValue();
        formValue.addValue("page", page);
        formValue.addValue("formNextPage", pageInfo.getNextPageIndex());
        formValue.addValue("formPrePage", pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addTableValue(table);
        jr.setFormValue(formValue);

        String data = null;

        try {
            data = jr.toJsonString();
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 获取表单报表列表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward searchReportList(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response){
        // Pages report definitions with a fixed size of 10, passing the ReportBase entities
        // themselves as table data. createDate is formatted by JsonResult through addFormatValue.
        String page = request.getParameter("page");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");

        Sort sort = new Sort(request);
        if(StringUtils.isNotBlank(sortName)&&StringUtils.isNotBlank(sortType)){
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        }else{
            sort.setSortName("createDate");
            sort.setSortType("desc");
        }
        int startRow = 0;
        if(StringUtils.isNotBlank(page)){
            startRow = (Integer.parseInt(page)-1)*10;
        }else{
            page = "1";
        }

        WorkflowProxy proxy = new WorkflowProxy();

        List<ReportBase> reportList = null;
        int count = 0;
        try{
            reportList = proxy.getReportBase(startRow, 10, sort);
            count = proxy.getReportBaseCount();
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        PaginationInfo pageInfo = new PaginationInfo(request, count,10, page);
        TableValue table = new TableValue();
        table.setDatasetName("reportList");
        table.setSort(sort);
        table.setPageInfos(pageInfo);
        table.setTableDatas(reportList);

        FormValue formValue = new FormValue();
        formValue.addValue("page", page);
        formValue.addValue("reportNextPage", pageInfo.getNextPageIndex());
        formValue.addValue("reportPrePage", pageInfo.getPrevPageIndex());

        JsonResult jr = new JsonResult();
        jr.addTableValue(table);
        jr.setFormValue(formValue);
        jr.addFormatValue("createDate", Constants.simpleDateFormate[1]);

        String data = null;

        try{
            data = jr.toJsonString();
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        ResponseUtil.write(response, data);
        return null;
    }

    /**
     * 进入创建表单报表页面
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toCreateReportForm(ActionMapping mapping, ActionForm form,
                                            HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        // Lists the field names parsed from the form's HTML, plus DEFAULT_FIELD, so a report can
        // always use the creation time that sendWorkflow writes as a datetime.
        String formId = request.getParameter("formId");
        WorkflowProxy proxy = new WorkflowProxy();

        try{
            FormBase formBase = proxy.getFormBaseById(formId);

            Set<String> fieldList = WorkflowUtils.parseFormToField(formBase.getHtml());
            fieldList.add(DEFAULT_FIELD);

            request.setAttribute("fieldList", fieldList);
            request.setAttribute("formId", formId);
            returnUrl = "toCreateReportForm";
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }

    /**
     * 保存报表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward saveReportForm(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response){
        // Creates a report with its author settings and fields in one saveReport call. fileds and
        // sumTypes are parallel comma lists: "a,b" with "0,1" gives field a with sumType 0 (no
        // totals) and field b with sumType 1. userIds is stored exactly as sent.
        boolean isAll = Boolean.parseBoolean(request.getParameter("isAll"));
        String reportName = request.getParameter("reportName");
        String formId = request.getParameter("formId");
        String userId = request.getParameter("userIds");
        String filed = request.getParameter("fileds");
        String sumType = request.getParameter("sumTypes");//0:无统计
        String[] sumTypes = StringUtils.split(sumType, ",");
        String[] fileds = StringUtils.split(filed, ",");

        ReportBase reportBase = new ReportBase();
        reportBase.setFid(UUID.randomUUID().toString());
        reportBase.setFormId(formId);
        reportBase.setReportName(reportName);
        reportBase.setCreateDate(new Date());

        ReportAuthor reportAuthor = new ReportAuthor();
        reportAuthor.setFid(UUID.randomUUID().toString());
        reportAuthor.setIsAll(isAll);
        reportAuthor.setReportId(reportBase.getFid());
        reportAuthor.setUserIds(userId);

        List<ReportField> reportFieldList = new ArrayList<ReportField>();
        // Each field gets its own random id and points at the new report's fid.
        for(int i =0;i<fileds.length;i++){
            ReportField reportField = new ReportField();
            reportField.setFid(UUID.randomUUID().toString());
            reportField.setFieldName(fileds[i]);
            reportField.setReportId(reportBase.getFid());
            reportField.setSumType(Integer.parseInt(sumTypes[i]));
            reportFieldList.add(reportField);
        }
        WorkflowProxy proxy = new WorkflowProxy();
        try{
            proxy.saveReport(reportBase, reportAuthor, reportFieldList);
            OperateLogManager.addOperation(request, "添加工作流报表", true,
					19);
            ResponseUtil.writeSuccess(response);
        }catch(Exception e){
            OperateLogManager.addOperation(request, "添加工作流报表", false,
					19);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }

        return null;
    }

    /**
     * 进入编辑表单报表页面
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toEditReportForm(ActionMapping mapping, ActionForm form,
                                          HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        // Loads a report for editing with its author settings, fields and the form's field names,
        // plus DEFAULT_FIELD. When the report is not open to all, user ids are resolved to names.
        String reportId = request.getParameter("reportId");
        WorkflowProxy proxy = new WorkflowProxy();
        try{
            ReportBase reportBase = (ReportBase)proxy.getObjectById(ReportBase.class, reportId);
            ReportAuthor reportAuthor = proxy.getReportAuthor(reportId);
            List<ReportField> reportFieldList = proxy.getReportField(reportId);

            FormBase formBase = proxy.getFormBaseById(reportBase.getFormId());

            Map<String, String> fieldMap = WorkflowUtils.parseFormContent(formBase.getHtml());
            fieldMap.put(DEFAULT_FIELD, "");//添加默认的创建时间

            if(!reportAuthor.getIsAll()){
                String[] userIds = StringUtils.split(reportAuthor.getUserIds(), ",");
                StringBuffer userNames = new StringBuffer("");
                //得到用户名
                for(String userId:userIds){
                    HrUser user = HrCache.getInstance().getUser(userId);
                    userNames.append(user.getFname()).append(",");
                }
                request.setAttribute("userIds", reportAuthor.getUserIds());
                request.setAttribute("userNames", userNames);
            }

            request.setAttribute("fieldList", fieldMap.keySet());
            request.setAttribute("reportBase", reportBase);
            request.setAttribute("reportAuthor", reportAuthor);
            request.setAttribute("reportFieldList", reportFieldList);
            returnUrl = "toEditReportForm";
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(returnUrl);
    }

    /**
     * 编辑报表属性
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward editReportForm(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response){
        // Updates a report's name, author settings and fields. A missing report logs a failed edit
        // under the "编辑" text and stops; the update result is logged under "修改".
        String reportId = request.getParameter("reportId");
        boolean isAll = Boolean.parseBoolean(request.getParameter("isAll"));
        String reportName = request.getParameter("reportName");
        String userId = request.getParameter("userIds");
        String filed = request.getParameter("fileds");
        String sumType = request.getParameter("sumTypes");//0:无统计
        String[] sumTypes = StringUtils.split(sumType, ",");
        String[] fileds = StringUtils.split(filed, ",");

        WorkflowProxy proxy = new WorkflowProxy();
        ReportBase reportBase = null;
        try{
            reportBase = proxy.getReportBase(reportId);
            if(reportBase==null){
                OperateLogManager.addOperation(request, "编辑工作流报表", false,
						19);
                ResponseUtil.writeFailed(response);
                return null;
            }
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        //设置报表名称
        reportBase.setReportName(reportName);

        ReportAuthor reportAuthor = null;
        try{
            reportAuthor = proxy.getReportAuthor(reportId);
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        reportAuthor.setIsAll(isAll);
        reportAuthor.setUserIds(userId);

        // Fields are rebuilt from the request with new ids and passed to updateReport together
        // with the report and author.
        List<ReportField> reportFieldList = new ArrayList<ReportField>();
        for(int i =0;i<fileds.length;i++){
            ReportField reportField = new ReportField();
            reportField.setFid(UUID.randomUUID().toString());
            reportField.setFieldName(fileds[i]);
            reportField.setReportId(reportBase.getFid());
            reportField.setSumType(Integer.parseInt(sumTypes[i]));
            reportFieldList.add(reportField);
        }
        try{
            proxy.updateReport(reportBase, reportAuthor, reportFieldList);
            OperateLogManager.addOperation(request, "修改工作流报表", true,
					19);
            ResponseUtil.writeSuccess(response);
        }catch(Exception e){
            OperateLogManager.addOperation(request, "修改工作流报表", false,
					19);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    /**
     * 删除报表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward deleteReport(ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request, HttpServletResponse response){
        // Deletes a report after checking that it exists; a missing report is logged as a failed
        // delete.
        String reportId = request.getParameter("reportId");
        WorkflowProxy proxy = new WorkflowProxy();
        try{
            ReportBase reportBase = proxy.getReportBase(reportId);
            if(reportBase==null){
            	OperateLogManager.addOperation(request, "删除工作流报表", false,
						19);
                ResponseUtil.writeFailed(response);
                return null;
            }

            proxy.deleteReport(reportId);
            OperateLogManager.addOperation(request, "删除工作流报表", true,
					19);
            ResponseUtil.writeSuccess(response);
        }catch(Exception e){
        	OperateLogManager.addOperation(request, "删除工作流报表", false,
					19);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }

        return null;
    }

    /**
     * 进入工作流报表列表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toWorkflowReportList(ActionMapping mapping, ActionForm form,
                                              HttpServletRequest request, HttpServletResponse response){
        String returnUrl = "error";
        // Lists the reports available to the current user for the report menu page.
        String userId = RequestUtil.getUserId(request);
        WorkflowProxy proxy = new WorkflowProxy();
        try{
            List<ReportBase> reportBaseList = proxy.searchReportBase(userId);
            request.setAttribute("reportBaseList", reportBaseList);
            returnUrl = "toWorkflowReportList";
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return mapping.findForward(returnUrl);
    }

    /**
     * 显示工作流报表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showWorkflowReport(ActionMapping mapping, ActionForm form,
                                            HttpServletRequest request, HttpServletResponse response){
        // returnUrl starts as the report page, so even when loading fails the same page is shown,
        // without data.
        String returnUrl = "showWorkflowReport";
        String reportId = request.getParameter("reportId");

        String sendUser = request.getParameter("sendUser");
        String sendUnit = request.getParameter("sendUnit");//发布部门
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");

        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");

        //未指定结束日期时默认查询最近30天
        if(endDate==null ||"".equals(endDate)){
        	Date d=new Date();
        	endDate=ServerUtils.format(d, "yyyy-MM-dd");
        	d.setDate(d.getDate()-30);
        	startDate=ServerUtils.format(d, "yyyy-MM-dd");
        }


        Sort sort = new Sort(request);
        if(StringUtils.isNotBlank(sortName)&&StringUtils.isNotBlank(sortType)){
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        }else{
            // The default sort column is the DEFAULT_FIELD column written at send time.
            sort.setSortName(DEFAULT_FIELD);
            sort.setSortType("desc");
        }

        WorkflowProxy proxy = new WorkflowProxy();
        try{
            List<ReportField> fields = proxy.getReportField(reportId);//获取报表所有字段
            List<DynaBean> reportBeanList = proxy.searchWorkflowReport(reportId, sendUser, sendUnit, startDate, endDate, sort);

            Map<String,Object> totalMap = new HashMap<String,Object>();//存储字段与该字段统计值的Map

            for(ReportField field:fields){
                // Fields with sumType 0 get no total; the others are totalled by the proxy over
                // the loaded rows and keyed by field name.
                if(field.getSumType()==0){
                    continue;
                }
                //计算统计值
                Object value = proxy.totalData(field,reportBeanList);
                totalMap.put(field.getFieldName(), value);
            }

            request.setAttribute("totalMap", totalMap);
            request.setAttribute("fields", fields);
            request.setAttribute("reportBeanList", reportBeanList);
            returnUrl = "showWorkflowReport";
        }catch(Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return mapping.findForward(returnUrl);
    }

    /**
     * 反馈审批结果意见
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward workflowOwnerFeedback(ActionMapping mapping, ActionForm form,
                                               HttpServletRequest request, HttpServletResponse response){
        // Stores one feedback entry from the current user against an owner record, with the server
        // time.
        String userId = RequestUtil.getUserId(request);
        String ownerId = request.getParameter("ownerId");
        String content = request.getParameter("content");

        WfInstanceOwnerFeedback feedback = new WfInstanceOwnerFeedback();
        feedback.setFid(UUID.randomUUID().toString());
        feedback.setCreateDate(new Date());
        feedback.setFeedbackContent(content);
        feedback.setUserId(userId);
        feedback.setOwnerId(ownerId);

        WorkflowProxy proxy = new WorkflowProxy();
        try{
            proxy.saveObject(feedback);
            OperateLogManager.addOperation(request,"反馈工作流审批结果意见", true,
					19);
            ResponseUtil.writeSuccess(response);
        }catch(Exception e){
            OperateLogManager.addOperation(request,"反馈工作流审批结果意见", false,
					19);
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return null;
    }

    /**
     * 获取对于流程owner反馈的意见信息
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward searchOwnerFeedback(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response){
        // Returns an owner's feedback entries as JSON; createDate is formatted and userId is
        // rendered through the "username" format.
        String ownerId = request.getParameter("ownerId");

        WorkflowProxy proxy = new WorkflowProxy();
        List<WfInstanceOwnerFeedback> feedbackList = null;
        try{
            feedbackList = proxy.searchOwnerFeedback(ownerId);
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
            return null;
        }
        TableValue table = new TableValue();
        table.setDatasetName("feedbackList");
        table.setTableDatas(feedbackList);

        JsonResult jr = new JsonResult();
        jr.addFormatValue("createDate", Constants.simpleDateFormate[1]);
        jr.addFormatValue("userId", "username");
        jr.addTableValue(table);
        try{
            String data = jr.toJsonString();
            ResponseUtil.write(response, data);
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return null;
    }

    /**
     * 查询流程任务人的一些附加信息（是否转发、是否转交等）
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward searchWfInstanceOwnerAddition(ActionMapping mapping, ActionForm form,
                                                       HttpServletRequest request, HttpServletResponse response){
        // Returns one row describing whether the task was forwarded, passed or authorized. Names
        // are resolved from HrCache only where the matching flag is true or the id is non-blank.
        String ownerId = request.getParameter("ownerId");
        String userId = RequestUtil.getUserId(request);

        WorkflowProxy proxy = new WorkflowProxy();
        WfInstanceOwnerAddition ownerAddition = null;
        try{
            ownerAddition = proxy.getWfInstanceOwnerAddition(ownerId);
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
            return null;
        }

        BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"isTransmit","isPassed","isAuthorize","transmitUser","passUser","authorizeUser","authorize","transmitMemo","passMemo"});

        Bean bean = null;
        try{
            bean = beanWrapper.getBean("ownerAddition");
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
            return null;
        }
        // Flags are sent as the strings "true" or "false", read from the addition's Boolean
        // getters.
        bean.setString("isTransmit", String.valueOf(ownerAddition.getIsTransmit()));
        if(ownerAddition.getIsTransmit()){
            bean.setString("transmitUser", HrCache.getInstance().getUser(ownerAddition.getTransmitUserId()).getFname());
        }

        bean.setString("isPassed", String.valueOf(ownerAddition.getIsPassed()));
        if(ownerAddition.getIsPassed()){
            bean.setString("passUser", HrCache.getInstance().getUser(ownerAddition.getPassUserId()).getFname());
        }

        bean.setString("isAuthorize", String.valueOf(ownerAddition.getIsAuthorize()));
        if(StringUtils.isNotBlank(ownerAddition.getAuthorizeUserId())){
            bean.setString("authorizeUser", HrCache.getInstance().getUser(ownerAddition.getAuthorizeUserId()).getFname());
        }
        if(StringUtils.isNotBlank(ownerAddition.getAuthorize())){
            bean.setString("authorize", HrCache.getInstance().getUser(ownerAddition.getAuthorize()).getFname());
        }

        bean.setString("transmitMemo", ownerAddition.getTransmitMemo());
        bean.setString("passMemo", ownerAddition.getPassMemo());

        List<Bean> ownerAdditionList = new ArrayList<Bean>();
        ownerAdditionList.add(bean);

        TableValue table = new TableValue();
        table.setDatasetName("ownerAddition");
        table.setTableDatas(ownerAdditionList);

        JsonResult jr = new JsonResult();
        jr.addTableValue(table);

        try{
            String data = jr.toJsonString();
            ResponseUtil.write(response, data);
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return null;
    }

    /**
     * 关联文件导航
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showSelectfileBox(ActionMapping mapping, ActionForm form,
                                           HttpServletRequest request, HttpServletResponse response){
        // Only renders the related-file picker page.
        String returnUrl = "showSelectfileBox";

        return mapping.findForward(returnUrl);
    }
    /**
     * 是否存在流程报表
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward isExistReport(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request, HttpServletResponse response){
        // Writes "noExist" when no report has this id, the success response when one does, and the
        // failure response when the lookup throws.
        String reportId = request.getParameter("reportId");
        try{
        	WorkflowProxy wfp=new WorkflowProxy();
        	ReportBase reportBase = (ReportBase)wfp.getObjectById(ReportBase.class, reportId);
        	if(reportBase==null){
                ResponseUtil.write(response, "noExist");
        	}else{
        		 ResponseUtil.writeSuccess(response);
        	}
        }catch(Exception e){
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return null;
    }

}

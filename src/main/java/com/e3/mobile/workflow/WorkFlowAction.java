/*
 * Serves the mobile client's workflow screens as a Struts DispatchAction: listing a user's pending
 * tasks page by page, showing an instance's detail with an HTML table of its node history,
 * answering or sending back a task through the workflow engine, forwarding, mail-forwarding or
 * handing a task to other users, and looking up where an owner's task came from. Every public
 * handler except toKnowledgeShow first checks the request with MobileUtils and uses the
 * server_nonce parameter as the acting user id. Each writes its reply straight to the response and
 * returns null. The detail handlers gather per-node owners through the recursive
 * searchWfInstanceOwnerByNode, plus owner additions and feedback keyed by owner id, and hand these
 * maps to wfNode, which renders the history table. The class holds no fields of its own, and each
 * call creates fresh proxies.
 */
package com.e3.mobile.workflow;

import com.e3.Constants;
import com.e3.json.JsonResult;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.mobile.MobileUtils;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.manager.UploadProxy;
import com.e3.model.relatefile.RelateFileProxy;
import com.e3.model.workflow.FlowFormProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.FileBase;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfInstanceAddition;
import com.e3.orm.e3.WfInstanceNode;
import com.e3.orm.e3.WfInstanceOwner;
import com.e3.orm.e3.WfInstanceOwnerAddition;
import com.e3.orm.e3.WfInstanceOwnerFeedback;
import com.e3.orm.e3.WfModule;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;
import com.e3.workflow.WorkflowUtils;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowInstance;
import com.e3.workflow.base.WorkflowModule;
import com.e3.workflow.base.WorkflowNode;
import com.e3.workflow.engineer.WorkflowEngineer;
import com.e3.workflow.engineer.WorkflowFactory;
import com.e3.workflow.node.WorkNode;
import com.e3.workflow.node.WorkNodeParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JsonConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Struts calls the public method whose name matches the dispatch parameter set in the action
 * mapping. Every handler returns null rather than an ActionForward, so whatever it wrote to the
 * response is the whole reply.
 */
public class WorkFlowAction extends DispatchAction {

    /**
     * Lists the caller's pending tasks. All of them are fetched in one query, converted to beans,
     * sorted again by creation date, and only then cut to the window given by the start and number
     * parameters.
     */
    public ActionForward process(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // server_nonce is used both as the token passed to checkServerNonce and as the id of the
        // acting user for the task query.
        String userId = request.getParameter("server_nonce");
        //获取数据范围
        String start=request.getParameter("start");
        String number=request.getParameter("number");
        // Defaults give the first page of ten. A single parse failure resets both values: start=5
        // with number=abc yields istart 0 and inumber 10, even though start parsed.
        int istart=0;
        int inumber=10;
        try {
            istart=Integer.parseInt(start);
            inumber=Integer.parseInt(number);
        } catch (Exception e) {
            istart=0;
            inumber=10;
        }
        
        // The paging parameters are parsed before these checks, but nothing is queried until both
        // checks pass. If either check fails, the handler returns with nothing further written.
        if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        WorkflowProxy proxy = new WorkflowProxy();
        List<WfInstanceOwner> ownerList;
        // The Sort is built from the request, but its name and direction are then overwritten, so
        // the database order is always newest received first.
        Sort sort = new Sort(request);
        sort.setSortName("recieveDate");
        sort.setSortType("desc");
        try {
            // The query gets -1 for both paging arguments instead of the requested window. The
            // window is applied later, inside createTaskWorkflowData.
            ownerList = proxy.searchTaskWorkflow(userId, sort, -1, -1);
            String strBody = createTaskWorkflowData(ownerList, response,istart,inumber);
            // Only a failure while writing the success reply lands here. Failures in the search or
            // in building the body are caught by the outer catch, which logs them and writes a
            // different failure text.
            try {
                ResponseUtil.write(response, MobileUtils.opSuccess("process", "", strBody));
            } catch (Exception e) {
                ResponseUtil.write(response, MobileUtils.opFailed("process", "查看流程列表"));
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.write(response, MobileUtils.opFailed("process", "查看流程列表错误"));
            return null;
        }
    }

    /**
     * Turns owner records into the list JSON. For each owner it loads the instance, resolves the
     * creator's display name through HrCache, and formats the creation date with
     * Constants.simpleDateFormate[1]. It then sorts and windows the list and serialises the fields
     * named in the wrapper.
     */
    private String createTaskWorkflowData(List<WfInstanceOwner> ownerList,
            HttpServletResponse response,int istart,int inumber) throws Exception {
        List taskWorkflowList = new ArrayList();
        WorkflowProxy proxy = new WorkflowProxy();
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil
                .buildBeanWrapper(new String[] { "wfId", "ownerId", "fname",
                        "createUserName", "createDate", "status" });
        try {
            // Each owner costs one instance lookup plus one HrCache lookup, so the work grows with
            // the full task count, not with the page size.
            for (WfInstanceOwner owner : ownerList) {
                String wfId = owner.getWfId();
                WfInstance wfInstance = proxy.getWfInstanceById(wfId);
                String userName = HrCache.getInstance().getUser(
                        wfInstance.getCreaterId()).getFname();
                String createDate = CommonUtils.format(wfInstance
                        .getCreateDate(), Constants.simpleDateFormate[1]);

                // A new bean is taken from the wrapper for every owner, so the entities added to
                // the list are separate objects.
                Bean workflowBean = workflowBeanWrapper.getBean("workflow");
                workflowBean.setString("wfId", wfInstance.getFid());
                workflowBean.setString("ownerId", owner.getFid());
                workflowBean.setString("fname", wfInstance.getFname());
                // status is always the literal "0" in this list, whatever the owner's node status
                // is.
                workflowBean.setString("status", "0");
                workflowBean.setString("createUserName", userName);
                workflowBean.setString("createDate", createDate);
                taskWorkflowList.add(workflowBean.getEntity());
            }
            // The list is sorted again by the formatted createDate text, descending, and windowed
            // with istart and inumber. The final order is therefore by instance creation, not by
            // the receive date used in the query.
            taskWorkflowList=Sort.sort(taskWorkflowList, "createDate", "desc", istart, inumber);

        } catch (Exception e) {
            throw e;
        }
        // The wrapper's field list fixes the JSON keys: wfId, ownerId, fname, createUserName,
        // createDate and status.
        String strBody = JsonUtil.listToJson(taskWorkflowList, null,
                workflowBeanWrapper);
        return strBody;
    }

    /**
     * Builds the detail record of instance wfId as seen by owner ownerId. The owner supplies
     * receiveDate and the current node, whose getWorkPassed becomes isDeliver. The rest comes from
     * the instance, its addition record, its form and the node history HTML made by wfNode.
     */
    public ActionForward processdetail(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        String userId = request.getParameter("server_nonce");
        if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        // Both ids come straight from the request. ownerId must name an owner whose node id is
        // found in the instance XML, because that node is cast to WorkNode further down.
        String wfId = request.getParameter("wfId");
        String ownerId = request.getParameter("ownerId");

        WorkflowProxy proxy = new WorkflowProxy();
        String strFile = "";
        String strAnswer = "";
        String phoneHTML = "";
        String strAttach = "";

        UploadProxy attachProxy = new UploadProxy();
        RelateFileProxy relateFileProxy = new RelateFileProxy();
        //查询附件
        List<AccessoryBase> accessorys = attachProxy.getAccessorys(wfId);
        if (accessorys != null) {
            strAttach = MobileUtils.buildAttachString(accessorys);
        }

        // These names are the JSON keys of the single record in the reply. Every key listed here
        // is given a value below.
        BeanWrapper workflowBeanWrapper = BeanWrapperUtil
                .buildBeanWrapper(new String[] { "wfId", "fname", "formid",
                        "detail", "phoneHTML", "receiveDate", "important",
                        "type", "createUserName", "createUnitName",
                        "createDate", "status", "fmemo", "answerlist",
                        "attach", "extra", "nodedetail","isDeliver"});
        List resultList = new ArrayList();
        try {
            
            // 取得流程附加信息
            WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
            // Importance codes map to labels: 0 gives "重要", 1 gives "紧急", and 2 or any other code
            // keeps "一般". For example, importance 3 is shown as "一般".
            String important = "一般";
            if(wfInstanceAddition.getImportance()==0){
                important = "重要";
            }else if(wfInstanceAddition.getImportance()==1){
                important="紧急";
            }else if(wfInstanceAddition.getImportance()==2){
                important="一般";
            }
            // 查询答复
            List<WfAnswer> wfAnswerList = proxy.getWfAnswer();
            if (wfAnswerList != null) {
                strAnswer = MobileUtils.buildAnwerString(wfAnswerList);
            }
            // 查询附文
            List<FileBase> relateFileList = relateFileProxy.getRelateFile(wfId);
            if (relateFileList != null) {
                strFile = MobileUtils.buildFileString(relateFileList);
            }

            WfInstance wfInstance = proxy.getWfInstanceById(wfId);
            String formId = wfInstance.getFormId();
            FlowFormProxy formProxy = new FlowFormProxy();
            // Only a non-blank form id triggers a form lookup. A missing form, or a form without
            // phone HTML, leaves phoneHTML empty.
            if (StringUtils.isNotEmpty(formId)
                    && StringUtils.isNotBlank(formId)) {
                FormBase formBase = formProxy.getFormBaseById(formId);
                if (formBase != null) {
                    phoneHTML = formBase.getPhonehtml() == null ? ""
                            : formBase.getPhonehtml();
                }
            }
            // The current owner gives the node id used to look up the current node in the parsed
            // instance. Its receive date is also shown in the record.
            WfInstanceOwner currOwner = proxy.getWfInstanceOwnerById(ownerId);
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfInstance.getWfxml());
            instance.setWfInstance(wfInstance);
            //当前节点
            WorkNode nd=(WorkNode) instance.getNode(currOwner.getNodeId());
            
            // A WorkflowModule is parsed from the same instance XML. Its node map and initiator
            // node drive both the owner walk below and the table rendering in wfNode.
            WorkflowModule workflowModule = new WorkflowModule();
            WfModule wfModule = proxy.getWfModuleById(wfInstance.getModuleId());
            Document wfXml = DocumentHelper.parseText(wfInstance.getWfxml());
            workflowModule.parseInstanceXml(wfXml);
            workflowModule.setWfModule(wfModule);

            //查询节点和负责人的关系
            Map<String, List<WfInstanceOwner>> ownerMap = new HashMap<String, List<WfInstanceOwner>>();
            WorkflowNode initorNode = workflowModule.getInitorNode();
            searchWfInstanceOwnerByNode(initorNode, workflowModule.getNodes(),
                    ownerMap);

            // One addition per owner of the instance, keyed by owner fid. wfNode reads each
            // owner's flags from this map.
            Map<String, WfInstanceOwnerAddition> ownerAdditionMap = new HashMap<String, WfInstanceOwnerAddition>();
            List<WfInstanceOwner> ownerList = proxy
                    .getWfInstanceOwnerByWfId(wfId);
            for (WfInstanceOwner wfOwner : ownerList) {
                WfInstanceOwnerAddition ownerAddition = proxy
                        .getWfInstanceOwnerAddition(wfOwner.getFid());
                ownerAdditionMap.put(wfOwner.getFid(), ownerAddition);
            }

            Map<String, WfInstanceNode> wfNodeMap = new HashMap<String, WfInstanceNode>();
            for (String nodeId : workflowModule.getNodes().keySet()) {
                WfInstanceNode wfNode = proxy
                        .getWfInstanceNodeByNodeId(nodeId);
                if (wfNode != null) {
                    wfNodeMap.put(nodeId, wfNode);
                }
            }

            //反馈
            Map<String, List<WfInstanceOwnerFeedback>> onwerFeedbackMap = new HashMap<String, List<WfInstanceOwnerFeedback>>();
            Map<String, List<FileBase>> onwerRelateFileMap = new HashMap<String, List<FileBase>>();
            Map<String, List<AccessoryBase>> onwerAccessoryMap = new HashMap<String, List<AccessoryBase>>();
            // Feedback lists are stored only when non-empty. wfNode can therefore treat a null
            // lookup as "no feedback" and skip the feedback row.
            for (WfInstanceOwner wfOwner : ownerList) {
                List<WfInstanceOwnerFeedback> feedbackList = proxy
                        .searchOwnerFeedback(wfOwner.getFid());
                if (feedbackList != null && feedbackList.size() > 0) {
                    onwerFeedbackMap.put(wfOwner.getFid(), feedbackList);
                }

                List<AccessoryBase> onwerAccessoryList = attachProxy
                        .getAccessorys(wfOwner.getFid());
                onwerAccessoryMap.put(wfOwner.getFid(), onwerAccessoryList);

                List<FileBase> onwerRelateFileList = relateFileProxy
                        .getRelateFile(wfOwner.getFid());
                onwerRelateFileMap.put(wfOwner.getFid(), onwerRelateFileList);
            }

            // The bean is filled only after every lookup has succeeded. Any failure above skips
            // straight to the catch, and no partial record is sent.
            Bean workflowBean = workflowBeanWrapper.getBean("workflow");
            workflowBean.setString("wfId", wfInstance.getFid());
            workflowBean.setString("formid", wfInstance.getFormId());
            // SysUtil.formatString is applied to the free-text fields detail, fmemo and phoneHTML
            // before they go into the bean.
            workflowBean.setString("detail", SysUtil.formatString(wfInstance
                    .getContent()));
            workflowBean.setString("fmemo", SysUtil.formatString(proxy.getWfInstanceAdditionByWfId(wfId).getOtherContent()));
            workflowBean.setString("phoneHTML", SysUtil
                    .formatString(phoneHTML));
            workflowBean.setString("attach", strAttach);
            workflowBean.setString("extra", strFile);
            workflowBean.setString("answerlist", strAnswer);
            workflowBean.setString("fname", wfInstance.getFname());
            workflowBean.setString("status", "0");
            workflowBean.setString("important", important);
            workflowBean.setString("type", wfModule.getCaption());
            // Creator and creating unit names are resolved through HrCache: the user from the
            // instance's creater id, the unit from the addition's creater unit id.
            workflowBean.setString("createUserName", HrCache.getInstance()
                    .getUser(wfInstance.getCreaterId()).getFname());
            workflowBean.setString("createUnitName", HrCache.getInstance()
            		.getUnit(wfInstanceAddition.getCreaterUnitId()).getFname());
            workflowBean.setString("createDate", CommonUtils.format(wfInstance
                    .getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
            // receiveDate belongs to the requesting owner, not to the instance, so two owners of
            // one instance see different values.
            workflowBean.setString("receiveDate", CommonUtils.format(currOwner
                    .getRecieveDate(), "yyyy-MM-dd HH:mm:ss"));
            // wfNode wraps any failure in a RuntimeException. That exception reaches the catch
            // below, and the whole request then answers with the process_detail failure.
            workflowBean.setString("nodedetail", wfNode(workflowModule,
                    ownerAdditionMap, wfInstance, ownerMap, onwerFeedbackMap,request));
            // String concatenation turns the current node's getWorkPassed value into text for the
            // isDeliver key.
            workflowBean.setString("isDeliver", nd.getWorkPassed()+"");
            resultList.add(workflowBean.getEntity());
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.write(response, MobileUtils.opFailed("process_detail",
                    "查看流程详细失败"));
            return null;
        }
        try {
            String strBody = JsonUtil.listToJson(resultList, null,
                    workflowBeanWrapper);
            ResponseUtil.write(response, MobileUtils.opSuccess("process_detail",
                    "", strBody));
        } catch (Exception e) {
            ResponseUtil.write(response, MobileUtils.opFailed("process_detail",
                    "查看流程详细失败"));
        }
        return null;
    }

    /**
     * Walks the instance graph depth-first from node along getInstanceNextNodeIds and records each
     * successor's owners under its node id. Ids missing from nodeMap are skipped, and nothing
     * beyond them is visited. For example, with initiator → A → B, the map ends as {A: owners of
     * A, B: owners of B}.
     */
    private void searchWfInstanceOwnerByNode(WorkflowNode node,
            Map<String, WorkflowNode> nodeMap,
            Map<String, List<WfInstanceOwner>> ownerMap) throws Exception {
        WorkflowProxy proxy = new WorkflowProxy();
        List<String> nextNodeIds = node.getInstanceNextNodeIds();
        try {
            for (String nextNodeId : nextNodeIds) {
                WorkflowNode nextNode = nodeMap.get(nextNodeId);
                if (nextNode != null) {
                    // A node reached by more than one path is queried and stored again. The later
                    // put replaces the earlier list with the result of the same query.
                    List<WfInstanceOwner> ownerList = proxy
                            .getWfInstanceOwnerByNodeId(nextNodeId);
                    // The owners are stored before the call recurses, so a node's entry exists
                    // before any of its successors' entries.
                    ownerMap.put(nextNodeId, ownerList);
                    searchWfInstanceOwnerByNode(nextNode, nodeMap, ownerMap);
                }
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Renders the node history as an HTML table. It has a header row with the status, person and
     * reply columns. After that, for each node on the path, it writes a title row spanning all
     * three columns, one row per owner, an optional feedback row, and a final row listing notified
     * users.
     */
    public String wfNode(WorkflowModule workflowModule,
            Map<String, WfInstanceOwnerAddition> ownerAdditionMap,
            WfInstance wfInstance,
            Map<String, List<WfInstanceOwner>> ownerMap,
            Map<String, List<WfInstanceOwnerFeedback>> ownerFeedbackMap,HttpServletRequest request) {
        StringBuffer sf = new StringBuffer();
        try {
            UploadProxy uploadProxy = new UploadProxy();
            RelateFileProxy relateFileProxy = new RelateFileProxy();
            sf
                    .append("<table style='border-collapse: collapse;font-size:10pt;width:95%'>");
            sf
                    .append("<tr style='background-color:#E3F7FC; color:#068;border: solid #cccccc 1px' >");
            sf.append("<td width='20%' style='border: solid #cccccc 1px'>");
            sf.append("状态");
            sf.append("</td><td width='20%' style='border: solid #cccccc 1px'>");
            sf.append("人员");
            sf
                    .append("</td><td align='center' style='border: solid #cccccc 1px'>");
            sf.append("回复");
            sf.append("</td></tr>");
            // The walk starts from the initiator node, which is only the starting point: its own
            // owners are never rendered.
            WorkflowNode node = workflowModule.getInitorNode();
            // A new SimpleDateFormat is made per call because SimpleDateFormat is not thread-safe,
            // and this action instance may serve several requests at once.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (true) {
                if (node != null
                        && node.getInstanceNextNodeIds() != null
                        && node.getInstanceNextNodeIds().size() > 0) {
                    // Only the first next-node id is followed. A node with several successors has
                    // only its first branch shown, and the loop ends when a node has no successors
                    // or the id is unknown to the module.
                    String nextNodeId = node.getInstanceNextNodeIds().get(0);
                    node = workflowModule.getNode(nextNodeId);
                    if (node == null) {
                        break;
                    }
                    // Owner lists come from the map built by searchWfInstanceOwnerByNode, which
                    // used the same module's node map. Any node that getNode finds here was
                    // therefore visited on that walk.
                    List<WfInstanceOwner> ownerList = ownerMap.get(nextNodeId);
                    sf.append("<tr bgcolor='#ccccff'>");
                    sf.append("<td  colspan='3' style='border: solid #cccccc 1px'>");
                    sf.append(node.getDes());
                    sf.append("</td>");
                    sf.append("</tr>");
                    // Names of notified owners are gathered with a trailing comma each. For
                    // example, "A,B," is later cut to "A,B" by dropping the last character. That
                    // removal only runs when hasNotifyUser is true, so the string is never empty
                    // at that point.
                    StringBuffer notifyUsers = new StringBuffer();
                    boolean hasNotifyUser = false;
                    for (WfInstanceOwner owner : ownerList) {
                        WfInstanceOwnerAddition ownerAddition = ownerAdditionMap
                                .get(owner.getFid());
                        List<AccessoryBase> onwerAccessoryList = uploadProxy
                                .getAccessorys(owner.getFid());
                        List<FileBase> onwerRelateFileList = relateFileProxy
                                .getRelateFile(owner.getFid());
                        String fontColor = "#000000";
                        // getIsNotify is checked for null before unboxing. A notified owner gets
                        // no row of its own, and the continue also skips its feedback row.
                        if (ownerAddition.getIsNotify() != null
                                && ownerAddition.getIsNotify().booleanValue()) {
                            notifyUsers.append(HrCache.getInstance().getUser(
                                    owner.getUserId()).getFname());
                            notifyUsers.append(",");
                            hasNotifyUser = true;
                            continue;
                        } else if (owner.getNodeStatus() == -1) {
                            fontColor = "#686868";
                            sf.append("<tr id='"+owner.getFid()+"'  bgcolor='#f9f9f9'>");
                        } else {                        	
                            sf.append("<tr id='"+owner.getFid()+"'>");
                        }

                        sf
                                .append("<td style='border: solid #cccccc 1px;color:")
                                .append(fontColor).append("'>");
                        // Status cell text: -1 shows "未到达", 0 shows "审批中", 1 shows the owner's
                        // answer brief, and any other status leaves the cell empty.
                        switch (owner.getNodeStatus()) {
                        case -1:
                            sf.append("未到达");
                            break;
                        case 0:
                            sf.append("审批中");
                            break;
                        case 1:
                            sf.append(owner.getAnswerBrief());
                            break;
                        default:
                            break;
                        }
                        sf
                                .append(" </td><td style='border: solid #cccccc 1px;color:")
                                .append(fontColor).append("'  >");
                        // The person's name becomes a link whenever the owner's addition shows the
                        // task was authorised, passed on, transmitted, or carries an authorize
                        // value. The link calls the client's psrc with the addition's ownerId, the
                        // same kind of id that searchWfInstanceOwnerAddition reads from its
                        // ownerId parameter.
                        if (ownerAddition.getIsAuthorize()
                                || ownerAddition.getIsPassed()
                                || ownerAddition.getIsTransmit()
                                || StringUtils.isNotBlank(ownerAddition.getAuthorize())) {
                        		sf.append("<a href='#procSrc' onclick=psrc('");
                                sf.append(ownerAddition.getOwnerId());
                                sf.append("') data-rel='dialog' data-icon='search'>").append(HrCache.getInstance().getUser(owner.getUserId()).getFname()).append("</a>");
                        } else {
                            sf.append(HrCache.getInstance().getUser(owner.getUserId())
                                    .getFname());
                        }
                        sf
                                .append(" </td><td style='border: solid #cccccc 1px;color:")
                                .append(fontColor).append("'>");
                        // Reply details appear only for answered owners (status 1). They include
                        // the answer content passed through CommonUtils.operationChar, the answer
                        // time, and the owner's own attachments and related files.
                        if (owner.getNodeStatus() == 1) {
                            String path = request.getLocalAddr()
                            + request.getLocalPort()
                            + request.getContextPath();
                            sf.append(CommonUtils.operationChar(StringUtils.trimToEmpty(owner
                                    .getAnswerContent())));
                            sf.append("<br/>");
                            sf.append(new StringBuilder().append(
                                    owner.getAnswerDate()).toString() == null ? ""
                                    : fmt.format(owner.getAnswerDate()));
                            if ((onwerAccessoryList != null)
                                    && (onwerAccessoryList.size() > 0)) {
                                sf.append("<br/>");
                                sf.append("附件:");
                                // Each attachment is a span that calls the client's down function
                                // with the accessory fid and shows its logical name.
                                for (AccessoryBase ab : onwerAccessoryList) {
                                    sf.append("<br/>");
                                    sf
                                            .append(
                                                    "<span onclick=down('").append(
                                                    ab.getFid()).append(
                                                            "')>").append(
                                                    ab.getLogicName())
                                            .append("</span>");
                                }

                            }
                            if ((onwerRelateFileList != null)
                                    && (onwerRelateFileList.size() > 0)) {
                                sf.append("<br/>");
                                sf.append("附文:");
                                // Each related file is a span that calls the client's viewFile
                                // function with the file fid and shows the file name.
                                for (FileBase fb : onwerRelateFileList) {
                                    sf.append("<br/>");
                                    sf.append("<span onclick=viewFile('").append(
                                                    fb.getFid()).append(
                                                            "')>").append(
                                                    fb.getFileName())
                                            .append("</span>");
                                }

                            }

                            wfInstance.getFstatus().intValue();
                        }

                        sf.append("</td></tr>");
                        // The feedback row follows its owner's row. Each item shows the feedback
                        // author's name, the content passed through operationChar, and the
                        // creation date in grey.
                        if (ownerFeedbackMap.get(owner.getFid()) != null) {
                            List<WfInstanceOwnerFeedback> feedbackList = ownerFeedbackMap
                                    .get(owner.getFid());
                            sf
                                    .append("<tr id='"+owner.getFid()+"_feedback'><td colspan='3' style='border: solid #cccccc 1px;width: 40%'>&nbsp;</td>");
                            sf
                                    .append("<td style='border: solid #cccccc 1px;padding-left: 30px'><ul>");
                            for (WfInstanceOwnerFeedback feedback : feedbackList) {
                                sf
                                        .append("<li>")
                                        .append(
                                                HrCache.getInstance().getUser(
                                                        feedback.getUserId())
                                                        .getFname())
                                        .append(":").append(
                                                CommonUtils.operationChar(feedback.getFeedbackContent()))
                                        .append(
                                                "<br/><font class='gray'>（")
                                        .append(
                                                CommonUtils
                                                        .format(
                                                                feedback
                                                                        .getCreateDate(),
                                                                Constants.simpleDateFormate[1]))
                                        .append("）</font></li>");
                            }
                            sf.append("</ul></td>").append(" </tr>");
                        }

                    }
                    // The notified users of a node are collected across its owner loop and written
                    // once, after all that node's owner rows.
                    if (hasNotifyUser) {
                        sf.append("<tr style='color:#aa6868'><td>").append(
                                "知会人").append("</td><td colspan='2'>");
                        String s = notifyUsers.toString();
                        sf.append(s.substring(0, s.length() - 1));
                        sf.append(" </td> </tr>");
                    }

                } else {
                    break;
                }
            }
            sf.append("</table>");
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            throw new RuntimeException(e);
        }
        return sf.toString();
    }

    /**
     * Same detail record as processdetail, but built without an owner. No formid, receiveDate or
     * isDeliver value is set, even though the last two keys are in the field list. Failure and
     * success replies use the same process_detail name as processdetail.
     */
    public ActionForward seeWorkflow(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        String userId = request.getParameter("server_nonce");
        if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        String wfId = request.getParameter("wfId");

        WorkflowProxy proxy = new WorkflowProxy();
        String strFile = "";
        String strAnswer = "";
        String phoneHTML = "";
        String strAttach = "";

        UploadProxy attachProxy = new UploadProxy();
        RelateFileProxy relateFileProxy = new RelateFileProxy();
        //查询附件
        List<AccessoryBase> accessorys = attachProxy.getAccessorys(wfId);
        if (accessorys != null) {
            strAttach = MobileUtils.buildAttachString(accessorys);
        }

        BeanWrapper workflowBeanWrapper = BeanWrapperUtil
                .buildBeanWrapper(new String[] { "wfId", "fname", "detail",
                        "phoneHTML", "receiveDate", "important", "type",
                        "createUserName", "createUnitName", "createDate",
                        "status", "fmemo", "answerlist", "attach", "extra",
                        "nodedetail","isDeliver"});
        List resultList = new ArrayList();
        try {
            
            // 取得流程附加信息
            WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
            // Same importance mapping as processdetail: 0 gives "重要", 1 gives "紧急", and anything
            // else gives "一般".
            String important = "一般";
            if(wfInstanceAddition.getImportance()==0){
                important = "重要";
            }else if(wfInstanceAddition.getImportance()==1){
                important="紧急";
            }else if(wfInstanceAddition.getImportance()==2){
                important="一般";
            }
            // 查询答复
            List<WfAnswer> wfAnswerList = proxy.getWfAnswer();
            if (wfAnswerList != null) {
                strAnswer = MobileUtils.buildAnwerString(wfAnswerList);
            }
            // 查询附文
            List<FileBase> relateFileList = relateFileProxy.getRelateFile(wfId);
            if (relateFileList != null) {
                strFile = MobileUtils.buildFileString(relateFileList);
            }

            WfInstance wfInstance = proxy.getWfInstanceById(wfId);
            String formId = wfInstance.getFormId();
            FlowFormProxy formProxy = new FlowFormProxy();
            if (StringUtils.isNotEmpty(formId)
                    && StringUtils.isNotBlank(formId)) {
                FormBase formBase = formProxy.getFormBaseById(formId);
                if (formBase != null) {
                    phoneHTML = formBase.getPhonehtml() == null ? ""
                            : formBase.getPhonehtml();
                }
            }

            // The WorkflowInstance is parsed and bound to the stored instance, but only the
            // separately parsed WorkflowModule is used to build the table.
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfInstance.getWfxml());
            instance.setWfInstance(wfInstance);
            WorkflowModule workflowModule = new WorkflowModule();
            WfModule wfModule = proxy.getWfModuleById(wfInstance.getModuleId());
            Document wfXml = DocumentHelper.parseText(wfInstance.getWfxml());
            workflowModule.parseInstanceXml(wfXml);
            workflowModule.setWfModule(wfModule);

            //查询节点和负责人的关系
            Map<String, List<WfInstanceOwner>> ownerMap = new HashMap<String, List<WfInstanceOwner>>();
            WorkflowNode initorNode = workflowModule.getInitorNode();
            searchWfInstanceOwnerByNode(initorNode, workflowModule.getNodes(),
                    ownerMap);

            Map<String, WfInstanceOwnerAddition> ownerAdditionMap = new HashMap<String, WfInstanceOwnerAddition>();
            List<WfInstanceOwner> ownerList = proxy
                    .getWfInstanceOwnerByWfId(wfId);
            for (WfInstanceOwner wfOwner : ownerList) {
                WfInstanceOwnerAddition ownerAddition = proxy
                        .getWfInstanceOwnerAddition(wfOwner.getFid());
                ownerAdditionMap.put(wfOwner.getFid(), ownerAddition);
            }

            Map<String, WfInstanceNode> wfNodeMap = new HashMap<String, WfInstanceNode>();
            for (String nodeId : workflowModule.getNodes().keySet()) {
                WfInstanceNode wfNode = proxy
                        .getWfInstanceNodeByNodeId(nodeId);
                if (wfNode != null) {
                    wfNodeMap.put(nodeId, wfNode);
                }
            }

            //反馈
            Map<String, List<WfInstanceOwnerFeedback>> onwerFeedbackMap = new HashMap<String, List<WfInstanceOwnerFeedback>>();
            Map<String, List<FileBase>> onwerRelateFileMap = new HashMap<String, List<FileBase>>();
            Map<String, List<AccessoryBase>> onwerAccessoryMap = new HashMap<String, List<AccessoryBase>>();
            for (WfInstanceOwner wfOwner : ownerList) {
                List<WfInstanceOwnerFeedback> feedbackList = proxy
                        .searchOwnerFeedback(wfOwner.getFid());
                if (feedbackList != null && feedbackList.size() > 0) {
                    onwerFeedbackMap.put(wfOwner.getFid(), feedbackList);
                }

                List<AccessoryBase> onwerAccessoryList = attachProxy
                        .getAccessorys(wfOwner.getFid());
                onwerAccessoryMap.put(wfOwner.getFid(), onwerAccessoryList);

                List<FileBase> onwerRelateFileList = relateFileProxy
                        .getRelateFile(wfOwner.getFid());
                onwerRelateFileMap.put(wfOwner.getFid(), onwerRelateFileList);
            }

            // Bean filling matches processdetail minus formid, receiveDate and isDeliver.
            Bean workflowBean = workflowBeanWrapper.getBean("workflow");
            workflowBean.setString("wfId", wfInstance.getFid());
            workflowBean.setString("detail", SysUtil.formatString(wfInstance
                    .getContent()));
            workflowBean.setString("fmemo", SysUtil.formatString(proxy.getWfInstanceAdditionByWfId(wfId).getOtherContent()));
            workflowBean.setString("phoneHTML", SysUtil
                    .formatString(phoneHTML));
            workflowBean.setString("attach", strAttach);
            workflowBean.setString("extra", strFile);
            workflowBean.setString("answerlist", strAnswer);
            workflowBean.setString("fname", wfInstance.getFname());
            workflowBean.setString("status", "0");
            workflowBean.setString("important", important);
            workflowBean.setString("type", wfModule.getCaption());
            workflowBean.setString("createUserName", HrCache.getInstance()
                    .getUser(wfInstance.getCreaterId()).getFname());
            workflowBean.setString("createUnitName", HrCache.getInstance()
            		.getUnit(wfInstanceAddition.getCreaterUnitId()).getFname());
            workflowBean.setString("createDate", CommonUtils.format(wfInstance
                    .getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
            // A rendering failure in wfNode reaches the catch below and yields the process_detail
            // failure reply.
            workflowBean.setString("nodedetail", wfNode(workflowModule,
                    ownerAdditionMap, wfInstance, ownerMap, onwerFeedbackMap,request));
            resultList.add(workflowBean.getEntity());
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.write(response, MobileUtils.opFailed("process_detail",
                    "查看流程详细失败"));
            return null;
        }
        try {
            String strBody = JsonUtil.listToJson(resultList, null,
                    workflowBeanWrapper);
            ResponseUtil.write(response, MobileUtils.opSuccess("process_detail",
                    "", strBody));
        } catch (Exception e) {
            ResponseUtil.write(response, MobileUtils.opFailed("process_detail",
                    "查看流程详细失败"));
        }
        return null;
    }

    //回复流程
    public ActionForward workflowAnswer(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Records an owner's answer. It first flags the owner's addition with isAttention, then
        // runs the node action through the workflow engine. On success it sends notifications in
        // three separately guarded steps, so a failure in any of them is only logged and the reply
        // is still success.
        String userId = request.getParameter("server_nonce");
        if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        // The acting user id is also stored in the HTTP session under "userId" before any workflow
        // call is made.
        request.getSession().setAttribute("userId", userId);
        String answerContent = request.getParameter("answerContent");
        // Boolean.parseBoolean is true only for "true" in any letter case. A missing or misspelled
        // isAgree counts as disagreement.
        boolean isAgree = Boolean.parseBoolean(request.getParameter("isAgree"));
        String answerChief = request.getParameter("answerChief");
        String ownerId = request.getParameter("ownerId");
        String wfId = request.getParameter("wfId");

        // isAttention is a constant true, so the addition is updated on every answer before the
        // engine runs.
        boolean isAttention = true;

        //更新回复
        WorkflowProxy proxy = new WorkflowProxy();
        WfInstance wfInstance = null;
        WfInstanceOwner owner = null;
        try {

            wfInstance = proxy.getWfInstanceById(wfId);
            owner = proxy.getWfInstanceOwnerById(ownerId);

            WfInstanceOwnerAddition ownerAddition = proxy
                    .getWfInstanceOwnerAddition(owner.getFid());
            if (isAttention == true) {
                ownerAddition.setIsAttention(isAttention);
                proxy.updateObject(ownerAddition);
            }
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        //执行节点回调
        WorkNodeParam param = new WorkNodeParam();
        param.setAgree(isAgree);
        param.setAnswerChief(answerChief);
        param.setAnswerContent(answerContent);
        param.setUserId(userId);
        param.setOwnerId(ownerId);
        param.setNodeId(owner.getNodeId());
        // The engine and instance must be linked both ways before processNodeAction. The engine
        // looks the node up through its own getWorkflowInstance, and the instance is given the
        // engine through setEngineer.
        WorkflowEngineer engineer = WorkflowFactory.getInstance()
                .getDefaultEngineer();
        WfInstanceNode node = null;
        try {
            Document wfXmlDoc = DocumentHelper.parseText(wfInstance.getWfxml());
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfXmlDoc);
            instance.setWfInstance(wfInstance);
            instance.setEngineer(engineer);
            engineer.setWorkflowInstance(instance);
            // The stored WfInstanceNode supplies the node status passed to processNodeAction,
            // together with the node parsed from the instance XML.
            node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        WorkflowNode workflowNode = engineer.getWorkflowInstance().getNode(
                owner.getNodeId());
        NodeResult result = null;
        try {
            result = engineer.processNodeAction(workflowNode,
                    node.getNodeStatus(), param);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        //返回
        if (result.getExecStatus()) {
            try {
                proxy.notifyUser(wfInstance, owner, userId);
            } catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
            }
            try {
                // The answer text is set only on the in-memory owner object before answerAttention
                // is called. It is not saved through updateObject here.
                owner.setAnswerContent(answerContent);
                proxy.answerAttention(wfInstance, owner, userId);
            } catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
            }
            try {
                if (isAgree) {
                    // The node is fetched again so this check sees the stored status after
                    // processNodeAction ran, not the value read before it. For example, an agreed
                    // answer that leaves the node at status 3 sends no sendAttention.
                    node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
                    if (node.getNodeStatus() != 3) {
                        proxy.sendAttention(wfInstance, userId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
            }
            ResponseUtil.writeSuccess(response);
        } else {
            ResponseUtil.writeFailed(response);
        }

        return null;
    }

    /**
     * Returns every cached HR user as a JSON array in the opSuccess envelope named HrUser. The
     * properties listed in the JsonConfig excludes are left out of each object.
     */
    public ActionForward findAllHrUser(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        try {
            String userId = request.getParameter("server_nonce");
            if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
            if (!MobileUtils.checkServerNonce(userId, response)) return null;
            HrCache hc = HrCache.getInstance();
            // init() is called on the shared HrCache before the user map is read.
            hc.init();
            Map<String, HrUser> userMap = hc.getUserMap();

            JsonConfig cfg = new JsonConfig();
            cfg.setExcludes(new String[] { "birthday", "ethnic", "idCard",
                    "extraInfo", "familyAddress", "ediUserId", "roler",
                    "units" });
            // Entries appear in whatever order the user map's values() returns them.
            String strBody = JSONArray.fromObject(userMap.values(), cfg)
                    .toString();
            ResponseUtil.write(response,
                    MobileUtils.opSuccess("HrUser", "", strBody));
        } catch (Exception e) {
            ResponseUtil.write(response, MobileUtils.opFailed("HrUser", ""));
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        return null;
    }

    //流程转发
    public ActionForward workflowForward(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
    	// Forwards the task at the caller's current node to one or more users. Each target gets a
    	// new owner record and a new addition marked as transmitted. Both lists are saved through
    	// forwardWorkflow, and then each new owner receives an attention message.
    	String userId = request.getParameter("server_nonce");
    	if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        request.getSession().setAttribute("userId", userId);
        String wfId = request.getParameter("wfId");
        String forwardContext = request.getParameter("answerContent");
        String toUserId = request.getParameter("toUserId");
        String ownerId=request.getParameter("ownerId");

        WorkflowProxy proxy = new WorkflowProxy();
        String nodeId = null;
        WfInstance wfInstance = null;
        WorkflowNode node = null;
        try {

            // The ownerId parameter is passed to getWfInstanceOwnerByUser. That owner's node id is
            // shared by every forwarded owner created below.
            WfInstanceOwner currOwner = proxy.getWfInstanceOwnerByUser(ownerId);
            nodeId = currOwner.getNodeId();
            wfInstance = proxy.getWfInstanceById(wfId);
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfInstance.getWfxml());
            // The node is taken from the instance XML because its answer date, read after a
            // WorkNode cast, sets each new owner's limit date.
            node = instance.getNode(nodeId);

        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        List<WfInstanceOwner> ownerList = new ArrayList<WfInstanceOwner>();
        List<WfInstanceOwnerAddition> ownerAdditionList = new ArrayList<WfInstanceOwnerAddition>();
        // StringUtils.split drops empty tokens, so "a,,b" gives two ids. Duplicates are not
        // removed: "a,a" creates two owners for the same user.
        String[] toUserIds = StringUtils.split(toUserId, ",");
        for (String toUserIdStr : toUserIds) {
            //跳过自身
            if (StringUtils.equals(toUserIdStr, userId)) {
                continue;
            }
            WfInstanceOwner forwardOwner = new WfInstanceOwner();
            // Each new owner gets a random UUID fid. The addition stores that fid as its ownerId,
            // which links the two records.
            forwardOwner.setFid(UUID.randomUUID().toString());
            forwardOwner.setWfId(wfId);
            forwardOwner.setUserId(toUserIdStr);
            forwardOwner.setRecieveDate(new Date());
            forwardOwner.setNodeStatus(0);
            forwardOwner.setNodeId(nodeId);
            // The limit date is worked out by WorkflowUtils.getWorkDay from now and the node's
            // answer date.
            forwardOwner.setLimitDate(WorkflowUtils.getWorkDay(new Date(),
                    ((WorkNode) node).getAnswerDate()));
            forwardOwner.setIsfinished(false);
            forwardOwner.setAnswerType(1);
            forwardOwner.setHasAnswered(false);

            // Only isTransmit is true on the new addition. The transmit date, memo and sender fill
            // the "source" fields that searchWfInstanceOwnerAddition reads later.
            WfInstanceOwnerAddition forwardOwnerAddition = new WfInstanceOwnerAddition();
            forwardOwnerAddition.setFid(UUID.randomUUID().toString());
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
        try {

            // Owners are saved before messages are built. If the message step throws, the failure
            // reply is written even though forwardWorkflow has already returned.
            proxy.forwardWorkflow(ownerList, ownerAdditionList);

            AttentionProxy attentionProxy = new AttentionProxy();

            String userName = HrCache.getInstance().getUser(userId).getFname();
            List<AttentionBase> attentionList = new ArrayList<AttentionBase>();
            for (WfInstanceOwner forwardOwner : ownerList) {
                // The memo uses the sender's name and, when a forward comment is present, its text
                // extracted by CommonUtils.getHtmlToText. The raw comment goes into the message
                // content.
                String title = "流程：" + wfInstance.getFname();
                String memo = "";
                if (StringUtils.isBlank(forwardContext)) {
                    memo = userName + "给您转发了一个流程，无转发意见";
                } else {
                    memo = userName + "给您转发了一个流程，转发意见为："
                            + CommonUtils.getHtmlToText(forwardContext);
                }
                // The link points each recipient at their own new owner record through its fid.
                String url = "/workflow.do?op=toWorkflowManager&wfId=" + wfId
                        + "&ownerId=" + forwardOwner.getFid();
                AttentionBase attentionBase = new AttentionBase();
                attentionBase.setFid(UUID.randomUUID().toString());
                attentionBase.setSenddate(new Date());
                attentionBase.setUserid(forwardOwner.getUserId());
                attentionBase.setSenderid(userId);
                attentionBase.setTitle(title);
                attentionBase.setMemo(memo);
                attentionBase.setContent(forwardContext);
                attentionBase.setUrl(url);
                attentionBase.setMessagetype("1");
                attentionBase.setRelativeId(wfInstance.getFid());
                attentionList.add(attentionBase);
            }
            attentionProxy.sendAttention(attentionList);
            ResponseUtil.writeSuccess(response);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    public ActionForward workflowMailForward(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        // Unlike the other handlers, request parameters are read before the mobile and nonce
        // checks. No instance lookup runs until both checks pass.
        String wfId = request.getParameter("wfId");
        String mailForwardContent = request.getParameter("mailForwardContent");
        String toUserId = request.getParameter("toUserId");
        String userId = request.getParameter("server_nonce");
        if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        request.getSession().setAttribute("userId", userId);

        WorkflowProxy proxy = new WorkflowProxy();
        WfInstance wfInstance = null;

        try {
            wfInstance = proxy.getWfInstanceById(wfId);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        // Target ids are split on commas, with empty tokens dropped, and passed to
        // mailForwardWorkflow together with the instance and comment.
        String[] toUserIds = StringUtils.split(toUserId, ",");
        try {
            proxy.mailForwardWorkflow(wfInstance, mailForwardContent, userId,
                    toUserIds);
            // The operation log records success or failure with the same description and code, 19.
            // Only the boolean differs between the two outcomes.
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

    //流程转交
    public ActionForward workflowDeliver(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        // Hands the current task over to another user by rewriting the existing owner record
        // instead of creating a new one. Its user, receive date and status are reset, and its
        // addition is marked as passed. Both are saved through deliverWorkflow, then one attention
        // message goes to the new holder.
        String userId = request.getParameter("server_nonce");
        if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        request.getSession().setAttribute("userId", userId);
        String wfId = request.getParameter("wfId");
        String ownerId = request.getParameter("ownerId");
        String toUserId = request.getParameter("toUserId");
        String deliverContent = request.getParameter("answerContent");

        WorkflowProxy proxy = new WorkflowProxy();
        WfInstance wfInstance = null;

        WfInstanceOwner deliverOwner = null;

        try {

            wfInstance = proxy.getWfInstanceById(wfId);
            // The owner to hand over is loaded by its fid from the request. That fid is kept, so
            // the addition found by it still belongs to the same record.
            deliverOwner = proxy.getWfInstanceOwnerById(ownerId);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }
        // The owner's wfId is overwritten with the request's wfId. toUserId is used as one id and
        // is not split the way the forward handler splits it.
        deliverOwner.setWfId(wfId);
        deliverOwner.setUserId(toUserId);
        deliverOwner.setRecieveDate(new Date());
        // Status 0 and isfinished false put the task back into an open state for the new user.
        deliverOwner.setNodeStatus(0);
        deliverOwner.setIsfinished(false);
        deliverOwner.setAnswerType(1);

        try {   
            WfInstanceOwnerAddition deliverOwnerAddition = proxy
                    .getWfInstanceOwnerAddition(deliverOwner.getFid());
            // isPassed is the only flag left true. Attention, transmit, restart and authorize are
            // all cleared on this addition.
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

            String userName = HrCache.getInstance().getUser(userId).getFname();
            String title = "流程：" + wfInstance.getFname();
            String memo = "";
            if (StringUtils.isBlank(deliverContent)) {
                memo = userName + "给您转交了一个流程，无转交意见";
            } else {
                memo = userName + "给您转交了一个流程，转交意见为："
                        + CommonUtils.getHtmlToText(deliverContent);
            }
            // The delivery link carries the owner fid and the target id as tid, and has no path
            // prefix, unlike the forward handler's link.
            String url = "op=toWorkflowManager&ownerId="
                    + deliverOwner.getFid() + "&tid=" + toUserId;

            AttentionBase attentionBase = new AttentionBase();
            attentionBase.setFid(UUID.randomUUID().toString());
            attentionBase.setSenddate(new Date());
            attentionBase.setUserid(deliverOwner.getUserId());
            attentionBase.setSenderid(userId);
            attentionBase.setTitle(title);
            attentionBase.setMemo(memo);
            attentionBase.setContent(deliverContent);
            attentionBase.setUrl(url);
            attentionBase.setMessagetype("1");
            attentionBase.setRelativeId(wfInstance.getFid());
            // A single AttentionBase is sent through the one-message overload of sendAttention.
            attentionProxy.sendAttention(attentionBase);
            ResponseUtil.writeSuccess(response);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return null;
    }

    //重新拟稿
    public ActionForward workflowNeedRestart(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // Sends a task back for redrafting. The engine runs the owner's node action as a
        // disagreement with the chief text "退回重发". On success the instance status is set to 6, the
        // owner's addition is flagged with isRestart and the redraft comment, and the instance's
        // users are notified.
        String userId = request.getParameter("server_nonce");
        if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        request.getSession().setAttribute("userId", userId);
        String ownerId = request.getParameter("ownerId");
        String content = request.getParameter("answerContent");
        WorkflowProxy proxy = new WorkflowProxy();
        WfInstanceOwner owner = null;
        try {
            owner = proxy.getWfInstanceOwnerById(ownerId);
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        // agree is fixed to false, so this path never takes the agreement branch that
        // workflowAnswer can take.
        WorkNodeParam param = new WorkNodeParam();
        param.setAgree(false);
        param.setAnswerChief("退回重发");
        param.setAnswerContent(content);
        param.setUserId(userId);
        param.setOwnerId(ownerId);
        param.setNodeId(owner.getNodeId());

        WorkflowEngineer engineer = WorkflowFactory.getInstance()
                .getDefaultEngineer();
        WfInstanceNode node = null;
        try {
            WfInstance wfInstance = proxy.getWfInstanceById(owner.getWfId());
            WorkflowInstance instance = new WorkflowInstance();
            instance.parseXml(wfInstance.getWfxml());
            instance.setWfInstance(wfInstance);
            instance.setEngineer(engineer);
            // As in workflowAnswer, the instance and engine are linked both ways before the node
            // is looked up through the engine.
            engineer.setWorkflowInstance(instance);
            node = proxy.getWfInstanceNodeByNodeId(owner.getNodeId());
            WorkflowNode workflowNode = engineer.getWorkflowInstance().getNode(
                    owner.getNodeId());
            NodeResult result = engineer.processNodeAction(workflowNode, node
                    .getNodeStatus(), param);
            if (result.getExecStatus()) {
                // The instance status and the addition are each saved with updateObject before
                // notifying. A notifyUser failure reaches the outer catch and writes the failure
                // reply after both updates are already saved.
                wfInstance.setFstatus(6);
                proxy.updateObject(wfInstance);
                WfInstanceOwnerAddition ownerAddition = proxy
                        .getWfInstanceOwnerAddition(ownerId);
                ownerAddition.setIsRestart(true);
                ownerAddition.setRestartMemo(content);
                proxy.updateObject(ownerAddition);
                proxy.notifyUser(wfInstance, owner, userId);
                // Only answerAttention has its own guard here. Its failure is logged, and the
                // success reply is still written.
                try {
                    owner.setAnswerContent(content);
                    proxy.answerAttention(wfInstance, owner, userId);
                } catch (Exception e) {
                    e.printStackTrace(LogUtil.getErrorStream(log));
                }
                ResponseUtil.writeSuccess(response);
            } else {
                ResponseUtil.writeFailed(response);
            }
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return null;
        }

        return null;
    }

    //查询流程和负责人的关系表(流程来源)
    public ActionForward searchWfInstanceOwnerAddition(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // Returns where an owner's task came from: whether it was transmitted, passed or
        // authorised, the names of the users involved, and the transmit and pass memos. The result
        // is one row in a JsonResult table dataset named ownerAddition, not the MobileUtils
        // envelope.
        String ownerId = request.getParameter("ownerId");
        String userId=request.getParameter("server_nonce");
        if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
        if (!MobileUtils.checkServerNonce(userId, response)) return null;
        WorkflowProxy proxy = new WorkflowProxy();
        WfInstanceOwnerAddition ownerAddition = null;
        try {
            // The addition is looked up by the owner id, the same key used by ownerAdditionMap in
            // the detail handlers.
            ownerAddition = proxy.getWfInstanceOwnerAddition(ownerId);
        } catch (Exception e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
            return null;
        }

        BeanWrapper ownerAdditionWrapper = BeanWrapperUtil.buildBeanWrapper(
                new String[] { "isTransmit", "isPassed", "isAuthorize",
                        "transmitUser", "passUser", "authorizeUser",
                        "authorize", "transmitMemo", "passMemo" });
        Bean bean = null;
        try {
            bean = ownerAdditionWrapper.getBean("ownerAddition");
        } catch (Exception e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
            return null;
        }
        //转发
        bean.setString("isTransmit", ownerAddition.getIsTransmit() + "");
        if (ownerAddition.getIsTransmit()) {
            bean.setString("transmitUser", HrCache.getInstance().getUser(ownerAddition.getTransmitUserId()).getFname());
        }
        //流程转交
        bean.setString("isPassed", ownerAddition.getIsPassed() + "");
        if (ownerAddition.getIsPassed()) {
        	bean.setString("passUser",HrCache.getInstance().getUser(ownerAddition.getPassUserId()).getFname());
        }
        bean.setString("isAuthorize", ownerAddition.getIsAuthorize() + "");
        // The authorising user's name is filled whenever the authorize user id is non-blank,
        // whatever the isAuthorize flag says.
        if (StringUtils.isNotBlank(ownerAddition.getAuthorizeUserId())) {
        	bean.setString("authorizeUser", HrCache.getInstance() .getUser(ownerAddition.getAuthorizeUserId()).getFname());
        }
        //授权人
        if (StringUtils.isNotBlank(ownerAddition.getAuthorize())) {
            // The authorize value is treated as a user id and resolved to that user's display
            // name.
            bean.setString("authorize", HrCache.getInstance().getUser(
                    ownerAddition.getAuthorize()).getFname());
        }

        // Memos are copied unchanged, with no formatting or HTML conversion.
        bean.setString("transmitMemo", ownerAddition.getTransmitMemo());
        bean.setString("passMemo", ownerAddition.getPassMemo());

        List<Bean> ownerAdditionList = new ArrayList<Bean>();
        ownerAdditionList.add(bean);
        // The single bean becomes the only row of the ownerAddition table. The written body is
        // JsonResult's own JSON string.
        TableValue table = new TableValue();
        table.setDatasetName("ownerAddition");
        table.setTableDatas(ownerAdditionList);
        JsonResult jr = new JsonResult();
        jr.addTableValue(table);
        try {
            String data = jr.toJsonString();
            ResponseUtil.write(response, data);
        } catch (Exception e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
            return null;
        }
        return null;
    }

    public ActionForward toKnowledgeShow(ActionMapping mapping,
            ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        return null;
    }
}

/*
 * Pulls pending orders from each T6 account set, turns each one into a started workflow, and
 * writes the outcome back to T6. runT6OrderTask reads the per-account control flags and runs up to
 * four handlers. Each handler fetches a template and its forms, skips any form that checkOrder
 * reports, and maps the form's T6 account to a user id. It then calls createT6Flow, marks the form
 * through TemplateProxy and saves an OrderBase linked by the workflow id. createT6Flow builds and
 * checks the engine, saves it (saveWorkflow), starts it and indexes it (toAddSearch).
 * updateT6Order works in the other direction: it finds the OrderBase for a workflow instance and
 * pushes the audit result and the collected answers back.
 */
package com.e3.model.t;

import com.e3.Constants;
import com.e3.db.E3HibernateUtil;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrDao;
import com.e3.model.userset.UserSetProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUserT6;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfInstanceAddition;
import com.e3.orm.e3.WfInstanceOwner;
import com.e3.orm.e3.WfModule;
import com.e3.orm.t6.OrderBase;
import com.e3.orm.t6.OrderControl;
import com.e3.orm.t6.OrderTemplate;
import com.e3.orm.t6.SaleForm;
import com.e3.orm.t6.VoucherForm;
import com.e3.pubsub.SearchDocInfo;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.workflow.WorkflowException;
import com.e3.workflow.base.NodeParam;
import com.e3.workflow.base.NodeResult;
import com.e3.workflow.base.WorkflowModule;
import com.e3.workflow.engineer.WorkflowEngineer;
import com.e3.workflow.engineer.WorkflowFactory;
import com.e3.workflow.node.WorkNodeParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.hibernate.Session;

/**
 * <p>
 * ET6流程Service接口
 * </p>
 */
public class T6FlowProxy{

    /**
     * Shared logger; every stack trace in this class except one is written through
     * LogUtil.getErrorStream(log).
     */
    private static final Log log = LogFactory.getLog(T6FlowProxy.class);
    
    /**
     * 从T6抽取数据
     * 
     */
    public void runT6OrderTask(){
        
        UserSetProxy userSetProxy = new UserSetProxy();
        // Each T6Param supplies the account id and year that every later call for that account
        // uses.
        List<T6Param> t6paramList=userSetProxy.getT6Param();
        
        TemplateProxy templateProxy = new TemplateProxy();
        // This instance is only a placeholder: each loop pass either replaces it with the result
        // of getEAcontrol or skips to the next account before reading it.
        OrderControl controls = new OrderControl();
        
        for(T6Param t6Param:t6paramList){
            try{

                // If reading the control flags throws, the error is logged and this account is
                // skipped.
                controls = templateProxy.getEAcontrol(t6Param.getAcct_id(),
                        t6Param.getAcct_year());

            }catch (Exception e){
                e.printStackTrace(LogUtil.getErrorStream(log));
                continue;
            }
    
            // The four handlers run in this fixed order, each only when its flag is set. Each
            // handler catches its own exceptions, so a failure in one does not stop the later
            // handlers or the next account.
            if (controls.isHasPuVoucher()){
                doPuVoucher(templateProxy,t6Param);
            }
        
            if (controls.isHasQuSale()){
                doQuSale(templateProxy,t6Param);
            }
        
            if (controls.isHasSale()){
                doSale(templateProxy,t6Param);
            }
        
            if (controls.isHasVoucher()){
                doVoucher(templateProxy,t6Param);
            }
        }

    }

    /**
     * 处理采购订单
     * 
     * @param templateProxy
     * @param t6Param
     */
    private void doVoucher(TemplateProxy templateProxy,T6Param t6Param) {
        // An exception while loading the template or the form list ends this handler for the
        // account. Failures for a single form are caught inside the loop, so the other forms are
        // still processed.
        try{
            OrderTemplate orderTemplate = templateProxy
                    .getVoucherTemplate(t6Param.getAcct_id(), t6Param.getAcct_year());
            
            List<VoucherForm> vFormList = templateProxy.getVoucherForm(t6Param.getAcct_id(),
                    t6Param.getAcct_year(), orderTemplate);
            for (VoucherForm vform : vFormList){
                
                // A true result skips the form entirely; no status is written back to T6 for it.
                if(checkOrder(Constants.T6_ORDER_TYPE_VOUCHER,t6Param.getAcct_id(), t6Param.getAcct_year(),vform.getFCode()))
                {
                    continue;

                }
                
                String orderForm = vform.getHtml(orderTemplate);
                // Null when the T6 account has no mapped user (see getUserIdByT6Account), which
                // sends the form to the not-authorized branch below.
                String userId = getUserIdByT6Account(vform.getT6Account());
                
                // The OrderBase is filled in before the branch but saved only after the workflow
                // is created. In the other two paths it is discarded.
                OrderBase order = new OrderBase();
                order.setFid(UUID.randomUUID().toString());
                order.setAccId(t6Param.getAcct_id());
                order.setAccYear(t6Param.getAcct_year());
                order.setOrderId(vform.getFCode());
                order.setT6Account(vform.getT6Account());
                order.setFormHtml(orderForm);
                order.setSendFlag(true);
                order.setEndFlag(false);
                order.setCreateDate(new Date());
                order.setWfCreateDate(new Date());
                order.setfType(Constants.T6_ORDER_TYPE_VOUCHER);
                order.setIsDel(false);
                if (userId != null){
                    // One id links both records: it becomes the workflow instance fid and the
                    // OrderBase wfId, and updateT6Order later finds the order by it.
                    String wfId = UUID.randomUUID().toString();
                    try{
                        // Fixed workflow module id for this order type; the workflow title is the
                        // prefix plus the form's cCode.
                        createT6Flow(wfId, userId,
                                "1111-4d76-45e7-9d20-7f8406b4c11f", orderForm,
                                "T6采购订单:" + vform.getcCode());
                        // Steps run in order: create the flow, mark the form as successful, then
                        // save the order.
                        templateProxy.updateVoucherForm(t6Param.getAcct_id(),
                                t6Param.getAcct_year(), vform.getFCode(), true, "TOA流程建立成功");
                        
                        order.setWfId(wfId);
                        order.setEmployeeId(userId);
                        
                        templateProxy.saveOrderBase(order);
                    }catch (Exception e){
                        // An exception from any of the three steps above lands here. The failure
                        // message is written to the form and the error is logged.
                        templateProxy.updateVoucherForm(t6Param.getAcct_id(),
                                t6Param.getAcct_year(), vform.getFCode(), false,
                                "制单人不符合流程设定条件，如制单人在TOA中没有部门等！");
                        e.printStackTrace(LogUtil.getErrorStream(log));
                    }
                }else{
                    // No mapped user: no workflow is created and the form is flagged as failed
                    // with the not-authorized message.
                    templateProxy.updateVoucherForm(t6Param.getAcct_id(), t6Param
                            .getAcct_year(), vform.getFCode(), false, "制单人未在TOA中授权！");
                }

            }
        }catch (Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

    }

    /**
     * 处理销售订单
     * 
     * @param templateProxy
     * @param t6Param
     */
    private void doSale(TemplateProxy templateProxy,T6Param t6Param) {
        try{
            // Same per-form steps as doVoucher, using the sale template, form list, update call
            // and module id.
            OrderTemplate orderTemplate = templateProxy.getSaleTemplate(t6Param.getAcct_id(),
                    t6Param.getAcct_year());
            List<SaleForm> saleFormList = templateProxy.getSaleForm(t6Param.getAcct_id(),
                    t6Param.getAcct_year(), orderTemplate);
            for (SaleForm saleform : saleFormList){
                if(checkOrder(Constants.T6_ORDER_TYPE_SALE,t6Param.getAcct_id(), t6Param.getAcct_year(),saleform.getFCode()))
                {
                    continue;

                }
                String orderForm = saleform.getHtml(orderTemplate);
                String userId = getUserIdByT6Account(saleform.getT6Account());
                
                OrderBase order = new OrderBase();
                order.setFid(UUID.randomUUID().toString());
                order.setAccId(t6Param.getAcct_id());
                order.setAccYear(t6Param.getAcct_year());
                order.setOrderId(saleform.getFCode());
                order.setT6Account(saleform.getT6Account());
                order.setFormHtml(orderForm);
                order.setSendFlag(true);
                order.setEndFlag(false);
                order.setCreateDate(new Date());
                order.setWfCreateDate(new Date());
                order.setIsDel(false);
                
                if (userId != null){
                    String wfId = UUID.randomUUID().toString();
                    try{
                        createT6Flow(wfId, userId,
                                "2222-4d76-45e7-9d20-7f8406b4c1af", orderForm,
                                "T6销售订单:" + saleform.getcCode());
                        templateProxy.updateSaleForm(t6Param.getAcct_id(),
                                t6Param.getAcct_year(), saleform.getFCode(), true, "TOA流程建立成功");
                        
                        order.setWfId(wfId);
                        order.setEmployeeId(userId);
                        // Here the type is set only on the success path. saveOrderBase runs only
                        // on that path, so every saved sale order still carries it.
                        order.setfType(Constants.T6_ORDER_TYPE_SALE);
                        
                        templateProxy.saveOrderBase(order);
                    }catch (Exception e){
                        // Reached when flow creation, the status update or the save throws; the
                        // form is marked failed with the maker-condition message.
                        templateProxy.updateSaleForm(t6Param.getAcct_id(),
                                t6Param.getAcct_year(), saleform.getFCode(), false,
                                "制单人不符合流程设定条件，如制单人在TOA中没有部门等！");
                        e.printStackTrace(LogUtil.getErrorStream(log));
                    }
                }else{
                    templateProxy.updateSaleForm(t6Param.getAcct_id(), t6Param
                            .getAcct_year(), saleform.getFCode(), false, "制单人未在TOA中授权！");
                }
            }
        }catch (Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
    }

    /**
     * 处理销售报价单
     * 
     * @param templateProxy
     * @param t6Param
     */
    private void doQuSale(TemplateProxy templateProxy,T6Param t6Param) {
        try{
            // Same per-form steps as doVoucher, using the QuSale template, form list, update call,
            // module id and type constant.
            OrderTemplate orderTemplate = templateProxy.getQuSaleTemplate(t6Param.getAcct_id(),
                    t6Param.getAcct_year());
            List<SaleForm> vFormList = templateProxy.getQuSaleForm(t6Param.getAcct_id(),
                    t6Param.getAcct_year(), orderTemplate);
            for (SaleForm vform : vFormList){
                
                if(checkOrder(Constants.T6_ORDER_TYPE_QUSALE,t6Param.getAcct_id(), t6Param.getAcct_year(),vform.getFCode()))
                {
                    continue;

                }
                String orderForm = vform.getHtml(orderTemplate);
                String userId = getUserIdByT6Account(vform.getT6Account());
 
                OrderBase order = new OrderBase();
                order.setFid(UUID.randomUUID().toString());
                order.setAccId(t6Param.getAcct_id());
                order.setAccYear(t6Param.getAcct_year());
                order.setOrderId(vform.getFCode());
                order.setT6Account(vform.getT6Account());
                order.setFormHtml(orderForm);
                order.setSendFlag(true);
                order.setEndFlag(false);
                order.setCreateDate(new Date());
                order.setWfCreateDate(new Date());
                order.setfType(Constants.T6_ORDER_TYPE_QUSALE);
                order.setIsDel(false);
                
                if (userId != null){
                    String wfId = UUID.randomUUID().toString();
                    try{
                        // Title prefix and module id are specific to this form type; the rest
                        // matches the other handlers.
                        createT6Flow(wfId, userId,
                                "3333-4d76-45e7-9d20-7f8406b4c11f", orderForm,
                                "T6销售报价单:" + vform.getcCode());
                        templateProxy.updateQuSaleForm(t6Param.getAcct_id(),
                                t6Param.getAcct_year(), vform.getFCode(), true, "TOA流程建立成功");
                        
                        order.setWfId(wfId);
                        order.setEmployeeId(userId);
                        
                        templateProxy.saveOrderBase(order);
                    }catch (Exception e){
                        templateProxy.updateQuSaleForm(t6Param.getAcct_id(),
                                t6Param.getAcct_year(), vform.getFCode(), false,
                                "制单人不符合流程设定条件，如制单人在TOA中没有部门等！");
                        e.printStackTrace(LogUtil.getErrorStream(log));
                    }
                }else{
                    templateProxy.updateQuSaleForm(t6Param.getAcct_id(), t6Param
                            .getAcct_year(), vform.getFCode(), false, "制单人未在TOA中授权！");
                }
            }
        }catch (Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

    }

    /**
     * 处理采购请购单
     * 
     * @param templateProxy
     * @param t6Param
     */
    private void doPuVoucher(TemplateProxy templateProxy,T6Param t6Param) {
        try{
            // Same per-form steps as doVoucher, using the PuVoucher template, form list, update
            // call, module id and type constant.
            OrderTemplate orderTemplate = templateProxy.getPuVoucherTemplate(t6Param
                    .getAcct_id(), t6Param.getAcct_year());
            List<VoucherForm> vFormList = templateProxy.getPuVoucherForm(t6Param
                    .getAcct_id(), t6Param.getAcct_year(), orderTemplate);
            for (VoucherForm vform : vFormList){
                
                if(checkOrder(Constants.T6_ORDER_TYPE_PUVOUCHER,t6Param.getAcct_id(), t6Param.getAcct_year(),vform.getFCode()))
                {
                    continue;

                }
                String orderForm = vform.getHtml(orderTemplate);
                String userId = getUserIdByT6Account(vform.getT6Account());
                
                OrderBase order = new OrderBase();
                order.setFid(UUID.randomUUID().toString());
                order.setAccId(t6Param.getAcct_id());
                order.setAccYear(t6Param.getAcct_year());
                order.setOrderId(vform.getFCode());
                order.setT6Account(vform.getT6Account());
                order.setFormHtml(orderForm);
                order.setSendFlag(true);
                order.setEndFlag(false);
                order.setCreateDate(new Date());
                order.setWfCreateDate(new Date());
                order.setfType(Constants.T6_ORDER_TYPE_PUVOUCHER);
                order.setIsDel(false);
                
                if (userId != null){
                    String wfId = UUID.randomUUID().toString();
                    try{
                        createT6Flow(wfId, userId,
                                "4444-4d76-45e7-9d20-7f8406b4c1af", orderForm,
                                "T6采购请购单:" + vform.getcCode());
                        templateProxy.updatePuVoucherForm(t6Param.getAcct_id(),
                                t6Param.getAcct_year(), vform.getFCode(), true, "TOA流程建立成功");
                        
                        order.setWfId(wfId);
                        order.setEmployeeId(userId);
                        
                        templateProxy.saveOrderBase(order);
                    }catch (Exception e){
                        // Failure path for this form type; the form keeps the failure message and
                        // no OrderBase is saved.
                        templateProxy.updatePuVoucherForm(t6Param.getAcct_id(), t6Param.getAcct_year(),
                                vform.getFCode(), false,
                                "制单人不符合流程设定条件，如制单人在TOA中没有部门等！");
                        e.printStackTrace(LogUtil.getErrorStream(log));
                    }
                }else{
                    templateProxy.updatePuVoucherForm(t6Param.getAcct_id(), t6Param
                            .getAcct_year(), vform.getFCode(), false, "制单人未在TOA中授权！");
                }
            }
        }catch (Exception e){
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
    }

    /**
     * 通过T6ID查找TOAID
     * 
     * @param acct
     * @return
     */

    private String getUserIdByT6Account(String acct) {
        String userid = null;
        Session session = E3HibernateUtil.getSession();
        HrDao hrDao = new HrDao(session);
        
        // Any exception from the lookup yields null rather than propagating. This includes a
        // NullPointerException when getHrUserByT6Id returns null. Callers treat null as an
        // unauthorized maker.
        try{
            userid = hrDao.getHrUserByT6Id(acct).getUserId();
        }catch (Exception e){
            userid = null;
        }

        return userid;
    }

    /**
     * 得到所有授权用户的userid
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    private String getAllUserIdByT6Account() {
        String userid = null;
        Session session = E3HibernateUtil.getSession();
        HrDao hrDao = new HrDao(session);
        
        List<HrUserT6> lists = new ArrayList();
        
        for (HrUserT6 userT6 : lists){
            userid = userid + "'" + userT6.getAcct_userid() + "',";
        }
        if (StringUtils.endsWith(userid, ",")){
            userid = StringUtils.substring(userid, 0, userid.length() - 1);
        }
        return userid;
    }

    /**
     * 建立T6单据的工作流并同步到检索
     * 
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void createT6Flow(String wfId, String userId, String wfModuleId,
            String content, String fname) throws Exception {
        String unitId = "";
        // The creator unit is the fid of the first unit the user's unit collection yields. A user
        // with no units gets an empty string.
        Iterator<HrUnit> units = HrCache.getInstance().getUser(userId).getUnits()
                .iterator();
        if (units.hasNext())
        {
            unitId = units.next().getFid();
        }
        
        WorkflowProxy proxy = new WorkflowProxy();
        WorkflowEngineer engineer = WorkflowFactory.getInstance().getDefaultEngineer();
        
        WfModule wfModule = null;
        WfInstance wfInstance = null;
        
        wfModule = proxy.getWfModuleById(wfModuleId);
        wfInstance = generWfInstanceFrom(wfId, wfModuleId, userId, fname, content);
        
        // generEngineer builds a fresh engine from the module XML. The instance built just above
        // is attached to it so that check, save and start all act on that instance.
        engineer = generEngineer(wfModuleId, unitId, userId, content);
        engineer.getWorkflowInstance().setWfInstance(wfInstance);
        // If the engine check fails, an operation log entry is written and the method throws, so
        // the caller marks the form as failed. Nothing is saved or started.
        NodeResult result = engineer.check(null);
        if (!result.getExecStatus()){
        
            OperateLogManager.addOperation("t6", "T6工作流流程错误！",
                    false, 19);
            throw new WorkflowException(result.getMessage());
        }

        // Saving happens only after the check passes and before start. An exception here
        // propagates, so the caller marks the form as failed.
        saveWorkflow(wfId, unitId, "", wfInstance, engineer);
        
        engineer.start(null);
        
        // Sent after start, once the instance exists and is running.
        proxy.sendAttention(wfInstance, userId);

        // Indexing errors are only logged. The workflow stays saved and started, and the method
        // returns normally, so the caller still records success.
        try{
            WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
            
            toAddSearch(wfInstance, wfInstanceAddition);
        }catch (Exception e){
            log.error("流程建立检索失败！");
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
    }

    /**
     * 保存流程
     * 
     * @param wfId
     * @param unitId
     * @param otherContent
     * @param wfInstance
     * @param engineer
     * @throws Exception
     */
    private void saveWorkflow(String wfId, String unitId, String otherContent,
            WfInstance wfInstance, WorkflowEngineer engineer) throws Exception{
        // The importance is fixed at 1 and there is no accessory or file; toAddSearch later reads
        // the accessory flag.
        int importanceDegree = 1;
        boolean hasAccesory = false;
        WorkflowProxy proxy = new WorkflowProxy();
        // Reuses an existing addition for this wfId if one is found; otherwise a new one is
        // created with a random fid.
        WfInstanceAddition wfInstanceAddition = proxy.getWfInstanceAdditionByWfId(wfId);
        if (wfInstanceAddition == null){
            wfInstanceAddition = new WfInstanceAddition();
            wfInstanceAddition.setFid(UUID.randomUUID().toString());
        }
        wfInstanceAddition.setWfId(wfId);
        wfInstanceAddition.setHasAccesory(hasAccesory);
        wfInstanceAddition.setHasFile(false);
        wfInstanceAddition.setOtherContent(otherContent);
        wfInstanceAddition.setCreaterUnitId(unitId);
        wfInstanceAddition.setImportance(importanceDegree);
        
        try{
            // createT6Flow always passes a non-null engine, so that path always saves through
            // engineer.save. The else branch saves the bare instance.
            if (engineer != null){
                engineer.save(null);
            }else{
                proxy.saveWfInstance(wfInstance);
            }
            proxy.saveOrUpdate(wfInstanceAddition);
        }catch (Exception e){
            // Rollback attempt: the instance is removed. A failure to remove is only logged, and
            // the original exception is rethrown so the caller sees the save failure.
            try{
                proxy.removeWfInstance(wfId);
            }catch (Exception e1){
                e1.printStackTrace(LogUtil.getErrorStream(log));
            }
            throw e;
        }
    }

    /**
     * 同步流程到检索
     * 
     * @param instance
     * @param addition
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void toAddSearch(WfInstance instance, WfInstanceAddition addition)
            throws Exception{
        List<WfInstanceOwner> wfInstanceOwnerLIST;
        // The searchable text is the instance content followed by the addition's otherContent. For
        // additions written by saveWorkflow from createT6Flow, otherContent is empty, so the text
        // is just the form HTML.
        StringBuffer content = new StringBuffer(instance.getContent())
        .append(addition.getOtherContent());
        List<String> userIds = new ArrayList();
        // Readers are the creator followed by every owner of the instance. Nothing removes
        // duplicates, so a creator who is also an owner appears twice.
        userIds.add(instance.getCreaterId());
        
        WorkflowProxy proxy = new WorkflowProxy();
        wfInstanceOwnerLIST = proxy.getWfInstanceOwnerByWfId(instance.getFid());
        
        for (WfInstanceOwner wfInstanceOwner : wfInstanceOwnerLIST){
            userIds.add(wfInstanceOwner.getUserId());
        }

        SearchDocInfo docInfo;
        // The document is keyed by the instance fid under the "flow" type, and the creator's
        // display name is taken from HrCache.
        docInfo = new SearchDocInfo("flow", instance.getFid(), false, 1, instance
                .getFname(), HrCache.getInstance().getUser(instance.getCreaterId())
                .getFname(), instance.getCreateDate(), content.toString(), userIds);

        // The issuing unit name comes from the creator unit id stored in the addition.
        docInfo.addField("issueunit", HrCache.getInstance().getUnit(
                addition.getCreaterUnitId()).getFname());

        // saveWorkflow sets hasAccesory to false, so T6 flows created here never attach an
        // accessory.
        if (addition.getHasAccesory()){
            docInfo.addAccessory(instance.getFid());
        }
        docInfo.submit();
    }

    /**
     * Builds an unsaved instance with status 0, an empty form id and the current time as its
     * creation date. It reaches storage only through saveWorkflow.
     */
    private WfInstance generWfInstanceFrom(String wfId, String wfModuleId,
            String userId, String fname, String content) {
        WfInstance wfInstance = new WfInstance();
        wfInstance.setFid(wfId);
        wfInstance.setContent(content);
        wfInstance.setCreateDate(new java.util.Date());
        wfInstance.setCreaterId(userId);
        wfInstance.setFname(fname);
        wfInstance.setFstatus(0);
        wfInstance.setModuleId(wfModuleId);
        wfInstance.setFormId("");
        return wfInstance;
    }

    /**
     * 按流程模板生成流程引擎
     * 
     * @param wfModuleId
     * @param createrUnitId
     * @param userId
     * @param content
     * @return
     * @throws Exception
     */
    private WorkflowEngineer generEngineer(String wfModuleId, String createrUnitId,
            String userId, String content) throws Exception{
        // The module is loaded by id and its stored XML is parsed with dom4j. A parse error
        // propagates, and the handler marks the form as failed.
        WorkflowProxy proxy = new WorkflowProxy();
        WfModule wfModule = proxy.getWfModuleById(wfModuleId);
        WorkflowModule module = new WorkflowModule();
        Document moduleXml = DocumentHelper.parseText(wfModule.getWfXml());
        
        module.parseXml(moduleXml);
        WorkflowEngineer engineer = WorkflowFactory.getInstance().getDefaultEngineer();
        
        // These three values are the inputs that generate receives for building the instance from
        // the module.
        NodeParam param = new WorkNodeParam();
        param.setValue("createrId", userId);
        param.setValue("createrUnitId", createrUnitId);
        param.setValue("content", content);
        
        // The module must be turned into an instance before generate runs against it with the
        // parameters.
        engineer.parseModultToInstance(module);
        
        engineer.generate(param);
        return engineer;
    }

    /**
     * 订单是否存在检查
     * 
     * @param orderType
     * @param accId
     * @param accYear
     * @param orderid
     */
    private boolean checkOrder(int orderType, String accId, String accYear,
            String orderid) {
        // The session is closed in finally even when the DAO throws. The exception still
        // propagates to the handler's outer catch, which ends that handler for the account.
        try{
            Session session = E3HibernateUtil.getSession();
            T6FlowDao t6dao = new T6FlowDao(session);
            return t6dao.checkOrder(orderType, accId, accYear, orderid);
        }finally{
            E3HibernateUtil.closeSession();
        }
    }
    
    /**
     * 通过工作流Id查找订单
     * @param wfid
     */
    private OrderBase getOrder4WfId(String wfid) {
 
        // This placeholder is overwritten by the DAO result, which can be null; updateT6Order
        // checks for that.
        OrderBase orderBase = new OrderBase();
        try{
            Session session = E3HibernateUtil.getSession();
            T6FlowDao t6dao = new T6FlowDao(session);
            orderBase =  t6dao.getOrder4WfId(wfid);
         }finally{
            E3HibernateUtil.closeSession();
        }
        
        return orderBase;

    }

    /**
     * 更新T6订单状态
     * 
     * @param wfInstance
     */
    public void updateT6Order(WfInstance wfInstance) {
    
        // Workflow instances that were not created from a T6 order have no OrderBase, so nothing
        // is done for them.
        OrderBase orderBase = getOrder4WfId(wfInstance.getFid());
        if(orderBase==null)
        {
            return;            
        }
        
        TemplateProxy tProxy = new TemplateProxy();
        // Answers are collected before the status is tested, so they are also built for statuses
        // that need none.
        String strAnswers = getWfInstanceOwnerByWfId(wfInstance.getFid()); 
        
        // Statuses 4 and 6 both send false with the answers and delete the order record. Status 5
        // sends true and keeps the record. Any other status changes nothing.
        if(wfInstance.getFstatus()==4){
            tProxy.updateAuditOrderForm(orderBase,false,strAnswers);
            delOrderBase(orderBase.getFid());
            
        }else if(wfInstance.getFstatus()==5){
            tProxy.updateAuditOrderForm(orderBase,true,strAnswers);
            
        }else if(wfInstance.getFstatus()==6){
            tProxy.updateAuditOrderForm(orderBase,false,strAnswers);
            delOrderBase(orderBase.getFid());
            
        }
        

    }
        
    /**
     * 送审后取消，删除OrderBases
     * @param orderid
     */         
     private void delOrderBase(String orderid) {
         // The id passed in is the OrderBase fid (updateT6Order passes getFid()). The session is
         // closed in finally even if the delete throws.
         try{
             Session session = E3HibernateUtil.getSession();
             T6FlowDao t6dao = new T6FlowDao(session);
             t6dao.delOrderBase(orderid);
         }finally{
             E3HibernateUtil.closeSession();
         }
        
    }

    /**
     * 通过工作流ID汇总已办理人的意见（最多60个字符）
     */
     private String getWfInstanceOwnerByWfId(String wfid) {

        WorkflowProxy wfProxy = new WorkflowProxy();
        List<WfInstanceOwner> wfoList = new ArrayList();
        StringBuffer sbAnswers = new StringBuffer("");
       
        // A failed lookup prints its stack trace to standard error and leaves the list empty, so
        // the result is an empty string.
        try{
            wfoList = wfProxy.getWfInstanceOwnerByWfId(wfid);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // Only finished owners contribute. Each adds their name, the answer date formatted with
        // the first pattern, and their brief answer, followed by ";".
        for(WfInstanceOwner wfo:wfoList){
            if(wfo.getIsfinished())
            {
                sbAnswers.append(HrCache.getInstance().getUser(wfo.getUserId()).getFname())
                .append(CommonUtils.format(wfo.getAnswerDate(), Constants.simpleDateFormate[0]))
                .append(wfo.getAnswerBrief()).append(";");
            }
        }
        
        String strAnswers = sbAnswers.toString();
        
        // StringUtils.substring clamps the end index, so shorter text is returned unchanged. A
        // 75-character summary keeps its first 60 characters, which can cut the last entry
        // partway.
        strAnswers = StringUtils.substring(strAnswers, 0, 60);
        
        return strAnswers;
     }
}

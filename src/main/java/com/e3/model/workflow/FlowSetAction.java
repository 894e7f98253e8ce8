/*
 * Struts dispatch actions for managing workflow template categories, building templates through a
 * multi-step wizard, and editing the XML graph that defines each template's flow. Each handler
 * reads request parameters and loads or builds WfType and WfModule entities through FlowSetProxy.
 * It then either forwards to a named view with request attributes, or writes a text, script-style
 * object or XML body directly and returns a null forward. A template's flow is kept as a string in
 * wfXml: saveFirstNode creates the root workflow element with its initor child, saveWfNode appends
 * or replaces node elements linked through preNodeIds and nextNodeIds, and delModuleNode unlinks
 * one, each reparsing and rewriting the whole document. Most handlers that change data record
 * success or failure through OperateLogManager.
 */
package com.e3.model.workflow;

import com.e3.E3Server;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.manager.SessionManager;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrPositionProxy;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 流程调度设置
 */
public class FlowSetAction extends DispatchAction {
	/**
	 * Shared by every handler: LogUtil.getErrorStream turns it into a stream for stack traces, and
	 * saveWfNode writes its debug trace through it.
	 */
	private static final Log log = LogFactory.getLog(FlowSetAction.class);
	//流程模版状态，已经开始设计
	private static final int FSTATU_FORM = 1;
	//流程模版状态，正在设计，之前有保存过
	private static final int FSTATU_SEND = 2;
	//流程模版状态，审核通过。
	private static final int FSTATU_RECEIVE = 3;
	
	/**
	 * 添加流程模板的分类
	 */
	public ActionForward newWfType(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		// An empty fid means a new category; a supplied fid is paired with a freshly built entity,
		// so status is reset to FSTATU_FORM and isDel to false whatever they were before.
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		String fmemo = request.getParameter("fmemo");

		//新建
		if(StringUtils.isEmpty(fid)){		
			// The generated key is what the caller receives as the response body below, so it can
			// refer to the new category later.
			fid = UUID.randomUUID().toString();
		}
		
		//创建实体对象并进行保存
		WfType wfType = new WfType();
		wfType.setFid(fid);
		wfType.setFstatus(FSTATU_FORM);
		wfType.setFname(fname);
		wfType.setFmemo(fmemo);
		wfType.setIsDel(false);

		try {
			FlowSetProxy fsProxy = new FlowSetProxy();
			fsProxy.saveWfType(wfType);
			// The body is the bare id rather than a success marker, which is how the caller tells
			// the new key apart from the failure response.
			ResponseUtil.write(response, fid);
			OperateLogManager.addOperation(request, "添加工作流类型", true, 17);
		}catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "添加工作流类型", false, 17);
			ResponseUtil.writeFailed(response);
		}
		// A null forward name is used because the response body has already been written directly.
		return mapping.findForward(null);
	}
	
	/**
	 * 编辑流程模板分类
	 */
	public ActionForward editWfType(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		return mapping.findForward(null);
	}
	
	/**
	 * 注销删除标示 流程模板分类
	 */
	public ActionForward delWfType(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		// The parameter name is "fId" here but "fid" in newWfType, so callers must use the
		// matching spelling for each action.
		String fId = request.getParameter("fId");
		WfType wfType = new WfType();
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		// The category is looked up before the try block, so an exception thrown by getWftype
		// leaves this method without writing a failure body or a log entry.
		wfType = fsProxy.getWftype(fId);
		try {
			// Deletion only sets the isDel flag and saves the row again; nothing is removed from
			// storage.
			wfType.setIsDel(true);
			fsProxy.saveWfType(wfType);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "删除模板", true, 17);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除模板", false, 17);
		}
		
		return mapping.findForward(null);		
	}
	
	/**
	 * 流程设置菜单显示
	 */
	public ActionForward flowSetting(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		//首先检查系统中是否存在已配置过的流程表单。
		//如果没有的话，则返回所需要的页面
		//否则，返回对应的流程管理页面。
		try {
			// All five filter criteria are null, so this counts every configured form; only an
			// exact count of zero redirects to the "noformconfig" page.
			FlowFormProxy flowFormProxy = new FlowFormProxy();
			int existedFormNumbers = flowFormProxy.getFormListSearchResultNumber(null, null, null, null, null);
			if(existedFormNumbers == 0){
				return mapping.findForward("noformconfig");
			}
		} catch (Exception e) {
			// If counting fails, the error is logged and the method still falls through to the
			// normal settings page below.
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "获取流程表单失败", false, 18);
		}
		
		//查询流程模板分类
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfType> wfTypes = new ArrayList<WfType>(); 
		// The empty list built above is discarded and replaced by the proxy's result.
		wfTypes = fsProxy.getWftypes();
		
		//查询评判标准
		List<WfAnswer> wfAnswers = new ArrayList<WfAnswer>();
		wfAnswers = fsProxy.getWfAnswer();
		// Both lists become request attributes, and the "flowsetting" view reads them by these
		// names.
		request.setAttribute("wfAnswers", wfAnswers);
		
		
		request.setAttribute("wfTypes", wfTypes);	
		return mapping.findForward("flowsetting");
	}
	
	/**
	 *  转到流程模板草稿箱
	 */
	public ActionForward goDraft(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		// Only the categories are loaded here, for the view's filter; the rows themselves come
		// from getDraftModules.
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfType> wfTypes = new ArrayList<WfType>(); 
		wfTypes = fsProxy.getWftypes();
		request.setAttribute("wfTypes", wfTypes);
		
		return mapping.findForward("draft");
	}
	
	/**
	 * 获得所有草稿模板库列表数据
	 */
	public ActionForward getDraftModules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		//参数
		String page = request.getParameter("page");
		// page is 1-based and the page size is fixed at 10 both here and in PaginationInfo, so the
		// two must change together.
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String wfType = request.getParameter("wfType");
		String caption = request.getParameter("caption");
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfModule> wfModules = new ArrayList<WfModule>(); 
		int wfModuleCount = 0;
		
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			// Example: page "3" gives startRow (3-1)*10 = 20. A non-numeric page makes parseInt
			// throw outside any try block.
			startRow = (Integer.parseInt(page)-1)*10;
		}
		
		Sort sort = new Sort(request);
		// Without a sortName the list sorts by caption, descending; when a sortName is given,
		// sortType is passed on as received, even if it is null.
		if (StringUtils.isEmpty(sortName)) {
			sort.setSortName("caption");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		
		// Count and rows are fetched by separate calls with the same caption and type filters, so
		// the total for paging matches the filtered set.
		wfModuleCount=fsProxy.getWfDraftModulesCount(caption, wfType);
		wfModules = fsProxy.getWfDraftModules(caption, wfType, sort.getSortName(), sort.getSortType(), startRow);
		
		// PaginationInfo receives the raw page string and the same page size of 10 used to compute
		// startRow.
		PaginationInfo pageInfo = new PaginationInfo(request, wfModuleCount, 
				10, page);
		//构造Bean
		BeanWrapper moudleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "caption","fmemo", "page","typename","builder"});
		
		// 创建表单数据
		FormValue formValue = new FormValue();
		// These form values let the client redraw the pager and the sort state alongside the
		// table.
		formValue.addValue("wfModuleCount", wfModuleCount);
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		
		// 创建表格数据
		FlowFormProxy ffp = new FlowFormProxy();
		List resultList = new ArrayList();
		// Each row needs three extra lookups: the form name by page id, the category name by type
		// id, and the builder's display name from HrCache.
		for (WfModule wfModule: wfModules) {
			Bean bean = null;
			try{
				bean = moudleBeanWrapper.getBean("wfModule");
				bean.setString("fid", wfModule.getFid());
				bean.setString("caption", wfModule.getCaption());
				bean.setString("fmemo", SysUtil.formatString(wfModule.getFmemo()));
				String pageid = wfModule.getPage();
				FormBase formBase = ffp.getFormBaseById(pageid);
				// A module whose form is not found shows an empty page name instead of failing.
				bean.setString("page", formBase != null ? formBase.getFname() : "");
				String fid = wfModule.getTypeId();
				WfType wf = fsProxy.getWftype(fid);
				// A missing category or unknown builder makes the next dereference throw, which
				// lands in the catch below.
				bean.setString("typename", wf.getFname());
				HrUser user= HrCache.getInstance().getUser(wfModule.getBuilder());
				bean.setString("builder", user.getFname());
				
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				// One bad row fails the whole request: the method writes the failure body and
				// returns at once, so no partial table is sent.
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			// Only the populated entity is kept; the Bean wrapper object itself is not collected.
			resultList.add(bean.getEntity());
		}
		TableValue wfModuleListValue = new TableValue();
		wfModuleListValue.setDatasetName("moduleList");
		wfModuleListValue.setTableDatas(resultList);
		wfModuleListValue.setPageInfos(pageInfo);
		wfModuleListValue.setSort(sort);
		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(wfModuleListValue);
		try {
			// The wrapper is passed again so the serializer knows the six-column field layout of
			// each table row.
			ResponseUtil.write(response, jsResult.toJsonString(moudleBeanWrapper));
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);

		}
		return mapping.findForward(null);
	}
	
	/**
	 * 获得所有模板库列表数据
	 */
	public ActionForward getModules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		//参数
		String page = request.getParameter("page");
		// Same flow as getDraftModules, including the 1-based page and fixed size of 10; only the
		// two proxy queries below differ.
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String wfType = request.getParameter("wfType");
		String caption = request.getParameter("caption");
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfModule> wfModules = new ArrayList<WfModule>(); 
		int wfModuleCount = 0;
		
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page)-1)*10;
		}
		
		Sort sort = new Sort(request);
		if (StringUtils.isEmpty(sortName)) {
			sort.setSortName("caption");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		
		// These proxy calls differ from the draft versions, so what separates a draft list from a
		// full list is decided inside FlowSetProxy.
		wfModuleCount=fsProxy.getWfModulesCount(caption, wfType);
		wfModules = fsProxy.getWfModules(caption, wfType, sort.getSortName(), sort.getSortType(), startRow);
		
		PaginationInfo pageInfo = new PaginationInfo(request, wfModuleCount, 
				10, page);
		//构造Bean
		BeanWrapper moudleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "caption","fmemo", "page","typename","builder"});
		
		// 创建表单数据
		FormValue formValue = new FormValue();
		formValue.addValue("wfModuleCount", wfModuleCount);
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		
		// 创建表格数据
		FlowFormProxy ffp = new FlowFormProxy();
		List resultList = new ArrayList();
		for (WfModule wfModule: wfModules) {
			Bean bean = null;
			try{
				bean = moudleBeanWrapper.getBean("wfModule");
				bean.setString("fid", wfModule.getFid());
				bean.setString("caption", wfModule.getCaption());
				bean.setString("fmemo", SysUtil.formatString(wfModule.getFmemo()));
				String pageid = wfModule.getPage();
				FormBase formBase = ffp.getFormBaseById(pageid);
				bean.setString("page", formBase != null ? formBase.getFname() : "");
				String fid = wfModule.getTypeId();
				WfType wf = fsProxy.getWftype(fid);
				bean.setString("typename", wf.getFname());
				HrUser user= HrCache.getInstance().getUser(wfModule.getBuilder());
				bean.setString("builder", user.getFname());
				
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			resultList.add(bean.getEntity());
		}
		TableValue wfModuleListValue = new TableValue();
		wfModuleListValue.setDatasetName("moduleList");
		wfModuleListValue.setTableDatas(resultList);
		wfModuleListValue.setPageInfos(pageInfo);
		wfModuleListValue.setSort(sort);
		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(wfModuleListValue);
		try {
			ResponseUtil.write(response, jsResult.toJsonString(moudleBeanWrapper));
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return mapping.findForward(null);
	}
	
	/**
	 * 根据模板名称查找模板数据
	 */
	public ActionForward searchModules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		FlowSetProxy fsProxy = new FlowSetProxy();
		String wfName = request.getParameter("wfName");
		List<WfModule> wfModules = new ArrayList<WfModule>(); 
		// The matches are only placed on the request; the body written below is an empty string
		// and no view is forwarded to.
		wfModules = fsProxy.getWfModulesByName(wfName);
		request.setAttribute("wfModules", wfModules);
		ResponseUtil.write(response, "");
		
		return mapping.findForward(null);
	}
	
	/**
	 *  编辑一个模板
	 */
	public ActionForward editModule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		
		List<WfType> wfTypes = new ArrayList<WfType>(); 
		wfTypes = fsProxy.getWftypes();
		request.setAttribute("wfTypes", wfTypes);
		
		// The module must exist; a null result makes the typeId lookup below throw before
		// forwarding.
		wfModule = fsProxy.getWfModuleByFid(fId);
		
		request.setAttribute("wfModule", wfModule);
		// moudleId, spelled this way, is the attribute name the edit view reads as the module key.
		request.setAttribute("moudleId", fId);
		request.setAttribute("typeId", wfModule.getTypeId());
		
		return mapping.findForward("editone");
	}
	
	/**
	 *  复制一个模板
	 */
	public ActionForward copyModule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		
		List<WfType> wfTypes = new ArrayList<WfType>(); 
		wfTypes = fsProxy.getWftypes();
		request.setAttribute("wfTypes", wfTypes);
		
		wfModule = fsProxy.getWfModuleByFid(fId);
		//复制一份
		String newFid = UUID.randomUUID().toString();
		WfModule newwfModule = new WfModule();
		newwfModule.setFid(newFid);
		newwfModule.setBuilder(wfModule.getBuilder());
		newwfModule.setCaption(wfModule.getCaption());
		newwfModule.setFmemo(wfModule.getFmemo());
		newwfModule.setFstatus(wfModule.getFstatus());
		newwfModule.setIsAll(wfModule.getIsAll());
		newwfModule.setIsDel(wfModule.getIsDel());
		newwfModule.setIsUsed(wfModule.getIsUsed());
		newwfModule.setPage(wfModule.getPage());
		newwfModule.setTypeId(wfModule.getTypeId());
		newwfModule.setUserids(wfModule.getUserids());
		newwfModule.setWfXml(wfModule.getWfXml());
		try{
			//先保存一份
			fsProxy.saveWfModule(newwfModule);
			// The view is given the source module for its field values but the new id as moudleId,
			// so later saves from that page target the copy.
			request.setAttribute("wfModule", wfModule);
			request.setAttribute("moudleId", newFid);
			request.setAttribute("typeId", wfModule.getTypeId());
			OperateLogManager.addOperation(request, "复制模板", true, 17);			
		}catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "复制模板", false, 17);
			ResponseUtil.writeFailed(response);
			// On a failed save the body is written directly and no view is forwarded to.
			return mapping.findForward(null);
		}
		
		return mapping.findForward("editone");
	}
	
	/**
	 *  删除一个模板
	 */
	public ActionForward delModule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		
		// Lookup and flagging happen outside the try block, so a missing module throws before any
		// response or log entry is written.
		wfModule = fsProxy.getWfModuleByFid(fId);
		wfModule.setIsDel(true);
		try {
			fsProxy.saveWfModule(wfModule);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "删除模板", true, 17);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除模板", false, 17);
		}
		
		return mapping.findForward(null);
	}
	
	/**
	 *  删除模板节点
	 */
	public ActionForward delModuleNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		String nodeId = request.getParameter("nodeId");
		WfModule wfModule = new WfModule();
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfModule = fsProxy.getWfModuleByFid(fId);
		// Each ends up as the text of the last child in the deleted node's preNodeIds or
		// nextNodeIds list, or stays null when the list is empty.
		String PreNodeID = null;
		String NextNodeID = null;
		
		try {
			Document document = DocumentHelper.parseText(wfModule.getWfXml());
			Element workflow = document.getRootElement();
			List nodes = workflow.elements();
			for(int i = 0; i<nodes.size();i++){
				Element elt = (Element) nodes.get(i);
				// Every direct child of the root, including the initor element, must carry a
				// nodeId attribute, or this lookup throws.
				if(elt.attribute("nodeId").getText().equals(nodeId)){
					Element NodeIds = elt.element("preNodeIds");
					List prenodes = NodeIds.elements();
					for(int j = 0 ; j< prenodes.size();j++){
						Element tmpElt = (Element) prenodes.get(j);
						PreNodeID = tmpElt.getText();
					}
					
					Element  NodeIds2 = elt.element("nextNodeIds");
					List prenodes2 = NodeIds2.elements();
					for(int j = 0 ; j< prenodes2.size();j++){
						Element tmpElt2 = (Element) prenodes2.get(j);
						NextNodeID = tmpElt2.getText();
					}
					// Example: for chain A to B to C, deleting B records PreNodeID=A and
					// NextNodeID=C, removes B, then the next two loops relink A to C and C to A.
					workflow.remove((Element) nodes.get(i));
					break;
				}
			}
			
			for(int i = 0; i<nodes.size();i++){
				Element elt = (Element) nodes.get(i);
				// Only the first element with the predecessor's id is rewritten; a null PreNodeID
				// matches nothing and the loop changes nothing.
				if(elt.attribute("nodeId").getText().equals(PreNodeID)){
					Element  NodeIds = elt.element("nextNodeIds");
					List nextnodes = NodeIds.elements();
					for(int j = 0 ; j< nextnodes.size();j++){
						Element tmpElt = (Element) nextnodes.get(j);
						if(tmpElt.getText().equals(nodeId)){
							// When the deleted node had no successor, the predecessor's link to it
							// is removed instead of redirected.
							if(!StringUtils.isEmpty(NextNodeID)){
								tmpElt.setText(NextNodeID);
							}else{
								NodeIds.remove(tmpElt);
							}
						}
					}
					break;
				}
			}
			
			
			for(int i = 0; i<nodes.size();i++){
				Element elt = (Element) nodes.get(i);
				if(elt.attribute("nodeId").getText().equals(NextNodeID)){
					Element  NodeIds = elt.element("preNodeIds");
					List prenodes = NodeIds.elements();
					for(int j = 0 ; j< prenodes.size();j++){
						Element tmpElt = (Element) prenodes.get(j);
						if(tmpElt.getText().equals(nodeId)){
							// The successor's back-link is pointed at the deleted node's
							// predecessor, completing the bypass.
							tmpElt.setText(PreNodeID);
						}
					}
					
					break;
				}
			}
			
			
			// The whole edited document is serialized back into the module before saving; nothing
			// is persisted until this point.
			wfModule.setWfXml(document.asXML());
			try {
				fsProxy.saveWfModule(wfModule);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				OperateLogManager.addOperation(request, "删除模板节点", false, 17);
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			OperateLogManager.addOperation(request, "删除模板节点", true, 17);
			ResponseUtil.writeSuccess(response);
			
		} catch (DocumentException e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除模板节点", false, 17);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(null);
	}
	
	/**
	 * 新建模板向导第一步
	 */
	public ActionForward newModuleStepOne(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		
		List<WfType> wfTypes = new ArrayList<WfType>(); 
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfTypes = fsProxy.getWftypes();
		WfModule wfModule = new WfModule();
		// An empty fId means a new template: a fresh id is handed to the view as moudleId, but
		// nothing is saved until saveStepOne.
		if(StringUtils.isEmpty(fId)){
			wfModule.setFid(fId);
			String moudleId = UUID.randomUUID().toString();
			request.setAttribute("wfModule", wfModule);
			request.setAttribute("wfTypes", wfTypes);
			request.setAttribute("typeId", "");
			request.setAttribute("pageId", "");
			request.setAttribute("moudleId", moudleId);
		}else{
			// An existing template's category and form ids are exposed so the view can preselect
			// them.
			wfModule = fsProxy.getWfModuleByFid(fId);
			request.setAttribute("wfModule", wfModule);
			request.setAttribute("typeId", wfModule.getTypeId());
			request.setAttribute("pageId", wfModule.getPage());
			request.setAttribute("wfTypes", wfTypes);
			request.setAttribute("moudleId", fId);
		}
		
		return mapping.findForward("stepone");
	}
	
	/**
	 * 模板的第一步 保存模板
	 */
	public ActionForward saveStepOne(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		String caption = request.getParameter("caption");
		String wfType = request.getParameter("wfType");
		String wfMemo = request.getParameter("wfMemo");
		String wfPage = request.getParameter("wfPage");
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		// fId comes from the client, normally the moudleId given out by newModuleStepOne, and the
		// lookup decides between creating and updating.
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		if (wfModule == null) {
			wfModule = new WfModule();
			wfModule.setFid(fId);
			wfModule.setCaption(caption);
			wfModule.setFmemo(wfMemo);
			wfModule.setTypeId(wfType);
			wfModule.setPage(wfPage);
			
			// Only a new template records its builder, taken from the current session's user, and
			// starts unused, not deleted, with status FSTATU_FORM.
			HttpSession session = request.getSession();
			String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
			wfModule.setBuilder(userId);
			
			wfModule.setIsDel(false);
			wfModule.setIsUsed(false);
			wfModule.setFstatus(FSTATU_FORM);
		}else{
			// An existing template keeps its builder, status and flags; only the four descriptive
			// fields change.
			wfModule.setCaption(caption);
			wfModule.setFmemo(wfMemo);
			wfModule.setTypeId(wfType);
			wfModule.setPage(wfPage);
		}
		try {
			fsProxy.saveWfModule(wfModule);
			// The echoed fId confirms which template was saved.
			ResponseUtil.write(response, fId);
			OperateLogManager.addOperation(request, "保存工作流模板第一步", true, 17);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "保存工作流模板第一步", false, 17);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 修改模板的第一步 保存模板
	 */
	public ActionForward saveEditStepOne(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		String caption = request.getParameter("caption");
		String wfType = request.getParameter("wfType");
		String wfMemo = request.getParameter("wfMemo");
		String wfPage = request.getParameter("wfPage");
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		// Unlike saveStepOne this expects the module to exist; a null result makes the first
		// setter throw outside the try block.
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		wfModule.setCaption(caption);
		wfModule.setFmemo(wfMemo);
		wfModule.setTypeId(wfType);
		wfModule.setPage(wfPage);
		
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		// Editing makes the current session user the builder and resets isDel to false and the
		// status to FSTATU_FORM.
		wfModule.setBuilder(userId);
		
		wfModule.setIsDel(false);
		wfModule.setIsUsed(wfModule.getIsUsed());
		wfModule.setFstatus(FSTATU_FORM);
		try {
			fsProxy.saveWfModule(wfModule);
			ResponseUtil.write(response, fId);
			OperateLogManager.addOperation(request, "保存工作流模板第一步", true, 17);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "保存工作流模板第一步", false, 17);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 转到第二步调用的页面
	 */
	public ActionForward goStepTwo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String fId = request.getParameter("fId");
		request.setAttribute("moudleId", fId);
		// The view gets a freshly generated id to use for the next node it creates.
		request.setAttribute("currNodeId", UUID.randomUUID().toString());
		
		return mapping.findForward("steptwo");
	}
	
	/**
	 * 编辑的第二步 编辑流程
	 */
	public ActionForward editStepTwo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String fId = request.getParameter("fId");
		request.setAttribute("moudleId", fId);
		// Same preparation as goStepTwo, but forwards to the edit variant of the page.
		request.setAttribute("currNodeId", UUID.randomUUID().toString());
		
		return mapping.findForward("edittwo");
	}
	
	
	public ActionForward goStepThree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String fId = request.getParameter("fId");
		FlowSetProxy fsProxy = new FlowSetProxy();
		// The module and its category must both exist, or the name lookups throw before
		// forwarding.
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		String fid = wfModule.getTypeId();
		WfType wf = fsProxy.getWftype(fid);
		//构造视图
		request.setAttribute("typename", wf.getFname());
		request.setAttribute("wfModule", wfModule);
		request.setAttribute("moudleId", fId); 
		
		return mapping.findForward("stepthree");
	}
	
	/**
	 * 转到测试流程模板的界面
	 */
	public ActionForward goTestFlow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String fId = request.getParameter("fId");
		FlowSetProxy fsProxy = new FlowSetProxy();
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		String fid = wfModule.getTypeId();
		WfType wf = fsProxy.getWftype(fid);
		FlowFormProxy ffProxy = new FlowFormProxy();
		//构造视图
		request.setAttribute("typename", wf.getFname());
		request.setAttribute("wfModule", wfModule);
		request.setAttribute("moudleId", fId); 
		
		FormBase fbase = null;
		try {
		    // A failed form lookup is printed and leaves formBase null, so the test page still
		    // opens.
		    fbase = ffProxy.getFormBaseById(wfModule.getPage());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		String flowfid = UUID.randomUUID().toString();
		
		// The request attribute fId is a new random id, distinct from the module id in the fId
		// parameter; the module id is exposed as moudleId.
		request.setAttribute("fId", flowfid); 
		request.setAttribute("formBase", fbase); 
		return mapping.findForward("testflow");
	}
	
	
	/**
	 * 编辑的第三步
	 */	
	public ActionForward editStepThree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String fId = request.getParameter("fId");
		FlowSetProxy fsProxy = new FlowSetProxy();
		// Loads the same data as goStepThree and forwards to the same "stepthree" view.
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		String fid = wfModule.getTypeId();
		WfType wf = fsProxy.getWftype(fid);
		
		//构造视图
		request.setAttribute("typename", wf.getFname());
		request.setAttribute("wfModule", wfModule);
		request.setAttribute("moudleId", fId); 
		
		return mapping.findForward("stepthree");
	}
	
	/**
	 * 显示表单
	 */
	public ActionForward goPreviewFrom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String fId = request.getParameter("fId");
		FlowFormProxy ffProxy = new FlowFormProxy();
		
		FormBase fbase = null;
		try {
		    // Here fId is a form id, not a module id; a failed lookup leaves formBase null.
		    fbase = ffProxy.getFormBaseById(fId);
		}catch(Exception e){
			e.printStackTrace();
		}
	
		request.setAttribute("formBase", fbase);
		
		return mapping.findForward("previewfrom");
	}
	
	/**
	 * 输出模板的流程XML
	 */
	public ActionForward getMoudleXML(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		
		String moduleXml = null;
		try{
			// Any failure while loading leaves moduleXml null, so the branch below serves an empty
			// workflow document instead of an error.
			wfModule = fsProxy.getWfModuleByFid(fId);
			moduleXml = wfModule.getWfXml();
		}catch (Exception e){
	
		}
		
		try {
			
			if(moduleXml != null){
				Document document = DocumentHelper.parseText(moduleXml);
				// The content type and charset are set before getWriter is called, because the
				// servlet API only applies the charset to writers obtained afterwards.
				response.setContentType("text/xml;charset=gbk");
				response.setHeader("Cache-Control", "no-cache");
				PrintWriter out = response.getWriter();
	
				OutputFormat format = OutputFormat.createPrettyPrint();
	
				// The declared XML encoding matches the response charset, so the client decodes
				// the body with gbk.
				format.setEncoding("gbk");// 指定XML编码
	
				XMLWriter writer = new XMLWriter(out, format);
				writer.write(document);
				out.flush();
				out.close();
			}else{
				// A template with no XML yet still produces a document with a workflow root, so
				// the client always receives a parseable tree.
				Document document = DocumentHelper.createDocument();
				document.addElement("workflow");
			
				response.setContentType("text/xml;charset=gbk");
				response.setHeader("Cache-Control", "no-cache");
				PrintWriter out = response.getWriter();
				OutputFormat format = OutputFormat.createPrettyPrint();
	
				format.setEncoding("gbk");// 指定XML编码
	
				XMLWriter writer = new XMLWriter(out, format);
				writer.write(document);
				out.flush();
				out.close();
			}

		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(null);
	}
	
	/**
	 * 编辑发起人节点
	 */
	public ActionForward saveEditIntorNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		String strUsers = request.getParameter("userlist");
		WfModule wfModule = new WfModule();
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfModule = fsProxy.getWfModuleByFid(fId);
		
		try {
			Document document = DocumentHelper.parseText(wfModule.getWfXml());
			Element workFlow = document.getRootElement();
			// The stored XML must already contain an initor element with a users child;
			// saveFirstNode creates both.
			Element eInitorNode = workFlow.element("initor");
			Element eUsers = eInitorNode.element("users");
			// The old users element is removed and rebuilt, so the new list fully replaces the
			// previous one.
			eInitorNode.remove(eUsers);
				
			Element users = eInitorNode.addElement("users");
			if(!StringUtils.isEmpty(strUsers)){
				users.addAttribute("isAll", "false");
				// StringUtils.split drops empty tokens, so "u1,,u2" yields two user elements, for
				// u1 and u2.
				String[] userlist = StringUtils.split(strUsers, ",");
				wfModule.setUserids(strUsers);
				wfModule.setIsAll(false);
				for(int i = 0 ; i < userlist.length ; i++){
					Element user = users.addElement("user");
					user.addAttribute("userId", userlist[i]);
				}	
			}
			else{
				// An empty list means any user may start the flow: isAll becomes true and one
				// empty user element is written, while the stored userids are left unchanged.
				users.addAttribute("isAll", "true");
				users.addElement("user");
				wfModule.setIsAll(true);
			}
			wfModule.setWfXml(document.asXML());
			fsProxy.saveWfModule(wfModule);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "编辑发起人节点", true, 17);
			
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "编辑发起人节点", false, 17);
		}
		
		return mapping.findForward(null);
	}
	
	
	/**
	 * 保存第一个节点
	 */
	public ActionForward saveFirstNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		String strUsers = request.getParameter("userlist");
		// Two ids are generated: strNodeId becomes the initor's nodeId and strNextNodeId is handed
		// back as the id for the next node.
		String strNodeId = UUID.randomUUID().toString();
		String strNextNodeId = UUID.randomUUID().toString();
		
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		
		try{
			wfModule = fsProxy.getWfModuleByFid(fId);
		}catch (Exception e){
			// If the lookup throws, a new module carrying only the given key is saved in its
			// place.
			wfModule = new WfModule();
			wfModule.setFid(fId);
		}
		
		// The document is built from scratch, so any existing wfXml, including nodes saved
		// earlier, is replaced by a single initor.
		Document document = DocumentHelper.createDocument();
		Element workflow = document.addElement("workflow");
		Element initor = workflow.addElement("initor");
		initor.addAttribute("class", "com.e3.workflow.node.InitorNode");
		initor.addAttribute("nodeId", strNodeId);
		initor.addElement("preNodeIds");
		initor.addElement("nextNodeIds");	
		Element users = initor.addElement("users");
		//是否为空
		if(!StringUtils.isEmpty(strUsers)){
			users.addAttribute("isAll", "false");
			wfModule.setUserids(strUsers);
			wfModule.setIsAll(false);
			String[] userlist = StringUtils.split(strUsers, ",");
			for(int i = 0 ; i < userlist.length ; i++){
				Element user = users.addElement("user");
				user.addAttribute("userId", userlist[i]);
			}	
		}
		else{
			users.addAttribute("isAll", "true");
			users.addElement("user");
			wfModule.setIsAll(true);
			
		}
		try {
			wfModule.setWfXml(document.asXML());
			fsProxy.saveWfModule(wfModule);
			
			StringBuffer sb = new StringBuffer();
			// Output looks like {NodeId:{preNodeId:'<initor id>',currNodeId:'<next id>'}}, a
			// script object literal with single quotes rather than strict JSON, matching the
			// preNodeID and currNodeID parameters that saveWfNode reads.
			sb.append("{NodeId:{preNodeId:'");
			sb.append(strNodeId).append("',")
			  .append("currNodeId:'").append(strNextNodeId).append("'")
			  .append("}}");
			
			ResponseUtil.write(response, sb.toString());
			OperateLogManager.addOperation(request, "保存第一节点", true, 17);
			
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "保存第一节点", false, 17);
		}
		
		return mapping.findForward(null);	
	}
	
	/**
	 * 保存节点
	 */
	public ActionForward saveWfNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String fId = request.getParameter("fId");
		String nodeName = request.getParameter("nodeName");
		String editNodeID = request.getParameter("editNodeID");
		String preNodeID = request.getParameter("preNodeID");
		String currNodeID = request.getParameter("currNodeID");
		
		log.debug("request currNodeId : " + currNodeID);
		
		String answerDate = request.getParameter("answerDate");
		String auditUsers = request.getParameter("auditUser");
		
		
		String editPreNodeID = "";
		String editNextNodeID = "";
		Element preNodeE = null;
		
		// Boolean.valueOf yields true only for "true", ignoring case; a missing editFlag means
		// append mode.
		Boolean editFlag= Boolean.valueOf(request.getParameter("editFlag"));
		String selectPostUser = request.getParameter("selectPostUser");
		String selectUser = request.getParameter("selectUser");
		// These flags become "true" whenever the parameter is present at all, whatever its value,
		// so an unchecked box must be omitted rather than sent empty.
		String workPassed =request.getParameter("workPassed") == null?"false":"true";
		
		String initorDefine = request.getParameter("initorDefine") == null?"false":"true";
		
		String auditType =request.getParameter("auditType") == null?"":request.getParameter("auditType");
		String signPer = request.getParameter("signPer") == null?"":request.getParameter("signPer");
		
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfModule = fsProxy.getWfModuleByFid(fId);
		String strNextNodeId = "";
		try {
			Document document = DocumentHelper.parseText(wfModule.getWfXml());
			Element workflow = document.getRootElement();
			//编辑时,先取出原节点的前后节点ID,再移除原节点.
			if(editFlag){
				List nodes = workflow.elements();
				for(int i = 0; i<nodes.size();i++){
					Element elt = (Element) nodes.get(i);
					if(elt.attribute("nodeId").getText().equals(editNodeID)){
						Element NodeIds = elt.element("preNodeIds");
						List prenodes = NodeIds.elements();
						for(int u = 0 ; u< prenodes.size();u++){
							Element tmpElt = (Element) prenodes.get(u);
							editPreNodeID = tmpElt.getText();
						}
						
						NodeIds = elt.element("nextNodeIds");
						prenodes = NodeIds.elements();
						for(int u = 0 ; u< prenodes.size();u++){
							Element tmpElt = (Element) prenodes.get(u);
							editNextNodeID = tmpElt.getText();
						}
						
						// Example: editing B in A to B to C with currNodeID X gives a new node B
						// with pre A and next C, and X is returned to the caller as the next spare
						// id.
						strNextNodeId = currNodeID;
						currNodeID = editNodeID;
						workflow.remove((Element) nodes.get(i));
						break;			
					}
				}
			}
			
			// preNodeID must name an existing child; otherwise preNodeE stays null and appending a
			// link to it below throws a NullPointerException, which the DocumentException handler
			// does not catch.
			List<Element> nodeEs = workflow.elements();
			for(Element nodeE : nodeEs){
				if(StringUtils.equals(nodeE.attribute("nodeId").getText(), preNodeID)){
					preNodeE = nodeE;
					break;
				}
			}
			
			// New and replacement nodes are always appended after every existing child, including
			// the initor.
			Element node = workflow.addElement("node");
			log.debug("node size : " + workflow.elements().size());
			node.addAttribute("class", "com.e3.workflow.node.WorkNode");
			
			//如果是编辑的话 ，当前节点的前节点与当前节点不变。
			node.addAttribute("nodeId", currNodeID);
			log.debug("currNodeId : " + currNodeID);
			node.addAttribute("answerDate", answerDate);
			Element des = node.addElement("des");
			des.addCDATA(nodeName);
			if(editFlag){
				//原先那个节点的上个节点ID和下个节点ID作为当前节点的上个节点和下个节点
				currNodeID = preNodeID;
				
				Element preNodeIds = node.addElement("preNodeIds");
				Element preNodeId = preNodeIds.addElement("preNodeId");
				// In edit mode the predecessor text is the old one, which is an empty string when
				// the old node had none.
				preNodeId.addText(editPreNodeID);
				
				Element nextNodeIdsNode = node.addElement("nextNodeIds");
				// A blank old successor leaves nextNodeIds empty, which is how the last node of
				// the chain is marked.
				if(StringUtils.isNotBlank(editNextNodeID)){
					Element nextNodeId = nextNodeIdsNode.addElement("nextNodeId");
					nextNodeId.addText(editNextNodeID);
				}
				
				log.debug("-3 nextNodeIds size " + node.element("nextNodeIds").elements().size());
			}else{
				// Append mode generates the spare id for the following node and links the
				// predecessor forward to this node; calling it twice with the same preNodeID gives
				// that predecessor two nextNodeId entries.
				strNextNodeId = UUID.randomUUID().toString();
				Element preNodeIds = node.addElement("preNodeIds");
				Element preNodeId = preNodeIds.addElement("preNodeId");
				preNodeId.addText(preNodeID);
				node.addElement("nextNodeIds");
				preNodeE.element("nextNodeIds").addElement("nextNodeId").addText(currNodeID);
			}
			log.debug("node size : " + workflow.elements().size());
			log.debug("one nextNodeIds size " + node.element("nextNodeIds").elements().size());
			
			Element auditUserNode = node.addElement("auditUser");
			
			String initor = "false";
			String initorUpper = "false";
			String preNodeUpper = "false";
			
			Element postNode = auditUserNode.addElement("post");
			Element usersNode = auditUserNode.addElement("users");
			// auditUser must be present: StringUtils.split returns null for null input, and the
			// loop's length check would then throw.
			String[] arrAuditUser = StringUtils.split(auditUsers,",");
			String[] Posts= new String[0];
			log.debug("node size : " + workflow.elements().size());
			log.debug("two nextNodeIds size " + node.element("nextNodeIds").elements().size());
			for(int i = 0;i<arrAuditUser.length;i++){
				String auditUser = arrAuditUser[i];
				if(auditUser.equals("initor")){
					initor = "true";
				}
				if(auditUser.equals("initorUpper")){
						initorUpper = "true";
				}else if(auditUser.equals("preNodeUpper")){
					preNodeUpper = "true";
				}else if(auditUser.equals("post")){
					// Post ids from selectPostUser are recorded and kept in Posts for the users
					// filter below.
					Posts = StringUtils.split(selectPostUser,",");
					for(int mm = 0; mm<Posts.length;mm++){
						Element postIdNode = postNode.addElement("postId");
						postIdNode.addText(Posts[mm]);
					}
				}else if(auditUser.equals("users")){
					// Any selected user id equal to a selected post id is skipped. Posts is filled
					// only when "post" comes before "users", so "post,users" with posts "p1" and
					// users "p1,u2" writes only u2, while "users,post" writes both.
					String[] PostUsers = StringUtils.split(selectUser,",");
					Boolean ishas = false;
					for(int mm = 0;mm<PostUsers.length;mm++){
						ishas = false;
						if(!(Posts.length<=0)){
							for(int k = 0; k< Posts.length;k++){
								if(Posts[k].equals(PostUsers[mm])){
									ishas = true;
								}
							}
						}
						if(!ishas){
							Element userIdNode = usersNode.addElement("userId");
							userIdNode.addText(PostUsers[mm]);
						}
					}
				}
			}
			log.debug("node size : " + workflow.elements().size());
			log.debug("three nextNodeIds size " + node.element("nextNodeIds").elements().size());
			// The role flags are stored as the strings "true" or "false" on the auditUser element
			// rather than as child elements.
			auditUserNode.addAttribute("initorUpper", initorUpper);
			auditUserNode.addAttribute("initor", initor);
			auditUserNode.addAttribute("preNodeUpper", preNodeUpper);
			
			auditUserNode.addAttribute("initorDefine",initorDefine);
			
			Element auditTypeNode = node.addElement("auditType");
			String allSign = "false";
			String halfSign = "false";
			String oneSign = "false";
			// Only these three exact values set a flag; any other or empty auditType leaves all
			// three "false". signPer is stored as received.
			if(!StringUtils.isEmpty(auditType)){
				if(auditType.equals("allSign")){
					allSign = "true";
				}else if(auditType.equals("halfSign")){
					halfSign = "true";
				}else if(auditType.equals("oneSign")){
					oneSign = "true";
				}
			}
			
			auditTypeNode.addAttribute("allSign", allSign);
			auditTypeNode.addAttribute("halfSign", halfSign);
			auditTypeNode.addAttribute("oneSign", oneSign);
			auditTypeNode.addAttribute("signPer", signPer);
			
			node.addAttribute("workPassed", workPassed);
			log.debug("node size : " + workflow.elements().size());
			log.debug("four nextNodeIds size " + node.element("nextNodeIds").elements().size());
			
			// The node is built completely before the document is serialized; a failed save
			// returns before any ids are written back.
			wfModule.setWfXml(document.asXML());
			try {
				fsProxy.saveWfModule(wfModule);			
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				OperateLogManager.addOperation(request, "保存节点", false, 17);
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			
			StringBuffer sb = new StringBuffer();
			log.debug(node.asXML());
			log.debug("node.nodeId : " + node.attributeValue("nodeId"));
			// preNodeId is the saved node's own id, so the caller can chain the next node after
			// it; currNodeId is the spare id, either new or, in edit mode, the one the caller
			// sent.
			sb.append("{NodeId:{preNodeId:'");
			sb.append(node.attributeValue("nodeId")).append("',")
			  .append("currNodeId:'").append(strNextNodeId).append("'")
			  .append("}}");
			
			ResponseUtil.write(response, sb.toString());
			OperateLogManager.addOperation(request, "保存节点", true, 17);
			
		} catch (DocumentException e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "保存节点", false, 17);
		}
		
		return mapping.findForward(null);
	}
	
	/**
	 * 根据人员ID获得人员名称
	 */
	public ActionForward getUserNames(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String ids = request.getParameter("ids");
		String names = "";
		// Names are joined with a trailing comma, for example ids "a,b" give "NameA,NameB,". A
		// missing ids parameter or an unknown user id throws with no handler.
		String[] idlist = StringUtils.split(ids, ",");
		for(int i = 0 ; i<idlist.length;i++){
			names +=HrCache.getInstance().getUser(idlist[i]).getFname();
			names +=",";
		}
	
		ResponseUtil.write(response, names);
		return mapping.findForward(null);
	}
	
	/**
	 * 根据单位ID获得单位名称
	 */
	public ActionForward getUnitNames(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String ids = request.getParameter("ids");
		String names = "";
		// Works like getUserNames but resolves unit ids, with the same trailing comma and the same
		// lack of a handler.
		String[] idlist = StringUtils.split(ids, ",");
		for(int i = 0 ; i<idlist.length;i++){
			names +=HrCache.getInstance().getUnit(idlist[i]).getFname();
			names +=",";
		}
	
		ResponseUtil.write(response, names);

		return mapping.findForward(null);
	}
	
	
	/**
	 * 根据Postid获得人员名称
	 */
	public ActionForward getPostNames(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		String ids = request.getParameter("ids");
		String names = "";
		String[] idlist = StringUtils.split(ids, ",");
		try {
			// A new position proxy is used for each id; any failure discards the names gathered so
			// far and writes only the failure body.
			for(int i = 0 ; i<idlist.length;i++){
				names +=new HrPositionProxy().getPositionById(idlist[i]).getFname();
				names +=",";
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
	
		ResponseUtil.write(response, names);
		return mapping.findForward(null);
	}
	
	/**
	 * 取得评判因子
	 */
	public ActionForward getWfAnswer(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfAnswer> wfAnswers = fsProxy.getWfAnswer();
		StringBuffer sb = new StringBuffer();
		
		// Output has the form {answers:[{itemTitle:"...",isPass:"checked",isAnswer:""}]}; true
		// flags become "checked" and false ones empty, and an empty list gives {answers:[]}.
		sb.append("{");
		sb.append("answers:[");
		for(int i = 0; i< wfAnswers.size();i++){
			WfAnswer wfAnswer = wfAnswers.get(i);
			sb.append("{");
			// Titles are appended exactly as stored, with no escaping.
			sb.append("itemTitle:\"").append(wfAnswer.getItemtitle()).append("\",");
			sb.append("isPass:\"");
			if(wfAnswer.getIspass()){
				sb.append("checked").append("\",");
			}else{
				sb.append("").append("\",");
			}
			
			sb.append("isAnswer:\"");
			if(wfAnswer.getIsanswer()){
				sb.append("checked");
			}else{
				sb.append("");
			}
			sb.append("\"");
			// A comma goes after every entry except the last, so the array has no trailing comma.
			if(i <wfAnswers.size()-1){
				sb.append("},");
			}else{
				sb.append("}");
			}
		}
		sb.append("]");	
		sb.append("}");
		
		ResponseUtil.write(response, sb.toString());
		
		return mapping.findForward(null);
	}
	
	/**
	 * 编辑评判标准
	 */
	public ActionForward editWfAnswer(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,HttpServletResponse response){
		String isPass = request.getParameter("isPass");
		String isAnswer = request.getParameter("isAnswer");
		String itemTitle = request.getParameter("itemTitle");
		
		// The three parameters are '#'-joined parallel lists: entry i of each describes the same
		// answer, so isPass and isAnswer need at least as many tokens as itemTitle.
		String[] itemTitles = StringUtils.split(itemTitle,"#");
		String[] isPassS = StringUtils.split(isPass,"#");
		String[] isAnswerS = StringUtils.split(isAnswer,"#");
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		// Every stored answer is deleted before any is inserted, so an error in the loop leaves
		// only the answers saved before it.
		fsProxy.delWfAnswer();
		
		// StringUtils.split drops empty segments, so an empty flag between two '#' marks shifts
		// the later flags onto earlier titles.
		for(int i = 0; i< itemTitles.length; i++){
			String fid = UUID.randomUUID().toString();
			WfAnswer wfAnswer = new WfAnswer();
			wfAnswer.setFid(fid);
			// Every answer is saved with the fixed type "1", and no response body is written
			// afterwards.
			wfAnswer.setAnswertype("1");
			wfAnswer.setItemtitle(itemTitles[i].toString());
			if("checked".equals(isAnswerS[i])){
				wfAnswer.setIsanswer(true);
			}else{
				wfAnswer.setIsanswer(false);
			}
			if("checked".equals(isPassS[i])){
				wfAnswer.setIspass(true);
			}else{
				wfAnswer.setIspass(false);
			}
			fsProxy.saveWfAnswer(wfAnswer);
		}
		
		return mapping.findForward(null);
	}
	
	/**
	 * 测试结束后,更改wf_module的isUsed标志位.返回setting配置页面.
	 */
	public ActionForward finishedTest(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
			HttpServletResponse response) {
		
		// 实例化辅助类
		WorkflowProxy proxy = new WorkflowProxy();
		
		String wfModuleId = request.getParameter("wfModuleId");
		
		try{
			// Uses WorkflowProxy rather than FlowSetProxy; a missing module throws inside the try
			// and is reported as a failure.
			WfModule wfModule = proxy.getWfModuleById(wfModuleId);
			wfModule.setIsUsed(true);
			proxy.updateObject(wfModule);
			OperateLogManager.addOperation(request, "完成流程模板测试", true, 17);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			OperateLogManager.addOperation(request, "完成流程模板测试", false, 17);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(null);
	}
	
	/**
	 * 判断用户是否在线
	 */
	public ActionForward checkUserIsOnline(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// getSession(true) creates a session when none exists, in which case the userId attribute
		// is simply absent.
		String userId = (String) request.getSession(true).getAttribute("userId");

		if (StringUtils.isBlank(userId)) {
			// The body "2" means no user id is recorded in this session.
			ResponseUtil.write(response, String.valueOf(2));
			return null;
		}

		// 用户已在其他会话中登录
		SessionManager sessionManager = E3Server.getInstance()
				.getSessionManager();
		// The body "3" is written only when the user has a session and another one besides this
		// request's.
		if (sessionManager.hasSession(userId)
				&& sessionManager.hasOtherSession(userId, request)) {
			ResponseUtil.write(response, String.valueOf(3));
			return null;
		}
		ResponseUtil.writeSuccess(response);
		// These branches return null directly instead of calling mapping.findForward, since the
		// body is already written.
		return null;
	}
}

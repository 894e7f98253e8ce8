/*
 * Serves the workflow-setup screens as a Struts DispatchAction. It creates and soft-deletes
 * workflow types and modules, returns paged module lists as JSON, and moves through the multi-step
 * module wizard by setting request attributes and forwarding to named views. Request parameters go
 * through FlowSetProxy and FlowFormProxy to load and save WfType, WfModule and WfAnswer records.
 * Replies are either text or JSON written to the response, or request attributes for a view. Each
 * module's workflow XML is a workflow root holding an initor plus node elements linked by
 * preNodeIds and nextNodeIds. The initor is created by saveStepOne or saveFirstNode, and
 * saveWfNode, saveWfNodesData and delModuleNode then edit that XML; the handlers keep no instance
 * state and create their proxies per call.
 */
package com.e3.model.workflow;

import com.e3.E3Server;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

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
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.util.NodeList;

/**
 * 工作流设置操作类<br>
 * 
 */
public class VisualizationFlowSetAction extends DispatchAction {
	/**
	 * Handler failures are printed into this log through LogUtil.getErrorStream, and
	 * saveWfNodesData also writes debug dumps of the converted JSON and XML here.
	 */
	private static final Log log = LogFactory.getLog(VisualizationFlowSetAction.class);

	/**
	 * Status value given to a module that saveStepOne creates because no stored module matched the
	 * id.
	 */
	private static final int FSTATU_FORM = 1;
	
	//正在走的表单
	private static final int FSTATU_SEND = 2;
	
	//收到的表单
	private static final int FSTATU_RECEIVE = 3;
	
	/**
	 * 添加工作流分类<br>
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward newWfType(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Creates a workflow type from request parameters and replies with its id as plain text,
		// so a caller that supplied no id still learns the generated one.
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		
		String fmemo = request.getParameter("fmemo");
		// Status falls back to 1 when the parameter is absent or not an integer: parseInt on null
		// or on "abc" throws and the catch resets it, while "0" is kept as 0.
		Integer status=1;
		String strStatus=request.getParameter("status");
		try{
			status=Integer.parseInt(strStatus);	
		}catch(Exception e){
			status=1;
		}
		
		// A caller-supplied fid is reused as the key; an empty or missing one gets a random UUID,
		// which the reply below hands back.
		if (StringUtils.isEmpty(fid)) {
			fid = UUID.randomUUID().toString();
		}
		WfType wfType = new WfType();
		wfType.setFid(fid);
		wfType.setFstatus(status);
		wfType.setFname(fname);
		wfType.setFmemo(fmemo);
		// New types start undeleted; deletion in this class only flips this flag and re-saves the
		// record.
		wfType.setIsDel(false);
		
		try {
			FlowSetProxy fsProxy = new FlowSetProxy();
			fsProxy.saveWfType(wfType);
			
			// The body is the bare id string rather than ResponseUtil's success marker.
			ResponseUtil.write(response, fid);
			
			//记录日志
			OperateLogManager.addOperation(request, "添加工作流类型", true,17);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "添加工作流类型", false,17);
			ResponseUtil.writeFailed(response);
		}
		// Both branches have already written the response, so no named view is looked up.
		return mapping.findForward(null);
	}

	/**
	 * 编辑工作流分类<br>
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward editWfType(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Renames a type and replaces its memo; status and the deleted flag are left as stored.
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		String fmemo = request.getParameter("fmemo");
		try {
			FlowSetProxy fsProxy = new FlowSetProxy();
			// Any exception from the lookup, or from reading a returned null type, drops into the
			// catch and answers writeFailed with a failed log entry.
			WfType wfType = fsProxy.getWftype(fid);

			// Soft-deleted types are not edited: the reply is the literal text null and the method
			// returns null directly instead of the mapping forward.
			if (wfType.getIsDel()) {
				//记录日志
				OperateLogManager.addOperation(request, "更新工作流类型", false,17);				
				ResponseUtil.write(response,"null");
				
				return null;
			}

			wfType.setFname(fname);
			wfType.setFmemo(fmemo);

			// Uses updateWfType, whereas creation and deletion go through saveWfType.
			fsProxy.updateWfType(wfType);
			
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			//记录日志
			OperateLogManager.addOperation(request, "更新工作流类型", false,17);
			ResponseUtil.writeFailed(response);			
		}
		return mapping.findForward(null);
	}

	/**
	 * 删除工作流分类<br>
	 */
	public ActionForward delWfType(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Soft-deletes a type, which stays in storage with isDel true. The parameter name here is
		// fId, unlike fid in the create and edit handlers.
		String fId = request.getParameter("fId");
		WfType wfType = new WfType();
		FlowSetProxy fsProxy = new FlowSetProxy();
		// The lookup and the isDel check sit outside the try, so an exception there is not
		// converted into a failed reply by this method.
		wfType = fsProxy.getWftype(fId);

		// Deleting an already deleted type is refused with writeFailed and a failed log entry, so
		// a repeated request does not save again.
		if (wfType.getIsDel()) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除模板", false,17);
			return mapping.findForward(null);
		}

		try {
			// The record is kept and re-saved with the flag set rather than removed.
			wfType.setIsDel(true);
			fsProxy.saveWfType(wfType);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "删除模板", true,17);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除模板", false,17);
		}
		return mapping.findForward(null);
	}

	/**
	 * 流程设置主页<br>
	 */
	public ActionForward flowSetting(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Opens the flow-setting page, but first checks that at least one form exists, since a
		// module is bound to a form through its page field.
		try {
			FlowFormProxy flowFormProxy = new FlowFormProxy();
			// The count is taken with all five filter arguments null; a count of zero sends the
			// user to the noformconfig view instead.
			int existedFormNumbers=flowFormProxy.getFormListSearchResultNumber(null, null, null, null, null);
			//已经存在表单,再进行流程设置
			if(existedFormNumbers == 0){
				return mapping.findForward("noformconfig");
			}
		} catch (Exception e) {
			// If counting fails, the error is logged with category 18 and the page still opens as
			// if forms existed.
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "获取流程表单失败", false,18);
		}
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfType> wfTypes = new ArrayList<WfType>();
		// Types and answer options go to the view as request attributes; the empty lists created
		// just above are simply replaced by the proxy results.
		wfTypes = fsProxy.getWftypes();
		List<WfAnswer> wfAnswers = new ArrayList<WfAnswer>();
		wfAnswers = fsProxy.getWfAnswer();
		request.setAttribute("wfAnswers", wfAnswers);
		request.setAttribute("wfTypes", wfTypes);
		return mapping.findForward("flowsetting");
	}
	
	/**
	 * T6流程设置主页<br>
	 */
	public ActionForward t6FlowSetting(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {		
		// Variant of flowSetting for the T6 view: types come from getWftypes with the argument
		// "4", and no form-count check is made.
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfType> wfTypes = new ArrayList<WfType>();
		wfTypes = fsProxy.getWftypes("4");
		List<WfAnswer> wfAnswers = new ArrayList<WfAnswer>();
		wfAnswers = fsProxy.getWfAnswer();
		request.setAttribute("wfAnswers", wfAnswers);
		request.setAttribute("wfTypes", wfTypes);
		return mapping.findForward("t6flowsetting");
	}

	/**
	 * 跳转至草稿箱<br>
	 */
	public ActionForward goDraft(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Supplies only the type list the draft view needs; the draft rows themselves come from
		// getDraftModules.
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfType> wfTypes = new ArrayList<WfType>();
		wfTypes = fsProxy.getWftypes();
		request.setAttribute("wfTypes", wfTypes);
		return mapping.findForward("draft");
	}
	
	/**
	 * 获取草稿箱中的流程列表<br>
	 */
	public ActionForward getDraftModules(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Returns one page of draft modules as JSON for the draft list, with ten rows per page.
		String page = request.getParameter("page");

		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String wfType = request.getParameter("wfType");
		String caption = request.getParameter("caption");
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfModule> wfModules = new ArrayList<WfModule>();
		int wfModuleCount = 0;
		int startRow = 0;
		// Page numbers are 1-based: page 3 gives startRow (3 - 1) * 10 = 20, and a blank page
		// starts at row 0. A non-numeric page makes parseInt throw out of this method.
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 10;
		}

		Sort sort = new Sort(request);
		// The caption/desc default only fills the Sort object echoed to the client and attached to
		// the table; the proxy query below receives the raw sortName and sortType, which may be
		// null.
		if (StringUtils.isEmpty(sortName)) {
			sort.setSortName("caption");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}

		// Count and rows are fetched separately with the same caption and type filters; the count
		// feeds both the pagination info and the wfModuleCount value.
		wfModuleCount = fsProxy.getWfDraftModulesCount(caption, wfType);
		wfModules = fsProxy.getWfDraftModules(caption, wfType, sortName, sortType,
				startRow);

		// The page size 10 here has to match the multiplier used for startRow, or the page indexes
		// sent back will not line up with the rows returned.
		PaginationInfo pageInfo = new PaginationInfo(request, wfModuleCount, 10,
				page);
		// Declares the six column names; every bean taken from this wrapper is filled with exactly
		// these keys, and the same wrapper is passed again to toJsonString.
		BeanWrapper moudleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {
				"fid", "caption", "fmemo", "page", "typename", "builder" });

		// Form values echo the total, the effective sort and the current, next and previous page
		// indexes computed by PaginationInfo.
		FormValue formValue = new FormValue();
		formValue.addValue("wfModuleCount", wfModuleCount);
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

		FlowFormProxy ffp = new FlowFormProxy();
		List resultList = new ArrayList();
		// Each module becomes one row in which stored ids are replaced by display names: form
		// name, type name and the builder's name.
		for (WfModule wfModule : wfModules) {
			Bean bean = null;
			try {
				bean = moudleBeanWrapper.getBean("wfModule");
				bean.setString("fid", wfModule.getFid());
				bean.setString("caption", wfModule.getCaption());
				bean.setString("fmemo", SysUtil.formatString(wfModule.getFmemo()));
				String pageid = wfModule.getPage();
				FormBase formBase = ffp.getFormBaseById(pageid);
				// A module whose form lookup returns null shows an empty page name instead of
				// failing.
				bean.setString("page", formBase != null ? formBase.getFname() : "");
				String fid = wfModule.getTypeId();
				// A missing type, or a builder absent from HrCache, makes the getFname call throw;
				// the catch then answers writeFailed for the whole request, not just this row.
				WfType wf = fsProxy.getWftype(fid);
				bean.setString("typename", wf.getFname());
				HrUser user = HrCache.getInstance().getUser(wfModule.getBuilder());
				bean.setString("builder", user.getFname());
			} catch (Exception e1) {
				e1.printStackTrace(LogUtil.getErrorStream(log));
				// Returning here discards the rows already built, so the client receives no
				// partial table.
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			resultList.add(bean.getEntity());
		}
		TableValue wfModuleListValue = new TableValue();
		// moduleList is the dataset name under which the rows appear in the JSON.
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
	 * 获取流程列表<br>
	 */
	public ActionForward getModules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Same paging, sorting and row building as getDraftModules, but the rows come from
		// getWfModulesCount and getWfModules instead of the draft queries.
		String page = request.getParameter("page");

		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String wfType = request.getParameter("wfType");
		String caption = request.getParameter("caption");
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfModule> wfModules = new ArrayList<WfModule>();
		int wfModuleCount = 0;
		int startRow = 0;
		// With 10 rows per page, page 1 starts at row 0 and page 2 at row 10.
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 10;
		}

		Sort sort = new Sort(request);
		if (StringUtils.isEmpty(sortName)) {
			sort.setSortName("caption");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}

		// Filters are passed as received; an empty caption or wfType is left to the proxy to
		// interpret.
		wfModuleCount = fsProxy.getWfModulesCount(caption, wfType);
		wfModules = fsProxy.getWfModules(caption, wfType, sortName, sortType,
				startRow);

		PaginationInfo pageInfo = new PaginationInfo(request, wfModuleCount, 10,
				page);
		BeanWrapper moudleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {
				"fid", "caption", "fmemo", "page", "typename", "builder" });

		FormValue formValue = new FormValue();
		formValue.addValue("wfModuleCount", wfModuleCount);
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

		FlowFormProxy ffp = new FlowFormProxy();
		List resultList = new ArrayList();
		for (WfModule wfModule : wfModules) {
			Bean bean = null;
			try {
				bean = moudleBeanWrapper.getBean("wfModule");
				bean.setString("fid", wfModule.getFid());
				bean.setString("caption", wfModule.getCaption());
				bean.setString("fmemo", SysUtil.formatString(wfModule.getFmemo()));
				String pageid = wfModule.getPage();
				FormBase formBase = ffp.getFormBaseById(pageid);
				// A form that cannot be found shows as an empty page name.
				if(formBase != null){
					bean.setString("page", formBase.getFname());
				}else{
					bean.setString("page", "");
				}
				String fid = wfModule.getTypeId();
				WfType wf = fsProxy.getWftype(fid);
				bean.setString("typename", wf.getFname());
				HrUser user = HrCache.getInstance().getUser(wfModule.getBuilder());
				bean.setString("builder", user.getFname());
			} catch (Exception e1) {
				// One failing row ends the request with writeFailed, as in the draft list.
				e1.printStackTrace(LogUtil.getErrorStream(log));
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
	 * 获取流程列表<br>
	 */
	public ActionForward getT6Modules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// T6 list: the same as getModules except that both queries receive the extra argument "4"
		// and the form name is not looked up.
		String page = request.getParameter("page");

		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String wfType = request.getParameter("wfType");
		String caption = request.getParameter("caption");
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfModule> wfModules = new ArrayList<WfModule>();
		int wfModuleCount = 0;
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 10;
		}

		Sort sort = new Sort(request);
		if (StringUtils.isEmpty(sortName)) {
			sort.setSortName("caption");
			sort.setSortType("desc");
		} else {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}

		// The "4" argument goes to both the count and the list, so the total and the rows describe
		// the same set.
		wfModuleCount = fsProxy.getWfModulesCount(caption, wfType,"4");
		wfModules = fsProxy.getWfModules(caption, wfType, sortName, sortType,
				startRow,"4");

		PaginationInfo pageInfo = new PaginationInfo(request, wfModuleCount, 10,
				page);
		BeanWrapper moudleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {
				"fid", "caption", "fmemo", "page", "typename", "builder" });

		FormValue formValue = new FormValue();
		formValue.addValue("wfModuleCount", wfModuleCount);
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

		FlowFormProxy ffp = new FlowFormProxy();
		List resultList = new ArrayList();
		for (WfModule wfModule : wfModules) {
			Bean bean = null;
			try {
				bean = moudleBeanWrapper.getBean("wfModule");
				bean.setString("fid", wfModule.getFid());
				bean.setString("caption", wfModule.getCaption());
				bean.setString("fmemo", SysUtil.formatString(wfModule.getFmemo()));
				String pageid = wfModule.getPage();
				// The form name column is set to an empty string for every row here, so no
				// FlowFormProxy lookup happens per row.
				bean.setString("page", "");
				String fid = wfModule.getTypeId();
				WfType wf = fsProxy.getWftype(fid);
				bean.setString("typename", wf.getFname());
				HrUser user = HrCache.getInstance().getUser(wfModule.getBuilder());
				bean.setString("builder", user.getFname());
			} catch (Exception e1) {
				e1.printStackTrace(LogUtil.getErrorStream(log));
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
	 * 根据输入内容过滤显示流程名称<br>
	 */
	public ActionForward searchModules(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// Looks up modules by the wfName text and exposes them as the wfModules request attribute;
		// the response body written here is an empty string and no view is named.
		FlowSetProxy fsProxy = new FlowSetProxy();
		String wfName = request.getParameter("wfName");
		List<WfModule> wfModules = new ArrayList<WfModule>();
		wfModules = fsProxy.getWfModulesByName(wfName);
		request.setAttribute("wfModules", wfModules);
		ResponseUtil.write(response, "");
		return mapping.findForward(null);
	}

	/**
	 * 获取要编辑的流程<br>
	 */
	public ActionForward editModule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Loads a module into the edit view together with the type list; fromPage is passed to the
		// view unchanged.
		String fromPage = request.getParameter("fromPage");
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfType> wfTypes = new ArrayList<WfType>();
		wfTypes = fsProxy.getWftypes();
		request.setAttribute("wfTypes", wfTypes);
		wfModule = fsProxy.getWfModuleByFid(fId);
		
		String pageid = wfModule.getPage();
		FlowFormProxy ffp = new FlowFormProxy();
		try 
		{
			// If the bound form is soft-deleted, the page id is cleared on the loaded object only,
			// so the view sees no form; nothing is saved here.
			if (ffp.getFormBaseById(pageid).getIsdel())
			{
				wfModule.setPage("");
			}
		} 
		catch(Exception e) 
		{
			// A failed form lookup, including a null result that makes getIsdel throw, is printed
			// and the page id is left as stored.
			e.printStackTrace();
		}
		
		request.setAttribute("wfModule", wfModule);
		// moudleId is the attribute key used for the module id by the other wizard handlers in
		// this class as well.
		request.setAttribute("moudleId", fId);
		request.setAttribute("typeId", wfModule.getTypeId());
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("editone");
	}
	
	/**
	 * 获取要编辑的流程<br>
	 */
	public ActionForward editT6Module(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// T6 counterpart of editModule: types are filtered with "4", and the page id is cleared on
		// the loaded module unconditionally, so no form is bound in this view.
		String fromPage = request.getParameter("fromPage");
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		
		List<WfType> wfTypes = new ArrayList<WfType>();
		wfTypes = fsProxy.getWftypes("4");		
		request.setAttribute("wfTypes", wfTypes);
		
		wfModule = fsProxy.getWfModuleByFid(fId);
		
		wfModule.setPage("");
		request.setAttribute("wfModule", wfModule);
		request.setAttribute("moudleId", fId);
		request.setAttribute("typeId", wfModule.getTypeId());
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("editt6one");
	}

	/**
	 * 复制流程<br>
	 */
	public ActionForward copyModule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Duplicates a module under a new random id and opens the edit view on the copy.
		String fId = request.getParameter("fId");
		String fromPage = request.getParameter("fromPage");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		List<WfType> wfTypes = new ArrayList<WfType>();
		wfTypes = fsProxy.getWftypes();
		request.setAttribute("wfTypes", wfTypes);
		wfModule = fsProxy.getWfModuleByFid(fId);
		String newFid = UUID.randomUUID().toString();
		// Copied fields are builder, caption, memo, status, isAll, isDel, isUsed, page, type, user
		// ids, workflow XML and nodesData; a copy of a module marked used by finishedTest
		// therefore starts with isUsed true as well.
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
		newwfModule.setNodesData(wfModule.getNodesData());		
		try {
			fsProxy.saveWfModule(newwfModule);
			// The view receives the original module for its field values but the new id as
			// moudleId, so the id it works with is the copy's.
			request.setAttribute("wfModule", wfModule);
			request.setAttribute("moudleId", newFid);
			request.setAttribute("typeId", wfModule.getTypeId());
			//记录日志
			OperateLogManager.addOperation(request, "复制模板", true,17);
		} catch (Exception e) {
			// On a failed save the view still opens, but without the wfModule, moudleId and typeId
			// attributes.
			e.printStackTrace(LogUtil.getErrorStream(log));
			//记录日志
			OperateLogManager.addOperation(request, "复制模板", false,17);
		}
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("editone");
	}
	
	/**
	 * 判断删除流程<br>
	 */
	public ActionForward checkModuleDel(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Pre-check for deletion that changes nothing: it replies success when the module is not
		// yet deleted and failed when it already is; a failed lookup also replies failed.
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfModule = fsProxy.getWfModuleByFid(fId);
		try {
			if(!wfModule.getIsDel()){
				ResponseUtil.writeSuccess(response);
				//记录日志
				OperateLogManager.addOperation(request, "删除模板", false,17);
			}else{
				ResponseUtil.writeFailed(response);
			}			
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 删除流程模板<br>
	 */
	public ActionForward delModule(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Soft-deletes a module by setting isDel and saving it; an already deleted module is
		// refused with writeFailed and a failed log entry.
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfModule = fsProxy.getWfModuleByFid(fId);

		if (wfModule.getIsDel()) {
			ResponseUtil.writeFailed(response);
			//记录日志
			OperateLogManager.addOperation(request, "删除模板", false,17);
			return mapping.findForward(null);
		}

		wfModule.setIsDel(true);
		try {
			fsProxy.saveWfModule(wfModule);
			ResponseUtil.writeSuccess(response);
			//记录日志
			OperateLogManager.addOperation(request, "删除模板", true,17);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			//记录日志
			OperateLogManager.addOperation(request, "删除模板", false,17);
		}
		return mapping.findForward(null);
	}

	/**
	 * 删除流程节点<br>
	 */
	public ActionForward delModuleNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Removes one node from the module's XML and reconnects its neighbours so the chain stays
		// continuous.
		String fId = request.getParameter("fId");
		String nodeId = request.getParameter("nodeId");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfModule = fsProxy.getWfModuleByFid(fId);
		String PreNodeID = null;
		String NextNodeID = null;
		try {
			// This editor expects the single-link shape written by saveWfNode and saveFirstNode:
			// nodeId as an attribute on each child, and one preNodeId or nextNodeId attribute on
			// the preNodeIds and nextNodeIds elements.
			Document document = DocumentHelper.parseText(wfModule.getWfXml());
			Element workflow = document.getRootElement();
			List nodes = workflow.elements();
			// First pass: find the node, remember its one predecessor and one successor, and
			// remove it. For a chain A → B → C, deleting B records A and C.
			for (int i = 0; i < nodes.size(); i++) {
				Element elt = (Element) nodes.get(i);
				if (elt.attribute("nodeId").getText().equals(nodeId)) {
					Element NodeIds = elt.element("preNodeIds");
					PreNodeID = NodeIds.attribute("preNodeId").getText();

					NodeIds = elt.element("nextNodeIds");
					NextNodeID = NodeIds.attribute("nextNodeId").getText();
					workflow.remove((Element) nodes.get(i));
					break;
				}
			}
			// Second pass: the predecessor's nextNodeId is pointed past the removed node, so A's
			// next becomes C, but only if it still named the removed node. If nodeId matched
			// nothing, both saved ids stay null, equals(null) is false, and the unchanged document
			// is saved and reported as success.
			for (int i = 0; i < nodes.size(); i++) {
				Element elt = (Element) nodes.get(i);
				if (elt.attribute("nodeId").getText().equals(PreNodeID))
				{
					Element NodeIds = elt.element("nextNodeIds");
					if (NodeIds.attribute("nextNodeId").getText().equals(nodeId))
						NodeIds.attribute("nextNodeId").setText(NextNodeID);
					break;
				}
			}
			// Third pass: the successor's preNodeId is pointed back to the predecessor, so C's pre
			// becomes A, under the same still-points-here condition.
			for (int i = 0; i < nodes.size(); i++) {
				Element elt = (Element) nodes.get(i);
				if (elt.attribute("nodeId").getText().equals(NextNodeID))
				{
					Element NodeIds = elt.element("preNodeIds");
					if (NodeIds.attribute("preNodeId").getText().equals(nodeId))
						NodeIds.attribute("preNodeId").setText(PreNodeID);
					break;
				}
			}
			// The edited document replaces the stored XML wholesale; nodesData is not touched.
			wfModule.setWfXml(document.asXML());
			try {
				fsProxy.saveWfModule(wfModule);
			} catch (Exception e) {
			//记录日志
				OperateLogManager.addOperation(request, "删除模板节点", false,17);
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			//记录日志
			OperateLogManager.addOperation(request, "删除模板节点", true,17);
			ResponseUtil.writeSuccess(response);
		} catch (DocumentException e) {
			ResponseUtil.writeFailed(response);
			//记录日志
			OperateLogManager.addOperation(request, "删除模板节点", false,17);
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}

	// 新建流程 步骤一 动作
	public ActionForward newModuleStepOne(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Prepares step one of the wizard, either for a brand new module or for one that already
		// exists.
		String fromPage = request.getParameter("fromPage");
		String fId = request.getParameter("fId");
		String wftypeid = request.getParameter("wftypeid");
		List<WfType> wfTypes = new ArrayList<WfType>();

		FlowSetProxy fsProxy = new FlowSetProxy();
		wfTypes = fsProxy.getWftypes();
		WfModule wfModule = new WfModule();
		// With no fId a blank module is shown and a fresh UUID is issued as moudleId; that id
		// becomes the key when saveStepOne finds no stored module for it.
		if(StringUtils.isEmpty(fId)){
			wfModule.setFid(fId);
			String moudleId = UUID.randomUUID().toString();
			request.setAttribute("wfModule", wfModule);
			request.setAttribute("wfTypes", wfTypes);			
			// A wftypeid parameter preselects a type for the new module; otherwise typeId is
			// empty.
			if(StringUtils.isEmpty(wftypeid)){
				request.setAttribute("typeId","");
			}else{
				request.setAttribute("typeId",wftypeid);
			}
			request.setAttribute("pageId", "");
			request.setAttribute("moudleId", moudleId);
		} else {
			// An existing module preselects its own type and form.
			wfModule = fsProxy.getWfModuleByFid(fId);
			request.setAttribute("wfModule", wfModule);
			request.setAttribute("typeId", wfModule.getTypeId());
			request.setAttribute("pageId", wfModule.getPage());
			request.setAttribute("wfTypes", wfTypes);
			request.setAttribute("moudleId", fId);
		}
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("stepone");
	}

	// 新建流程 保存步骤一的基础信息
	public ActionForward saveStepOne(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Creates or updates a module from the step-one form and makes sure its XML has an initor
		// listing the users allowed to start it.
		String fId = request.getParameter("fId");
		String caption = request.getParameter("caption");
		String wfType = request.getParameter("wfType");
		String wfMemo = request.getParameter("wfMemo");
		String wfPage = request.getParameter("wfPage");
		String strUsers = request.getParameter("userlist");
		FlowSetProxy fsProxy = new FlowSetProxy();
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		// A null lookup result means no stored module; the module is then created with the session
		// user as builder, undeleted, unused and with status FSTATU_FORM.
		if (wfModule == null) {
			wfModule = new WfModule();
			wfModule.setFid(fId);
			wfModule.setCaption(caption);
			wfModule.setFmemo(wfMemo);
			wfModule.setTypeId(wfType);
			wfModule.setPage(wfPage);
			HttpSession session = request.getSession();
			String userId = E3Server.getInstance().getSessionManager()
					.getSession(session).getUserId();
			wfModule.setBuilder(userId);
			wfModule.setIsDel(false);
			wfModule.setIsUsed(false);
			wfModule.setFstatus(FSTATU_FORM);
		} else {
			wfModule.setCaption(caption);
			wfModule.setFmemo(wfMemo);
			wfModule.setTypeId(wfType);
			wfModule.setPage(wfPage);
		}

		try {
			// The first save makes sure the record exists before the XML is built; the module is
			// saved again below with the XML.
			fsProxy.saveWfModule(wfModule);
			String moduleXml = wfModule.getWfXml();
			Document document = null;
			boolean isNew = true;
			// No stored XML and XML that fails to parse both lead to a fresh document, so
			// unreadable XML is replaced rather than repaired.
			try {
				if (moduleXml != null) {
					document = DocumentHelper.parseText(moduleXml);
					isNew = false;
				} else {
					document = DocumentHelper.createDocument();
						isNew = true;
					}
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					document = DocumentHelper.createDocument();
					isNew = true;
				}

				// Two new ids: strNodeId for the initor and strNextNodeId reserved for the node
				// that will follow it.
				String strNodeId = UUID.randomUUID().toString();
				String strNextNodeId = UUID.randomUUID().toString();

				// A new document gets workflow/initor. The initor lists itself as its predecessor
				// and the reserved id as its successor, and here nodeId, preNodeId and nextNodeId
				// are child elements with text, not the attributes saveFirstNode writes.
				if (isNew) {
					Element workflow = document.addElement("workflow");
					Element initor = workflow.addElement("initor");
					initor.addAttribute("class",
	                "com.e3.workflow.node.InitorNode");
	                Element nodeId = initor.addElement("nodeId");
	                nodeId.setText(strNodeId);
	                Element preNodeIds = initor.addElement("preNodeIds");
	                Element preNodeId = preNodeIds.addElement("preNodeId");
	                preNodeId.setText(strNodeId);
	                Element nextNodeIds = initor.addElement("nextNodeIds");
	                Element nextNodeId = nextNodeIds.addElement("nextNodeId");
	                nextNodeId.setText(strNextNodeId);
	                Element users = initor.addElement("users");
	                // A user list such as "u1,u2" yields isAll false, two user elements with
	                // userId attributes and the raw string stored as userids; an empty list means
	                // isAll true and no user elements.
	                if (!StringUtils.isEmpty(strUsers)) {
	                    users.addAttribute("isAll", "false");
	                    wfModule.setUserids(strUsers);
	                    wfModule.setIsAll(false);
	                    String[] userlist = StringUtils.split(strUsers, ",");
	                    for (int i = 0; i < userlist.length; i++) {
	                        Element user = users.addElement("user");
	                        user.addAttribute("userId", userlist[i]);
	                    }
	                } else {
	                    users.addAttribute("isAll", "true");
	                    wfModule.setIsAll(true);
	                }
				} else {
					try {
						Element workflow = document.getRootElement();
						Element initor = workflow.element("initor");
						Element users = initor.element("users");
						// Removing and re-adding users moves it to the end of the initor's
						// children; the handlers in this class look it up by name, so its position
						// does not matter to them.
						initor.remove(users);
						Element addUsers = initor.addElement("users");
						if (!StringUtils.isEmpty(strUsers)) {
							addUsers.addAttribute("isAll", "false");
							wfModule.setUserids(strUsers);
							wfModule.setIsAll(false);
							String[] userlist = StringUtils.split(strUsers, ",");
							for (int i = 0; i < userlist.length; i++) {
								Element user = addUsers.addElement("user");
								user.addAttribute("userId", userlist[i]);
							}
						} else {
							addUsers.addAttribute("isAll", "true");
							wfModule.setIsAll(true);
						}
					} catch (Exception e) {
						e.printStackTrace(LogUtil.getErrorStream(log));
					}
				}
				try {
					wfModule.setWfXml(document.asXML());
					fsProxy.saveWfModule(wfModule);
					// Reply is a JavaScript object literal with unquoted keys, e.g.
					// {moduleId:'m1',preNodeId:'n0',currNodeId:'n1'}. For an existing document
					// these are the freshly generated ids, not the ones stored in its XML.
					StringBuffer sb = new StringBuffer();
					sb.append("{moduleId:'").append(fId).append("',").append(
							"preNodeId:'");
					sb.append(strNodeId).append("',currNodeId:'").append(
							strNextNodeId).append("'}");
					ResponseUtil.write(response, sb.toString());
				} catch (Exception e) {
					ResponseUtil.writeFailed(response);
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				//记录日志
				OperateLogManager.addOperation(request, "保存工作流模板第一步", true,17);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				//记录日志
				OperateLogManager.addOperation(request, "保存工作流模板第一步", false,17);
			}
			return mapping.findForward(null);
		}

		// 编辑流程 保存步骤一的基础信息
		public ActionForward saveEditStepOne(ActionMapping mapping,
				ActionForm form, HttpServletRequest request,
				HttpServletResponse response) {
			// Edit-mode twin of saveStepOne: the module must already exist, because the lookup
			// result is used without a null check and before the try.
			String fId = request.getParameter("fId");
			String caption = request.getParameter("caption");
			String wfType = request.getParameter("wfType");
			String wfMemo = request.getParameter("wfMemo");
			String wfPage = request.getParameter("wfPage");
			String strUsers = request.getParameter("userlist");
			FlowSetProxy fsProxy = new FlowSetProxy();
			WfModule wfModule = fsProxy.getWfModuleByFid(fId);
			wfModule.setCaption(caption);
			wfModule.setFmemo(wfMemo);
			wfModule.setTypeId(wfType);
			wfModule.setPage(wfPage);

			try {
				fsProxy.saveWfModule(wfModule);
				String moduleXml = wfModule.getWfXml();
				Document document = null;
				boolean isNew = true;
				// Unlike saveStepOne, missing or unreadable XML gets no initor here: the fresh
				// document stays empty and is saved that way, so an initor is only created by
				// saveStepOne or saveFirstNode.
				try {
					if (moduleXml != null) {
						document = DocumentHelper.parseText(moduleXml);
						isNew = false;
					} else {
						document = DocumentHelper.createDocument();
						isNew = true;
					}
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					document = DocumentHelper.createDocument();
					isNew = true;
				}

				// Only the initor's users element is rebuilt, with the same isAll and userids
				// rules as in saveStepOne.
				if (!isNew) {
					try {
						Element workflow = document.getRootElement();
						Element initor = workflow.element("initor");
						Element users = initor.element("users");
						initor.remove(users);						
	                Element addUsers = initor.addElement("users");
	                if (!StringUtils.isEmpty(strUsers)) {
	                    addUsers.addAttribute("isAll", "false");
	                    wfModule.setUserids(strUsers);
	                    wfModule.setIsAll(false);
	                    String[] userlist = StringUtils.split(strUsers, ",");
	                    for (int i = 0; i < userlist.length; i++) {
	                        Element user = addUsers.addElement("user");
	                        user.addAttribute("userId", userlist[i]);
	                    }
	                } else {
	                    addUsers.addAttribute("isAll", "true");
	                    wfModule.setIsAll(true);
	                }
	            } catch (Exception e) {
	                e.printStackTrace(LogUtil.getErrorStream(log));
	            }
	        }
	        try {
	            wfModule.setWfXml(document.asXML());
	            fsProxy.saveWfModule(wfModule);
	            // Reply is the module id as plain text, not the node-id object saveStepOne
	            // returns.
	            ResponseUtil.write(response,fId);
	        } catch (Exception e) {
	            ResponseUtil.writeFailed(response);
	            e.printStackTrace(LogUtil.getErrorStream(log));
	        }
	        //记录日志
	        OperateLogManager.addOperation(request, "保存工作流模板第一步", true,17);
	    } catch (Exception e) {
	        e.printStackTrace(LogUtil.getErrorStream(log));
	        ResponseUtil.writeFailed(response);
	        //记录日志
	        OperateLogManager.addOperation(request, "保存工作流模板第一步", false,17);
	    }
	    return mapping.findForward(null);
	}
	
	//新建流程 步骤二 动作
	public ActionForward goStepTwo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Step two of a new module passes the module id and fromPage through to the steptwo view
		// without loading anything.
		String fId = request.getParameter("fId");
		String fromPage = request.getParameter("fromPage");
		request.setAttribute("moudleId", fId);
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("steptwo");
	}

	// 编辑流程 步骤二 动作
	public ActionForward editStepTwo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Edit counterpart of goStepTwo, forwarding to edittwo.
		String fId = request.getParameter("fId");
		String fromPage = request.getParameter("fromPage");
		request.setAttribute("moudleId", fId);
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("edittwo");
	}
	
	// 编辑T6流程 步骤二 动作
	public ActionForward editT6StepTwo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// T6 counterpart, forwarding to editt6two.
		String fId = request.getParameter("fId");
		String fromPage = request.getParameter("fromPage");
		request.setAttribute("moudleId", fId);
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("editt6two");
	}
	
	/**
	 * Lists the input fields of a form for the designer: each distinct fieldname attribute in the
	 * form's HTML becomes one entry with a name and a type.
	 */
	public ActionForward getFlowFormFieldsList(ActionMapping mapping,ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String formId = request.getParameter("formId");
		FlowFormProxy formProxy = new FlowFormProxy();
		try {
			StringBuffer fieldsList =new StringBuffer();
			fieldsList.append("([");
			FormBase formBase = formProxy.getFormBaseById(formId);
			// A form with null HTML is parsed as an empty string and yields ([]); a form that
			// cannot be found throws and is answered with writeFailed.
			String html = formBase.getHtml() == null?"":formBase.getHtml();
			
			Parser htmlParser;
			htmlParser = Parser.createParser(html,"UTF-8");
			NodeFilter nodeFilter = new HasAttributeFilter("fieldname"); 
			NodeList nodeList = htmlParser.parse(nodeFilter);
			Node[] nodes = nodeList.toNodeArray();
			int i = 0;
			// Keyed by fieldname, so several tags sharing a name, such as repeated inputs,
			// collapse to the last one parsed.
			Map<String,Node> nodesMap = new HashMap<String,Node>();
			for(Node node : nodes){
				Tag tag =(Tag)node;
				String key = tag.getAttribute("fieldname");
				nodesMap.put(key, node);
			}
			// The set is built from the map's values, so iteration follows HashSet order rather
			// than the order of fields in the HTML.
			Set<Node> nodesSet = new HashSet<Node>(nodesMap.values());
			for(Node node : nodesSet){
				i = i + 1; 
				Tag tag =(Tag)node;
				String key = tag.getAttribute("fieldname"); 
				String extra = tag.getAttribute("extra");
				String type = "string";
				// An extra attribute equal to numLine, in any case, marks a numeric field; all
				// other fields are strings.
				if(StringUtils.equalsIgnoreCase(extra, "numLine")){
					type = "number";
				}
				if(!StringUtils.isEmpty(key) && StringUtils.isNotEmpty(key)){
					// Entries are written as a JavaScript array wrapped in parentheses; fields a
					// (numLine) and b give ([{name:"a",type:"number"},{name:"b",type:"string"}])
					// in set order.
					fieldsList.append("{").append("name:\"").
														append(key).
														append("\"").
														append(",type:\"").
														append(type).
														append("\"}");
					// i counts the nodes visited, so the comma is left off after the last node of
					// the set.
					if(i != nodesSet.size()){
						fieldsList.append(",");
					}
				}
			}
			fieldsList.append("])");
			ResponseUtil.write(response, fieldsList.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}		
		// Returns null instead of a mapping forward; the response is already written.
		return null;
	}

	// 流程 跳转到 工作流设计面板
	public ActionForward toNodesEdit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Opens the graphical designer for a module: formId is the bound form's id and nodesData
		// is the designer JSON last stored by saveWfNodesData.
		String fId = request.getParameter("fId");

		FlowSetProxy fsProxy = new FlowSetProxy();
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		String formId = wfModule.getPage(); //初始化表单的ID

		String pageViewJsonData = "";//初始化面板的JSON数据
		String currentNodesData = wfModule.getNodesData();
		// Null, empty or whitespace-only nodesData is handed to the view as an empty string.
		if (StringUtils.isNotEmpty(currentNodesData) && StringUtils.isNotBlank(currentNodesData)) {
			pageViewJsonData = currentNodesData;
		}

		request.setAttribute("formId", formId);
		request.setAttribute("moudleId", fId);
		request.setAttribute("nodesData", pageViewJsonData);

		return mapping.findForward("nodesedit");
	}
	
	//工作流 跳转到 工作流设计面板
	public ActionForward toT6NodesEdit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// T6 designer with the same nodesData handling as toNodesEdit, but no form id is passed.
		String fId = request.getParameter("fId");

		FlowSetProxy fsProxy = new FlowSetProxy();
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);

		String pageViewJsonData = "";//初始化面板的JSON数据
		String currentNodesData = wfModule.getNodesData();
		if (StringUtils.isNotEmpty(currentNodesData) && StringUtils.isNotBlank(currentNodesData)) {
			pageViewJsonData = currentNodesData;
		}

		request.setAttribute("moudleId", fId);
		request.setAttribute("nodesData", pageViewJsonData);
		
		return mapping.findForward("t6nodesedit");
	}
 
	// 新建流程 步骤三 动作
	public ActionForward goStepThree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Step three of the wizard loads the module and its type name for display; a missing
		// module or type throws out of this method, which has no try.
		String fId = request.getParameter("fId");
		String fromPage = request.getParameter("fromPage");
		FlowSetProxy fsProxy = new FlowSetProxy();
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		String fid = wfModule.getTypeId();
		WfType wf = fsProxy.getWftype(fid);
		request.setAttribute("typename", wf.getFname());
		request.setAttribute("wfModule", wfModule);
		request.setAttribute("moudleId", fId);
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("stepthree");
	}
	
	// 跳转至流程测试页面
	public ActionForward goTestFlow(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Test page: besides the module and its type name, a fresh UUID is issued as the fId
		// attribute, distinct from moudleId, and the bound form is passed for rendering.
		String fId = request.getParameter("fId");
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		String fid = wfModule.getTypeId();
		WfType wf = fsProxy.getWftype(fid);
		FlowFormProxy ffProxy=new FlowFormProxy();
		request.setAttribute("typename", wf.getFname());
		request.setAttribute("wfModule", wfModule);
		request.setAttribute("moudleId", fId);
		
		FormBase fbase = null;
		try {
			// A failed form lookup is printed and formBase stays null; the view is still opened.
			fbase = ffProxy.getFormBaseById(wfModule.getPage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String  flowfid = UUID.randomUUID().toString();
		request.setAttribute("fId", flowfid);
		request.setAttribute("formBase", fbase);

		return mapping.findForward("testflow");
	}
	
	// 编辑流程 步骤三 动作
	public ActionForward editStepThree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Edit counterpart of goStepThree, forwarding to editthree.
		String fId = request.getParameter("fId");
		String fromPage = request.getParameter("fromPage");
		FlowSetProxy fsProxy = new FlowSetProxy();
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		String fid = wfModule.getTypeId();
		WfType wf = fsProxy.getWftype(fid);
		request.setAttribute("typename", wf.getFname());
		request.setAttribute("wfModule", wfModule);
		request.setAttribute("moudleId", fId);
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("editthree");
	}
	
	// 编辑流程 步骤三 动作
	public ActionForward editT6StepThree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// T6 counterpart, forwarding to editt6three.
		String fId = request.getParameter("fId");
		String fromPage = request.getParameter("fromPage");
		FlowSetProxy fsProxy = new FlowSetProxy();
		WfModule wfModule = fsProxy.getWfModuleByFid(fId);
		String fid = wfModule.getTypeId();
		WfType wf = fsProxy.getWftype(fid);
		request.setAttribute("typename", wf.getFname());
		request.setAttribute("wfModule", wfModule);
		request.setAttribute("moudleId", fId);
		request.setAttribute("fromPage", fromPage);
		return mapping.findForward("editt6three");
	}

	// 跳转至表单预览页面
	public ActionForward goPreviewFrom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// Here fId is a form id, not a module id; a failed lookup leaves formBase null and the
		// preview page still opens.
		String fId = request.getParameter("fId");
		
		FlowFormProxy ffProxy=new FlowFormProxy();
		FormBase fbase = null;
		try {
			fbase = ffProxy.getFormBaseById(fId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.setAttribute("formBase", fbase);
		
		return mapping.findForward("previewfrom");
		
	}
	
	/**
	 * 获取xml<br>
	 */
	public ActionForward getMoudleXML(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// Writes the module's workflow XML as pretty-printed GBK text, or an empty workflow root
		// when there is none.
		String fId = request.getParameter("fId");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		String moduleXml = null;
		try {

			// Lookup errors, including a null module, are swallowed, so an unknown id is answered
			// with the empty document below rather than an error.
			wfModule = fsProxy.getWfModuleByFid(fId);
			moduleXml = wfModule.getWfXml();
		}catch (Exception e) {
		}
		try {
			if (moduleXml != null) {
				Document document = DocumentHelper.parseText(moduleXml);
				// Content type, cache header and writer encoding all name gbk, so the declaration
				// and the bytes agree; no-cache asks clients not to reuse an older copy after the
				// XML changes.
				response.setContentType("text/xml;charset=gbk");
				response.setHeader("Cache-Control", "no-cache");
				PrintWriter out = response.getWriter();
				OutputFormat format = OutputFormat.createPrettyPrint(); 
				format.setEncoding("gbk");
				XMLWriter writer = new XMLWriter(out, format); 
				
				writer.write(document);
				out.flush();
				out.close();
			}else {
				// With no stored XML the output is just <workflow/> under a gbk XML declaration.
				Document document = DocumentHelper.createDocument();
				document.addElement("workflow");
				
				response.setContentType("text/xml;charset=gbk");
				response.setHeader("Cache-Control", "no-cache");
				PrintWriter out = response.getWriter();
				OutputFormat format = OutputFormat.createPrettyPrint(); 
				format.setEncoding("gbk");
				XMLWriter writer = new XMLWriter(out, format); 	
				
				writer.write(document);
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			// Stored XML that does not parse is answered with writeFailed.
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	// 保存发起人节点 保存
	public ActionForward saveEditIntorNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Replaces the initor's allowed users in an existing module's XML.
		String fId = request.getParameter("fId");
		String strUsers = request.getParameter("userlist");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfModule = fsProxy.getWfModuleByFid(fId);
		try {
			// An unknown module is answered with success, and nothing is saved.
			if(wfModule==null){
				ResponseUtil.writeSuccess(response);
				return null;
			}
			Document document;

			// Missing or unparsable XML, or a document without an initor, ends in writeFailed
			// through the catch.
			document = DocumentHelper.parseText(wfModule.getWfXml());
			Element workFlow = document.getRootElement();
			Element eInitorNode = workFlow.element("initor");
			Element eUsers = eInitorNode.element("users");
			eInitorNode.remove(eUsers);
			Element users = eInitorNode.addElement("users");
			// Same list rules as step one: "u1,u2" gives isAll false with two user elements and
			// userids set to the raw string.
			if (!StringUtils.isEmpty(strUsers)) {
				users.addAttribute("isAll", "false");
				String[] userlist = StringUtils.split(strUsers, ",");
				wfModule.setUserids(strUsers);
				wfModule.setIsAll(false);
				for (int i = 0; i < userlist.length; i++) {
					Element user = users.addElement("user");
					user.addAttribute("userId", userlist[i]);
				}
			} else {
				// In the everyone case this handler also adds one empty user element, which
				// saveStepOne does not.
				users.addAttribute("isAll", "true");
				Element user = users.addElement("user");
				wfModule.setIsAll(true);
			}
			wfModule.setWfXml(document.asXML());
			fsProxy.saveWfModule(wfModule);

			ResponseUtil.writeSuccess(response);
			//记录日志
			OperateLogManager.addOperation(request, "编辑发启人节点", true,17);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			//记录日志
			OperateLogManager.addOperation(request, "编辑发启人节点", false,17);
		}
		return mapping.findForward(null);
	}

	// 流程 生成 首个节点
	public ActionForward saveFirstNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Starts a module's workflow over: a new document with only an initor replaces whatever
		// XML was stored, discarding the other nodes.
		String fId = request.getParameter("fId");
		String strUsers = request.getParameter("userlist");
		String strNodeId = UUID.randomUUID().toString();
		String strNextNodeId = UUID.randomUUID().toString();
		WfModule wfModule = new WfModule();
		wfModule.setFid(fId);
		
		FlowSetProxy fsProxy = new FlowSetProxy();
		// A missing module or a failed lookup falls back to a new module with only the id set,
		// which the save below then stores.
		try {
			wfModule = fsProxy.getWfModuleByFid(fId);
			if (wfModule == null) {
				wfModule = new WfModule();
				wfModule.setFid(fId);
			}
		} catch (Exception e) {
			wfModule = new WfModule();
			wfModule.setFid(fId);
		}
		Document document = DocumentHelper.createDocument();                    
		Element workflow = document.addElement("workflow");
		Element initor = workflow.addElement("initor");
		initor.addAttribute("class", "com.e3.workflow.node.InitorNode");
        // Here the ids are attributes: nodeId on the initor, preNodeId on preNodeIds and
        // nextNodeId on nextNodeIds, the shape that saveWfNode and delModuleNode read.
        initor.addAttribute("nodeId",strNodeId);
        Element preNodeIds = initor.addElement("preNodeIds");
        preNodeIds.addAttribute("preNodeId", strNodeId);
        Element nextNodeIds = initor.addElement("nextNodeIds");
        nextNodeIds.addAttribute("nextNodeId", strNextNodeId);
        Element users = initor.addElement("users");
        if (!StringUtils.isEmpty(strUsers)) {
            users.addAttribute("isAll", "false");
            wfModule.setUserids(strUsers);
            wfModule.setIsAll(false);
            String[] userlist = StringUtils.split(strUsers, ",");
            for (int i = 0; i < userlist.length; i++) {
                Element user = users.addElement("user");
                user.addAttribute("userId", userlist[i]);
            }
        } else {
            // As in saveEditIntorNode, the everyone case carries one empty user element.
            users.addAttribute("isAll", "true");
            Element user = users.addElement("user");
            wfModule.setIsAll(true);
        }		
		try {

			wfModule.setWfXml(document.asXML());
			fsProxy.saveWfModule(wfModule);
			// Reply nests the ids, e.g. {NodeId:{preNodeId:'n0',currNodeId:'n1'}}: preNodeId is
			// the initor and currNodeId the id reserved for the first work node, the same reply
			// shape saveWfNode uses.
			StringBuffer sb = new StringBuffer();
			sb.append("{NodeId:{preNodeId:'");
			sb.append(strNodeId).append("',currNodeId:'").append(
					strNextNodeId).append("'}}");
			ResponseUtil.write(response, sb.toString());
			//记录日志
			OperateLogManager.addOperation(request, "保存第一节点", true,17);
			
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			//记录日志
			OperateLogManager.addOperation(request, "保存第一节点", false,17);
			
		}
		
		return mapping.findForward(null);
	}
	
	//保存流程节点设置信息
	public  ActionForward saveWfNodesData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		// Converts the designer's JSON into the workflow XML and stores both on the module, so the
		// designer can reload its own JSON while the XML holds the node definitions.
		String fId = request.getParameter("fId");
        String nodesData = request.getParameter("nodesData");                
        WfModule wfModule = new WfModule();

        FlowSetProxy fsProxy = new FlowSetProxy();        

        try {
        	String moduleXmlStr = "";
        	// Blank nodesData skips conversion and lookup; the object saved below is then the new
        	// WfModule created above, holding only the empty XML string and the blank nodesData.
        	if(StringUtils.isNotBlank(nodesData) && StringUtils.isNotEmpty(nodesData)){
        		// json-lib's XMLSerializer turns the JSON object into XML in which object keys
        		// become child elements.
        		JSON json = JSONSerializer.toJSON(nodesData);
        		XMLSerializer xmlSerializer = new XMLSerializer();  
        		String xml = xmlSerializer.write(json);        		
                log.debug("json格式的流程内容为：" + xml);
        		Document jsonDocument = DocumentHelper.parseText(xml);	        	
	        	Element o = jsonDocument.getRootElement();
	        	// The states element under the root holds one child per designer state; its
	        	// absence makes this call throw into the outer catch.
	        	List<Element> nodesList = o.element("states").elements();               
	        	// Only an exception from the lookup is answered here; a null result is not, and
	        	// fails later.
	        	try {	        		
					wfModule = fsProxy.getWfModuleByFid(fId);
				} catch (Exception e) {
					wfModule = new WfModule();
		            wfModule.setFid(fId);	
		            ResponseUtil.write(response,"error:未找到已保存模板记录。");
		            return null;
				}	            
	        	String moduleXml = wfModule.getWfXml();
	        	Document document = null;   
	    		Element workflowElement = null;
	    		Element initorE= null;            
	    		// Existing XML is reused for its initor, and the other children of workflow are
	    		// removed so the nodes are rebuilt from the JSON alone.
	    		try {
	    			// With no stored XML, document, workflowElement and initorE stay null, so the
	    			// first state that touches them fails into the outer catch and the generic
	    			// error text is sent.
	    			if (moduleXml != null) {
	    			    //对原始的workflow document进行读取
	    				document = DocumentHelper.parseText(moduleXml);
	    				workflowElement = document.getRootElement();	    							
	    				initorE = workflowElement.element("initor");	    				
	    				List<Element> nodeEs = workflowElement.elements();
	    				for(Element nodeE:nodeEs){
	    					if(!StringUtils.equals(nodeE.getName(), "initor")){
	    						workflowElement.remove(nodeE);
	    					}	    					
	    				}	    						    					
	    			}				
	    		} catch (Exception e) {
	    			e.printStackTrace(LogUtil.getErrorStream(log));
	    			ResponseUtil.write(response,"error:未找到模板中的【发起人节点】信息。");
	    			return null;
	    		}
	    		
	    		String json_startNodeId = "";	    		
	        	// Each state is handled by its type text, compared without case: start, converge,
	        	// persontask or fork; any other type adds nothing to the XML.
	        	for(Element nodeInfo : nodesList){
	        		String elementType = nodeInfo.element("type").getTextTrim();	   
	        		if(StringUtils.equalsIgnoreCase(elementType,"start")){
	        			Element json_startNodeid = nodeInfo.element("nodeid");//开始节点id
	        			json_startNodeId = json_startNodeid.getTextTrim();
	        			// The start state rewrites the initor in place: its nodeId child element
	        			// takes the designer's id, so the initor must hold nodeId as a child
	        			// element, as saveStepOne writes it.
	        			initorE.element("nodeId").setText(json_startNodeId);
	        			
	        			Element json_preNodeIds = nodeInfo.element("preNodeIds");//前置节点id数组
	        			String preNodeIds = json_preNodeIds.getTextTrim();
	        			String[] preNodeIdsArray = null;
	        			// Comma lists become arrays; blank text leaves the array null and the
	        			// rebuilt container empty. "n1,n2" gives two nextNodeId elements.
	        			if(StringUtils.isNotBlank(preNodeIds)){
	        				preNodeIdsArray = StringUtils.split(preNodeIds,",");
	        			}          			
	        			
	        			Element json_nextNodeIds = nodeInfo.element("nextNodeIds");//下一节点id数组
	        			String nextNodeIds = json_nextNodeIds.getTextTrim();
	        			String[] nextNodeIdsArray = null;
	        			if(StringUtils.isNotBlank(nextNodeIds)){
	        				nextNodeIdsArray = StringUtils.split(nextNodeIds,",");
	        			} 
	        			
	        			//先删发起人模板配置的exist前置id
	        			initorE.remove(initorE.element("preNodeIds"));	        		
	        			    Element preNodeIdsE = initorE.addElement("preNodeIds");
	        				if(preNodeIdsArray != null && preNodeIdsArray.length>0){
	        					for(int i = 0;i < preNodeIdsArray.length;i++){
	        						Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
	        						preNodeIdE.setText(preNodeIdsArray[i]);
	        					}
	        				}
	        			
	        			//再删发起人模板配置的exist下一节点id
	        			 initorE.remove(initorE.element("nextNodeIds"));
	        			 Element nextNodeIdsE = initorE.addElement("nextNodeIds");
	        				if(nextNodeIdsArray != null && nextNodeIdsArray.length>0){
	        					for(int i = 0;i < nextNodeIdsArray.length;i++){
	        						Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
	        						nextNodeIdE.setText(nextNodeIdsArray[i]);
	        					}
	        				}		        		
	        		}
	        	    // Converge states become ConvergeNode nodes with a fixed description; nodeId
	        	    // is an attribute while the links are child elements with text.
	        	    if(StringUtils.equalsIgnoreCase(elementType,"converge")){
	        	    	Element json_nodeid = nodeInfo.element("nodeid");//节点id
	        			String nodeId = json_nodeid.getTextTrim();
	        			
	        			Element json_preNodeIds = nodeInfo.element("preNodeIds");//前置节点id数组
	        			String preNodeIds = json_preNodeIds.getTextTrim();
	        			String[] preNodeIdsArray = null;
	        			if(StringUtils.isNotBlank(preNodeIds)){
	        				preNodeIdsArray = StringUtils.split(preNodeIds,",");
	        			}          			
	        			
	        			Element json_nextNodeIds = nodeInfo.element("nextNodeIds");//下一节点id数组
	        			String nextNodeIds = json_nextNodeIds.getTextTrim();
	        			String[] nextNodeIdsArray = null;
	        			if(StringUtils.isNotBlank(nextNodeIds)){
	        				nextNodeIdsArray = StringUtils.split(nextNodeIds,",");
	        			} 
	        			
	        			//放入document中
	        			Element converge = workflowElement.addElement("node");	        			
	        			converge.addAttribute("class","com.e3.workflow.node.ConvergeNode");
	        			converge.addAttribute("nodeId",nodeId);
	        			Element desE = converge.addElement("des");
	        			desE.addCDATA("聚合节点");
	        			Element preNodeIdsE = converge.addElement("preNodeIds");
	        			if(preNodeIdsArray != null && preNodeIdsArray.length>0){
	        				for(int i = 0;i < preNodeIdsArray.length;i++){	        						        				
	        					Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
	        					preNodeIdE.setText(preNodeIdsArray[i]);
	        				}
	        			}
	        			Element nextNodeIdsE = converge.addElement("nextNodeIds");
	        			if(nextNodeIdsArray != null && nextNodeIdsArray.length>0){
	        				for(int i = 0;i < nextNodeIdsArray.length;i++){	        						        				
	        					Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
	        					nextNodeIdE.setText(nextNodeIdsArray[i]);
	        				}
	        			}
	        		}
	        	    // Person-task states become WorkNode nodes. Each prop is read from props, then
	        	    // the prop's element, then its value child, and a missing element makes the
	        	    // call throw into the outer catch.
	        	    if(StringUtils.equalsIgnoreCase(elementType,"persontask")){	        	    	
	        	    	String json_nodetext = nodeInfo.element("text").element("text").getTextTrim();//节点名称
	        			String nodeName = json_nodetext;
	        			
	        			Element json_nodeid = nodeInfo.element("nodeid");//节点id
	        			String json_nodeid_value = json_nodeid.getTextTrim();
	        			String nodeId = json_nodeid_value;
	        			
	        			Element props = nodeInfo.element("props");//节点属性
	        			Element answerlimit =  props.element("answerlimit");//节点时限
	        			// The time limit is copied as text into the answerDate attribute without
	        			// checking.
	        			String json_answerlimit_value = answerlimit.element("value").getTextTrim();
	        			String answerDate = json_answerlimit_value;
	        			
	        			
	        			Element json_preNodeIds = nodeInfo.element("preNodeIds");//前置节点id数组
	        			String preNodeIds = json_preNodeIds.getTextTrim();
	        			String[] preNodeIdsArray = null;
	        			if(StringUtils.isNotBlank(preNodeIds)){
	        				preNodeIdsArray = StringUtils.split(preNodeIds,",");
	        			}   
	        			
	        			Element json_nextNodeIds = nodeInfo.element("nextNodeIds");//下一节点id数组
	        			String nextNodeIds = json_nextNodeIds.getTextTrim();
	        			String[] nextNodeIdsArray = null;
	        			if(StringUtils.isNotBlank(nextNodeIds)){
	        				nextNodeIdsArray = StringUtils.split(nextNodeIds,",");
	        			}     
	        			
	        			Element audittype =  props.element("audittype");//办理方式
	        			String halfSign_is = audittype.element("value").elementTextTrim("halfSign");
	        			String json_audittype_oneSign_value = audittype.element("value").elementTextTrim("oneSign");
	        			String json_audittype_signPer_value = audittype.element("value").elementTextTrim("signPer");	        			
	        			String signPer = json_audittype_signPer_value;
	        			// Sign mode: oneSign "true" gives allSign false and halfSign false;
	        			// otherwise signPer "100" gives allSign true, and any other value, e.g.
	        			// "60", gives halfSign true. A null signPer with oneSign not true makes
	        			// trim return null and the equals call throw.
	        			String allSign = "true";
	        			String halfSign = "false";
	        			String oneSign = json_audittype_oneSign_value;
	        			if(StringUtils.equalsIgnoreCase(oneSign,"true")){
	        				allSign = "false";
	        				halfSign = "false";
	        			}else{
	        				if(StringUtils.trim(signPer).equals("100")){
	        					allSign = "true";
	        				}else{
	        					allSign = "false";
	        					halfSign = "true";	        					
	        				}		        				
	        			}
	        			
	        			// Handlers come from audituser.value and notification targets from
	        			// notifyuser.value; both hold comma-separated postIds and userIds.
	        			Element audituser =  props.element("audituser");//办理人
	        			Element notifyUser=props.element("notifyuser");
	        			String json_audituser_preNodeUpper_value = audituser.element("value").elementTextTrim("preNodeUpper");
	        			String preNodeUpper = json_audituser_preNodeUpper_value;
	        			String json_audituser_post = audituser.element("value").elementTextTrim("post");
	        			String json_audituser_postIds = audituser.element("value").elementTextTrim("postIds");
	        			String postIdsNotify=notifyUser.element("value").elementTextTrim("postIds");
	        			
	        			String[] postArray= null;
	        			String[] notifyPostarray=null;
	        			if(StringUtils.isNotBlank(json_audituser_postIds)){
	        				postArray = StringUtils.split(json_audituser_postIds,",");
	        			}
	        			if(StringUtils.isNotBlank(postIdsNotify)){
	        				notifyPostarray = StringUtils.split(postIdsNotify,",");
	        			}
	        			String json_audituser_userIds = audituser.element("value").elementTextTrim("userIds");
	        			String json_audituser_users = audituser.element("value").elementTextTrim("users");	        			
	        			String users = json_audituser_users;
	        			
	        			String userIdsNotify=notifyUser.element("value").elementTextTrim("userIds");
	        			
	        			String[] usersArray= null;
	        			String[] notifyUsers= null;
	        			if(StringUtils.isNotBlank(json_audituser_userIds)){
	        				usersArray = StringUtils.split(json_audituser_userIds,",");
	        			}
	        			if(StringUtils.isNotBlank(userIdsNotify)){
	        				notifyUsers = StringUtils.split(userIdsNotify,",");
	        			}
	        			String json_audituser_initor = audituser.element("value").elementTextTrim("initor");
	        			String initor = json_audituser_initor;
	        			String json_audituser_initorUpper = audituser.element("value").elementTextTrim("initorUpper");
	        			String initorUpper = json_audituser_initorUpper;
	        			
	        			// audituser_transmit gives workPassed, defineauthorbyinitor gives
	        			// initorDefine and actionpage gives the URL stored on an actionpage child;
	        			// these values are copied as text.
	        			Element audituser_transmit =  props.element("audituser_transmit");//传递给下一节点
	        			String json_audituser_transmit_value = audituser_transmit.element("value").getTextTrim();
	        			String workPassed = json_audituser_transmit_value;
	        			Element defineauthorbyinitor =  props.element("defineauthorbyinitor");//允许发启人自定义办理权限
	        			String json_defineauthorbyinitor_value = defineauthorbyinitor.element("value").getTextTrim();
	        			String initorDefine = json_defineauthorbyinitor_value;
	        			
	        			Element actionpage =  props.element("actionpage");//办理页面路径
	        			String json_actionpage_value = actionpage.element("value").getTextTrim();
	        			
	        			//存入workflow document中
	        			Element newNode = workflowElement.addElement("node");
	        			newNode.addAttribute("class", "com.e3.workflow.node.WorkNode");
	        			newNode.addAttribute("nodeId",nodeId);
	        			newNode.addAttribute("answerDate",answerDate);
	        			Element desE = newNode.addElement("des");
	        			desE.addCDATA(nodeName);
	        			
	        			Element preNodeIdsE = newNode.addElement("preNodeIds");
	        			if(preNodeIdsArray != null && preNodeIdsArray.length>0){
	        				for(int i = 0;i < preNodeIdsArray.length;i++){	        						        				
	        					Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
	        					preNodeIdE.setText(preNodeIdsArray[i]);
	        				}
	        			}
	        			Element nextNodeIdsE = newNode.addElement("nextNodeIds");
	        			if(nextNodeIdsArray != null && nextNodeIdsArray.length>0){
	        				for(int i = 0;i < nextNodeIdsArray.length;i++){	        						        				
	        					Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
	        					nextNodeIdE.setText(nextNodeIdsArray[i]);
	        				}
	        			}
	        			
	        			// auditUser holds postId and userId children plus four flag attributes;
	        			// initorDefine comes from the defineauthorbyinitor prop.
	        			Element auditUserNode = newNode.addElement("auditUser");
	        			Element postNode = auditUserNode.addElement("post");
	        			if(postArray != null && postArray.length>0){
	        				for(int i = 0;i < postArray.length;i++){	        						        				
	        					Element postE = postNode.addElement("postId");
	        					postE.setText(postArray[i]);
	        				}
	        			}
	        			Element usersNode = auditUserNode.addElement("users");
	        			if(usersArray != null && usersArray.length>0){
	        				for(int i = 0;i < usersArray.length;i++){	        						        				
	        					Element userIdE = usersNode.addElement("userId");
	        					userIdE.setText(usersArray[i]);
	        				}
	        			}	        						        				
	        			auditUserNode.addAttribute("initorUpper", initorUpper);
	        			auditUserNode.addAttribute("initor", initor);
	        			auditUserNode.addAttribute("preNodeUpper", preNodeUpper);
	        			auditUserNode.addAttribute("initorDefine", initorDefine);
	        			
	        			// notifyUser mirrors auditUser without initorDefine, with its flags read
	        			// directly from notifyuser.value.
	        			Element notifyUserNode=newNode.addElement("notifyUser");
	        			Element notifyPostNode=notifyUserNode.addElement("post");
	        			if(notifyPostarray!=null)
	        			{
	        			for(String notifyPost:notifyPostarray)
	        			{
	        				Element postE=notifyPostNode.addElement("postId");
	        				postE.setText(notifyPost);
	        			}
	        			}
	        			Element notifyUsersNode=notifyUserNode.addElement("users");
	        			if(notifyUsers!=null)
	        			{
	        				for(String userIds : notifyUsers)
	        				{
	        					Element userE=notifyUsersNode.addElement("userId");
	        					userE.setText(userIds);
	        				}
	        			}
	        			notifyUserNode.addAttribute("initorUpper", notifyUser.element("value").elementTextTrim("initorUpper"));
	        			notifyUserNode.addAttribute("initor", notifyUser.element("value").elementTextTrim("initor"));
	        			notifyUserNode.addAttribute("preNodeUpper", notifyUser.element("value").elementTextTrim("preNodeUpper"));
	        				        							        				
	        			// signPer is stored as received next to the three derived flags.
	        			Element auditTypeNode = newNode.addElement("auditType");
	        			auditTypeNode.addAttribute("allSign", allSign);	        			
	        			auditTypeNode.addAttribute("halfSign", halfSign);
	        			auditTypeNode.addAttribute("oneSign", oneSign);	        			
	        			auditTypeNode.addAttribute("signPer", signPer);
	        			
	        			newNode.addAttribute("workPassed", workPassed);
	        			
	        			Element actionpageE = newNode.addElement("actionpage");
	        			actionpageE.addAttribute("url", json_actionpage_value);
	        			
	        		}
	        		// Fork states become ForkNode nodes carrying one condition function per
	        		// matching outgoing link.
	        		if(StringUtils.equalsIgnoreCase(elementType,"fork")){	        	    	
	        	    	String json_nodetext = nodeInfo.element("text").element("text").getTextTrim();//节点名称
	        			String nodeName = json_nodetext;
	        			
	        			Element json_nodeid = nodeInfo.element("nodeid");//节点id
	        			String json_nodeid_value = json_nodeid.getTextTrim();
	        			String nodeId = json_nodeid_value;
	        			
	        			Element props = nodeInfo.element("props");//节点属性	        			
	        			
	        			Element json_preNodeIds = nodeInfo.element("preNodeIds");//前置节点id数组
	        			String preNodeIds = json_preNodeIds.getTextTrim();
	        			String[] preNodeIdsArray = null;
	        			if(StringUtils.isNotBlank(preNodeIds)){
	        				preNodeIdsArray = StringUtils.split(preNodeIds,",");
	        			}   
	        			
	        			Element json_nextNodeIds = nodeInfo.element("nextNodeIds");//下一节点id数组
	        			String nextNodeIds = json_nextNodeIds.getTextTrim();
	        			String[] nextNodeIdsArray = null;
	        			if(StringUtils.isNotBlank(nextNodeIds)){
	        				nextNodeIdsArray = StringUtils.split(nextNodeIds,",");
	        			}  
	        			
	        			Element newNode = workflowElement.addElement("node");
	        			newNode.addAttribute("class", "com.e3.workflow.node.ForkNode");
	        			newNode.addAttribute("nodeId",nodeId);
	        			Element desE = newNode.addElement("des");
	        			desE.addCDATA(nodeName);
	        			
	        			Element preNodeIdsE = newNode.addElement("preNodeIds");
	        			if(preNodeIdsArray != null && preNodeIdsArray.length>0){
	        				for(int i = 0;i < preNodeIdsArray.length;i++){	        						        				
	        					Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
	        					preNodeIdE.setText(preNodeIdsArray[i]);
	        				}
	        			}
	        			Element nextNodeIdsE = newNode.addElement("nextNodeIds");
	        			if(nextNodeIdsArray != null && nextNodeIdsArray.length>0){
	        				for(int i = 0;i < nextNodeIdsArray.length;i++){	        						        				
	        					Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
	        					nextNodeIdE.setText(nextNodeIdsArray[i]);
	        				}
	        			}	        			
	        			
	        			//判断条件设置
	        			Element conditions = props.element("conditions");	        			
	        			List<Element> conditionsList =  conditions.element("value").elements();
	        							        			
	        			// A condition is kept only when its target id is among this fork's next
	        			// ids, compared without case. With next ids n1,n2 and conditions for n2
	        			// and n3, one function with toNodeId n2 is added, holding the condition as
	        			// CDATA. Conditions on a fork with no next ids make the loop over the null
	        			// array throw.
	        			for(int i = 0;i<conditionsList.size();i++){
	        				Element conditon = conditionsList.get(i);
	        				String function = conditon.element("condition").getTextTrim();
	        				String nodeid = conditon.element("nodeid").getTextTrim();	        				
	        			
	        				for(int ii=0;ii<nextNodeIdsArray.length;ii++){
	        					if(StringUtils.equalsIgnoreCase(nextNodeIdsArray[ii],nodeid)){
	        					    Element functionE = newNode.addElement("function");
	        							functionE.addAttribute("toNodeId", nodeid );
	        							functionE.addCDATA(function);
	        					 }
	        				}
	        				}	        							        				
	        		
	        		}
	        	}
	        	
	        	// The document now holds the kept initor followed by the rebuilt nodes.
	        	moduleXmlStr = document.asXML();              
        		
        		log.debug("解析后的moduleXml："+moduleXmlStr);      
        	}
        	// XML and raw JSON are stored together; toNodesEdit later hands the JSON back to the
        	// designer.
        	wfModule.setWfXml(moduleXmlStr);
        	wfModule.setNodesData(nodesData);
        	
        	try {
        		fsProxy.saveWfModule(wfModule);                 	
            } catch (Exception e) {
            	ResponseUtil.write(response,"error:保存流程节点信息异常。");
                e.printStackTrace(LogUtil.getErrorStream(log));
                //记录日志
                OperateLogManager.addOperation(request, "保存节点", false,17);
                return null;
            }
            	ResponseUtil.writeSuccess(response);
            	return null;
        } catch (Exception e) {
        	// Any conversion or structure error ends here with a generic text; like the other
        	// failure replies in this method, it starts with error:.
        	ResponseUtil.write(response,"error:请检查流程节点设置内容是否正确（1.是否有没有任何关联的节点；2.设置内容中是否填写了如[单引号]等特殊的内容）。");
            e.printStackTrace(LogUtil.getErrorStream(log));
            //记录日志
            OperateLogManager.addOperation(request, "保存流程节点数据异常", false,17);
            return null;
        }       
    }
	
	// 保存流程节点 动作
	public ActionForward saveWfNode(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Adds or edits one WorkNode in the single-chain XML from form parameters, and replies
		// with the ids the caller needs for the next node.
		String fId = request.getParameter("fId");
		String nodeName = request.getParameter("nodeName");

		String editNodeID = request.getParameter("editNodeID");// 存在本节点则编辑，不存在则增加一个节点进行编辑
		String preNodeID = request.getParameter("preNodeID");
		String currNodeID = request.getParameter("currNodeID");
		String answerDate = request.getParameter("answerDate");
		String auditUsers = request.getParameter("auditUser");// 办理人类型
		String editPreNodeID = "";
		String editNextNodeID = "";

		// Boolean(String) is true only for "true", ignoring case; any other value, including a
		// missing parameter, adds a new node.
		Boolean editFlag = new Boolean(request.getParameter("editFlag"));// 是否为编辑本节点
		String selectPostUser = request.getParameter("selectPostUser");// 选择的岗位
		String selectUser = request.getParameter("selectUser");// 选择的用户

		// Checkbox semantics: workPassed and initorDefine are "true" whenever the parameter is
		// present, whatever its value.
		String workPassed = request.getParameter("workPassed") == null ? "false" : "true";
		String initorDefine = request.getParameter("initorDefine") == null ? "false" : "true";
		String auditType = request.getParameter("auditType") == null ? "" : request.getParameter("auditType");
		String signPer = request.getParameter("signPer") == null ? "" : request.getParameter("signPer");
		WfModule wfModule = new WfModule();
		FlowSetProxy fsProxy = new FlowSetProxy();
		wfModule = fsProxy.getWfModuleByFid(fId);
		String strNextNodeId = "";
		try {
			// Unparsable stored XML lands in the DocumentException catch and is answered with
			// writeFailed.
			Document document = DocumentHelper.parseText(wfModule.getWfXml());
			Element workflow = document.getRootElement();
			
			// Edit mode finds the node by its nodeId attribute, keeps its single predecessor and
			// successor, and removes it so it can be rebuilt below under the same id.
			if (editFlag) {
				List nodes = workflow.elements();
				for (int i = 0; i < nodes.size(); i++) {
					Element elt = (Element) nodes.get(i);
					if (elt.attribute("nodeId").getText().equals(editNodeID)) {
						// In edit mode the node keeps editNodeID, and the caller's currNodeID
						// moves to strNextNodeId so it is echoed back unchanged.
						strNextNodeId = currNodeID;
						currNodeID = editNodeID;
						Element NodeIds = elt.element("preNodeIds");
						editPreNodeID = NodeIds.attribute("preNodeId").getText();

						NodeIds = elt.element("nextNodeIds");
						editNextNodeID = NodeIds.attribute("nextNodeId").getText();
						workflow.remove((Element) nodes.get(i));
						break;
					}
				}
			}
			Element node = workflow.addElement("node");
			node.addAttribute("class", "com.e3.workflow.node.WorkNode");
			node.addAttribute("nodeId", currNodeID);
			node.addAttribute("answerDate", answerDate);
			Element des = node.addElement("des");
			des.addCDATA(nodeName);

			// Links: an edited node keeps its previous pre and next ids, while a new node links
			// back to preNodeID and forward to a fresh UUID reserved for the following node.
			if (editFlag) {
                // Reassigned so that in edit mode the reply carries the caller's preNodeID.
                currNodeID = preNodeID;
                Element preNodeIds = node.addElement("preNodeIds");
                preNodeIds.addAttribute("preNodeId", editPreNodeID);
                Element nextNodeIdsNode = node.addElement("nextNodeIds");
                nextNodeIdsNode.addAttribute("nextNodeId", editNextNodeID);
            } else {
            	strNextNodeId = UUID.randomUUID().toString();
                Element preNodeIds = node.addElement("preNodeIds");
                preNodeIds.addAttribute("preNodeId", preNodeID);
				Element nextNodeIdsNode = node.addElement("nextNodeIds");
				nextNodeIdsNode.addAttribute("nextNodeId", strNextNodeId);
			}
			Element auditUserNode = node.addElement("auditUser");
			String initor = "false";
			String initorUpper = "false";
			String preNodeUpper = "false";

			Element postNode = auditUserNode.addElement("post");
			Element usersNode = auditUserNode.addElement("users");

			// auditUser lists handler kinds, e.g. "initor,post,users". A null parameter makes
			// split return null, and the loop throws out of the method.
			String[] arrAuditUser = StringUtils.split(auditUsers, ",");
			// One empty postId and one empty userId are added up front; each is removed only when
			// post or users is selected, so an unselected kind keeps one empty child.
			Element postIdNode = postNode.addElement("postId");
			Element userIdNode = usersNode.addElement("userId");
			String[] Posts = new String[] {};
			// Each kind sets its own flag; initor is tested on its own, and the rest go through an
			// else-if chain.
			for (int ii = 0; ii < arrAuditUser.length; ii++) {
				String auditUser = arrAuditUser[ii];
				if (auditUser.equals("initor")) {
					initor = "true";
				}
				if (auditUser.equals("initorUpper"))
					initorUpper = "true";
				else if (auditUser.equals("preNodeUpper"))
					preNodeUpper = "true";
				else if (auditUser.equals("post")) {
					// Post ids replace the empty postId placeholder with one element per selected
					// post.
					Posts = StringUtils.split(selectPostUser, ",");
					postNode.remove((Element) postNode.elements().get(0));
					for (int i = 0; i < Posts.length; i++) {
						Element postIdNodeE = postNode.addElement("postId");
						postIdNodeE.addText(Posts[i]);
					}
				} else if (auditUser.equals("users")) {
					// Selected user ids equal to an already selected post id are skipped; Posts is
					// filled only if post came earlier in the list. With "post,users", posts "p1"
					// and users "p1,u2", the node gets postId p1 and userId u2.
					String[] PostUsers = StringUtils.split(selectUser, ",");
					usersNode.remove((Element) usersNode.elements().get(0));
					Boolean ishas = false;
					for (int i = 0; i < PostUsers.length; i++) {
						ishas = false;
						if (Posts.length > 0) {
							for (int k = 0; k < Posts.length; k++) {
								if (Posts[k].equals(PostUsers[i])) {
									ishas = true;
								}
							}
						}
						if (!ishas) {
							Element userIdNodeE = usersNode.addElement("userId");
							userIdNodeE.addText(PostUsers[i]);
						}
					}
				}
			}
			auditUserNode.addAttribute("initorUpper", initorUpper);
			auditUserNode.addAttribute("initor", initor);
			auditUserNode.addAttribute("preNodeUpper", preNodeUpper);
			auditUserNode.addAttribute("initorDefine", initorDefine);

			Element auditTypeNode = node.addElement("auditType");
			String allSign = "false";
			String halfSign = "false";
			String oneSign = "false";

			// At most one of the three flags becomes true, chosen by name; an empty or unknown
			// auditType leaves all three false.
			if (!StringUtils.isEmpty(auditType)) {
				if (auditType.equals("allSign"))
					allSign = "true";
				else if (auditType.equals("halfSign"))
					halfSign = "true";
				else if (auditType.equals("oneSign"))
					oneSign = "true";
			}
			auditTypeNode.addAttribute("allSign", allSign);
			auditTypeNode.addAttribute("halfSign", halfSign);
			auditTypeNode.addAttribute("oneSign", oneSign);
			auditTypeNode.addAttribute("signPer", signPer);
			node.addAttribute("workPassed", workPassed);

			wfModule.setWfXml(document.asXML());
			try {
                fsProxy.saveWfModule(wfModule);
            } catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
                //记录日志
                OperateLogManager.addOperation(request, "保存节点", false,17);
                ResponseUtil.writeFailed(response);
                return mapping.findForward(null);
            }
            // Reply {NodeId:{preNodeId:'…',currNodeId:'…'}}: for a new node preNodeId is the node
            // just saved and currNodeId its reserved successor, so the caller can chain the next
            // save; in edit mode both are the ids the caller sent.
            StringBuffer sb = new StringBuffer();
            sb.append("{NodeId:{preNodeId:'");
            sb.append(currNodeID).append("',currNodeId:'").append(
                    strNextNodeId).append("'}}");
            ResponseUtil.write(response, sb.toString());
            //记录日志
            OperateLogManager.addOperation(request, "保存节点", true,17);
            
        } catch (DocumentException e) {
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
            //记录日志
            OperateLogManager.addOperation(request, "保存节点", false,17);
        }

        return mapping.findForward(null);
    }

    // 获取用户的姓名
    public ActionForward getUserNames(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {
        // Resolves comma-separated user ids to names through HrCache; "u1,u2" becomes "N1,N2,"
        // with a trailing comma after every name. A null ids parameter makes split return null and
        // the loop throw.
        String ids = request.getParameter("ids");        
        String names = "";
        String[] idlist = StringUtils.split(ids, ",");
        for (int i = 0; i < idlist.length; i++) {            
            names += HrCache.getInstance().getUser(idlist[i]).getFname() + ",";
        }
        ResponseUtil.write(response, names);

        return mapping.findForward(null);
    }

    // 获取部门名称
    public ActionForward getUnitNames(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Same as getUserNames for units, through HrCache.getUnit.
        String ids = request.getParameter("ids");
        String names = "";
        String[] idlist = StringUtils.split(ids, ",");
        for (int i = 0; i < idlist.length; i++) {            
            names += HrCache.getInstance().getUnit(idlist[i]).getFname() + ",";
        }
        ResponseUtil.write(response, names);

        return mapping.findForward(null);
    }

    // 获取岗位名称
    public ActionForward getPostNames(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Posts are resolved through a new HrPositionProxy per id; any failure discards the names
        // collected so far and replies writeFailed.
        String ids = request.getParameter("ids");
        String names = "";
        String[] idlist = StringUtils.split(ids, ",");
        try {
            for (int i = 0; i < idlist.length; i++) {
                names += new HrPositionProxy().getPositionById(idlist[i]).getFname() + ",";
            }
        } catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        ResponseUtil.write(response, names);

        return mapping.findForward(null);
    }

    // 获取答复期限
    public ActionForward getWfAnswer(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Writes the answer options as a JavaScript object such as
        // {answers:[{itemTitle:"A",isPass:"checked",isAnswer:""}]}; each flag becomes "checked" or
        // an empty string.
        FlowSetProxy fsProxy = new FlowSetProxy();
        List<WfAnswer> wfAnswers = fsProxy.getWfAnswer();
        StringBuffer sb = new StringBuffer();
        sb.append("{answers:[");
        for (int i = 0; i < wfAnswers.size(); i++) {
            WfAnswer wfAnswer = wfAnswers.get(i);
            sb.append("{");
            sb.append("itemTitle:\"").append(wfAnswer.getItemtitle()).append(
                    "\",isPass:\"");
            if (wfAnswer.getIspass()) {
                sb.append("checked").append("\",");
            } else {
				sb.append("").append("\",");
			}
			sb.append("isAnswer:\"");
			if (wfAnswer.getIsanswer()) {
				sb.append("checked");
			} else {
				sb.append("");
			}
			sb.append("\"");
			// A comma follows every entry except the last; an empty list gives {answers:[]}.
			if (i < wfAnswers.size() - 1) {
				sb.append("},");
			} else {
				sb.append("}");
			}
        }
        sb.append("]}");
        ResponseUtil.write(response, sb.toString());

        return mapping.findForward(null);
    }

    // 保存 答复期限
    public ActionForward editWfAnswer(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) {

        // Replaces the stored answer options with '#'-separated lists matched by position:
        // itemTitle "A#B", isPass "checked#x" and isAnswer "x#checked" give A with isPass true and
        // B with isAnswer true.
        String isPass = request.getParameter("isPass");
        String isAnswer = request.getParameter("isAnswer");
        String itemTitle = request.getParameter("itemTitle");

        // StringUtils.split drops empty tokens, so "a##b" yields two items; the three lists stay
        // aligned only when no entry is empty, and a flag list shorter than the titles makes the
        // index throw.
        String[] itemTitles = StringUtils.split(itemTitle, "#");
        String[] isPassS = StringUtils.split(isPass, "#");
        String[] isAnswerS = StringUtils.split(isAnswer, "#");
        FlowSetProxy fsProxy = new FlowSetProxy();
        // Existing options are deleted before any new one is saved, so a failure during the loop
        // leaves only the options saved up to that point.
        fsProxy.delWfAnswer();
        for (int i = 0; i < itemTitles.length; i++) {
            String fid = UUID.randomUUID().toString();
            WfAnswer wfAnswer = new WfAnswer();
            wfAnswer.setFid(fid);
            // Every option is saved with answer type "1".
            wfAnswer.setAnswertype("1");
            wfAnswer.setItemtitle(itemTitles[i].toString());
            if ("checked".equals(isAnswerS[i])) {
                wfAnswer.setIsanswer(true);
            } else {
                wfAnswer.setIsanswer(false);
            }
            if ("checked".equals(isPassS[i])) {
                wfAnswer.setIspass(true);
            } else {
                wfAnswer.setIspass(false);
            }
            fsProxy.saveWfAnswer(wfAnswer);
        }
        // This handler writes no response body.
        return mapping.findForward(null);
    }
  
  
    /**
     * Marks a module as used once its test run is done; a soft-deleted module is answered with the
     * text null and left unchanged.
     */
    public ActionForward finishedTest(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response)
    {
    	String wfModuleId = request.getParameter("wfModuleId");
    	WorkflowProxy proxy = new WorkflowProxy();
    	try
    	{
    		WfModule wfModule = proxy.getWfModuleById(wfModuleId);
    		if(!wfModule.getIsDel())
    		{
    		    
    			// isUsed is set through WorkflowProxy.updateObject rather than FlowSetProxy;
    			// copyModule later carries this flag into copies.
    			wfModule.setIsUsed(true);
    			proxy.updateObject(wfModule);
    			//记录日志
    			OperateLogManager.addOperation(request, "完成流程模板测试", true,17);
                ResponseUtil.writeSuccess(response);
    		}
    		else
    		{
    			ResponseUtil.write(response,"null");
    		}
    	}
    	catch(Exception e)
    	{
    		//记录日志
    		OperateLogManager.addOperation(request, "完成流程模板测试", false,17);
    		ResponseUtil.writeFailed(response);
    		e.printStackTrace(LogUtil.getErrorStream(log));
    	}
    	// Forwards to flowsetting on every path, after the reply text has already been written.
    	return mapping.findForward("flowsetting");
    }

}

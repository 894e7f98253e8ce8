/*
 * Serves the self-built form management screens as one Struts dispatch action. It handles form
 * records (FormBase), form categories (FormCatalog) and each user's help-popup setting (FormHelp).
 * Each public method handles one request: it reads request parameters, builds a fresh
 * FlowFormProxy (or FlowSetProxy) and calls it. It then either puts results into request
 * attributes and forwards to a named view, or writes a plain-text or JSON reply through
 * ResponseUtil and returns null so Struts renders nothing further. Most handlers record a success
 * or failure entry through OperateLogManager under category 18. The list handlers share one
 * paging, sorting and JSON-building sequence.
 */
package com.e3.model.workflow;

import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.FormCatalog;
import com.e3.orm.e3.FormHelp;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WfModule;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction chooses which public method runs from the request parameter configured on the
 * Struts mapping, so each public method must keep the (mapping, form, request, response) signature
 * and return an ActionForward.
 */
public class FlowFormAction   extends DispatchAction {
	
	/**
	 * 表单管理的控制层，包含自建表单Action，表单类型Action，表单帮助Action
	 */
    private static final Log log = LogFactory.getLog(FlowFormAction.class); 
    
	private String encoding ="utf-8";
    // 日期格式 
    private SimpleDateFormat scheduleDateXmlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * @Title: previewWebForm
	 * @Description: 预览表单Web界面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward previewWebForm(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		// If writing the success log entry throws, a failure entry is written instead; either way
		// the method continues to the forward below.
		try {
			OperateLogManager.addOperation(request,"预览表单Web界面",true,18);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"预览表单Web界面",false,18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		// The preview view is forwarded to unconditionally, even when logging failed, so the
		// "error" default is never returned.
		returnUrl = "webFormPreview";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * @Title: checkFormDel
	 * @Description: 校验表单是否已经被删除
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward checkFormDel(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Replies success only when the form exists and is not flagged deleted; a flagged form
		// gets the failure reply.
		String fid = request.getParameter("fid");
		    try {
		    	FlowFormProxy formProxy = new FlowFormProxy();
		    	FormBase formBase = formProxy.getFormBaseById(fid);
		    	// If the lookup yields no record, calling getIsdel on null throws, and the catch
		    	// turns that into the same failure reply.
		    	if(formBase.getIsdel()==true){
		    		ResponseUtil.writeFailed(response);
		    		return null;
		    	}
		    	ResponseUtil.writeSuccess(response);
		    }catch (Exception e) {
		    	ResponseUtil.writeFailed(response);
		    	e.printStackTrace(LogUtil.getErrorStream(log));
		    }
		return null;
	}
	/**
	 * @Title: deleteFormBase
	 * @Description: 删除自建表单
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward deleteFormBase(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		// The client receives only success or failure text; the forward value is never used
		// because null is returned.
		String fid = request.getParameter("fid");
		try{
			FlowFormProxy formProxy = new FlowFormProxy();
			FormBase formBase = formProxy.getFormBaseById(fid);
			
			// A form already flagged deleted is rejected with a failure reply and a failure log
			// entry, and nothing is changed.
			if(formBase != null && formBase.getIsdel()==true){
				ResponseUtil.writeFailed(response);
				
				OperateLogManager.addOperation(request,"删除表单记录",false,18);
				return null;
			}
			// A missing record skips the delete, but the method still falls through to the success
			// reply, so an unknown fid reports success.
			if (formBase != null) {
				formProxy.deleteFormBase(fid);
            }
			/*获取表单分类列表*/
			List<FormCatalog> formCatalogList = formProxy.getFormCatalogList();
			// The catalog list is placed on the request even though the reply is written directly
			// to the response.
			request.setAttribute("formCatalogList", formCatalogList);
			

			
			OperateLogManager.addOperation(request,"删除表单记录",true,18);
            ResponseUtil.writeSuccess(response);
		}catch (Exception exp) {
            ResponseUtil.writeFailed(response);
            OperateLogManager.addOperation(request,"删除表单记录",false,18);
            exp.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	
	/**
	 * @Title: deleteFormBaseCheck
	 * @Description: 删除表单前检测该表单是否使用，已使用的不允许删除
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward deleteFormBaseCheck(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// The fid here is treated as a page id and matched against workflow modules, so a form
		// counts as "in use" when any module points at it.
		String fid = request.getParameter("fid");
		try{
			FlowSetProxy proxy = new FlowSetProxy();
			WfModule wfModule = proxy.getWfModulesByPageId(fid);
            if(wfModule != null){  //若已经存在引用，则判断为已使用表单
            	// The reply is the bare string "1" for in use and "0" for free to delete; a lookup
            	// failure writes the standard failure reply instead of either digit.
            	ResponseUtil.write(response, "1");
            }else{  //如果表单没有被任何流程引用，则可以进行删除操作
            	ResponseUtil.write(response, "0");
            }
		}catch (Exception exp) {
            ResponseUtil.writeFailed(response);
            exp.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * @Title: toFormBaseList
	 * @Description: 跳转到自建表单管理界面 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward toFormBaseList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		// The proxy is created outside the try, so a failure in its constructor would not be
		// caught or logged here.
		FlowFormProxy formProxy = new FlowFormProxy();
		try{
		/*获取表单分类列表*/
		List<FormCatalog> formCatalogList = formProxy.getFormCatalogList();
		/*进入自建表单列表界面*/
		request.setAttribute("formCatalogList", formCatalogList);
		OperateLogManager.addOperation(request,"进入表单管理界面",true,18);
		}catch (Exception exp) {
			OperateLogManager.addOperation(request,"进入表单管理界面",false,18);
            exp.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		// The list view is forwarded to even after an exception, in which case formCatalogList may
		// be absent from the request.
		returnUrl = "formlist";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * @Title: toFormBaseViewShow
	 * @Description: 进入表单界面查看界面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward toFormBaseViewShow(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String formId = request.getParameter("formId");
		try{
		    FlowFormProxy formProxy = new FlowFormProxy();
		    // isNotBlank already implies isNotEmpty, so the combined test just means "not blank";
		    // for example "   " skips the lookup and the view gets no formBase attribute.
		    if(StringUtils.isNotEmpty(formId)&&StringUtils.isNotBlank(formId)){
		    	    FormBase formBase = formProxy.getFormBaseById(formId);
		    	    request.setAttribute("formBase", formBase);
		    }
		    
		    OperateLogManager.addOperation(request,"表单界面查看",true,18);
		}catch (Exception exp) {
			OperateLogManager.addOperation(request,"表单界面查看",false,18);
            exp.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		
		// The view-show page is always forwarded to, whether or not a form was found or an error
		// occurred.
		returnUrl = "formviewshow";
		return mapping.findForward(returnUrl);
	}
	
	
	/**
	 * @Title: toFormBaseChoose
	 * @Description: 跳转到自建表单选择界面，当前表单所属分类排在首位
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward toFormBaseChoose(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String chooseFormId = request.getParameter("chooseFormId");
		String currentFormId = request.getParameter("currentFormId");
		try{
			FlowFormProxy formProxy = new FlowFormProxy();
			List<FormCatalog> formCatalogList = formProxy.getFormCatalogList();
			// The lookup runs even when currentFormId is null or blank; only a non-null result
			// triggers the reordering below.
			FormBase fb = formProxy.getFormBaseById(currentFormId);
			if(fb!=null){
				String catalogid = fb.getCatalogid();
				// Moves the current form's category to the front, e.g. catalogs [A, B, C] with the
				// form in C become [C, A, B]; the break right after modifying the list stops the
				// for-each before its iterator is used again, which avoids a
				// ConcurrentModificationException.
				for(FormCatalog f: formCatalogList){
					if(f.getFid().equals(catalogid)){
						formCatalogList.remove(f);
						formCatalogList.add(0,f);
					
						break;
					}
				}
			}
			request.setAttribute("formCatalogList", formCatalogList);
			// chooseFormId is passed through as given, including null, while currentFormId is only
			// set when not blank.
			request.setAttribute("chooseFormId", chooseFormId);
			
			if(StringUtils.isNotEmpty(currentFormId)&&StringUtils.isNotBlank(currentFormId))
			{request.setAttribute("currentFormId", currentFormId);}
			
			OperateLogManager.addOperation(request,"进入表单选择界面",true,18);
		}catch (Exception exp) {
			OperateLogManager.addOperation(request,"进入表单选择界面",false,18);
            exp.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		
		// Forwarding to the chooser happens even after an exception, so the catalog list may be
		// missing from the request.
		returnUrl = "formchoose";
		return mapping.findForward(returnUrl);
	}
	
	
	/**
	 * @Title: getFormBaseReportHTML
	 * @Description: 获取表单报表HTML代码
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward getFormBaseReportHTML(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");
	    try {
	    	FlowFormProxy formProxy = new FlowFormProxy();
	    	// A blank fid, or a fid with no record, writes no body at all but still logs success,
	    	// so the client sees an empty reply.
	    	if(StringUtils.isNotEmpty(fid)&&StringUtils.isNotBlank(fid)){
			    	FormBase formBase = formProxy.getFormBaseById(fid);
			    	if(formBase!=null){
			    		// A null report HTML is sent as an empty string, so the client cannot tell
			    		// "no record" from "record without report HTML".
			    		String reportHTML = formBase.getReporthtml()==null?"":formBase.getReporthtml();
			    		ResponseUtil.write(response, reportHTML);
			    	}
		    }
	    	OperateLogManager.addOperation(request,"查询表单报表HTML",true,18);
	    }catch (Exception e) {
	    	ResponseUtil.writeFailed(response);
	    	OperateLogManager.addOperation(request,"查询表单报表HTML",false,18);
	    	e.printStackTrace(LogUtil.getErrorStream(log));
	    }
	    return null;
	}
	
	/**
	 * @Title: getFormBasePhoneHTML
	 * @Description: 获取表单手机界面HTML代码
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward getFormBasePhoneHTML(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");
	    try {
	    	FlowFormProxy formProxy = new FlowFormProxy();
	    	// Same flow as the report variant: blank fid or missing record writes nothing, and a
	    	// null phone HTML is written as "".
	    	if(StringUtils.isNotEmpty(fid)&&StringUtils.isNotBlank(fid)){
			    	FormBase formBase = formProxy.getFormBaseById(fid);
			    	if(formBase!=null){
			    		// Null phone HTML becomes an empty string before writing.
			    		String phoneHTML = formBase.getPhonehtml()==null?"":formBase.getPhonehtml();
			    		ResponseUtil.write(response, phoneHTML);
			    	}
		    }
	    	OperateLogManager.addOperation(request,"查询表单手机界面HTML",true,18);
	    }catch (Exception e) {
	    	ResponseUtil.writeFailed(response);
	    	OperateLogManager.addOperation(request,"查询表单手机界面HTML",false,18);
	    	e.printStackTrace(LogUtil.getErrorStream(log));
	    }
	    return null;
	}
	
	
	/**
	 * 
	 * @Title: toEditForm
	 * @Description: 跳转到表单编辑界面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward toEditForm(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String action = request.getParameter("action");
		String returnUrl = "error";
		FlowFormProxy formProxy = new FlowFormProxy();
		try {
			// The action parameter picks what the editor is loaded with: insert adds nothing,
			// modify loads the form and its id, copy loads the form but blanks the id. The three
			// checks are independent, so at most one matches for a given action string.
			if (StringUtils.isNotEmpty(action)) {
				if ("insert".equals(action)) {
				}
				if ("modify".equals(action) && StringUtils.isNotEmpty(fid)) {
					/* 跳转修改表单界面时需要获取当前表单的BASE对象 */
					FormBase modifyFormBase = formProxy.getFormBaseById(fid);
					request.setAttribute("formBase", modifyFormBase);
					// If no record exists for fid, getFid on null throws, the outer catch logs a
					// failure, and the editor still opens.
					request.setAttribute("formId", modifyFormBase.getFid());
				}
				if ("copy".equals(action) && StringUtils.isNotEmpty(fid)) {
					/* 复制表单时获取源表单的BASE对象，表单ID置空 */
					FormBase targetFormBase = formProxy.getFormBaseById(fid);
					request.setAttribute("formBase", targetFormBase);
					// An empty formId makes the later save fall into its insert branch, so a copy
					// is stored as a new record with a new UUID.
					request.setAttribute("formId", "");

				}
			}
			/* 查询表单使用帮助情况 */
			try {
				// This placeholder is always replaced by the proxy result, which may itself be
				// null.
				FormHelp formHelp = new FormHelp();
				String userId = formProxy.getCurrentUserId(request);
				formHelp = formProxy.getUserFormHelp(userId);
				request.setAttribute("formHelp", formHelp);
			}catch (Exception ex) {
				ex.printStackTrace(LogUtil.getErrorStream(log));
			}
			
			/* 获取表单所有的分类 */
			List<FormCatalog> formCatalogList = formProxy.getFormCatalogList();
			request.setAttribute("formCatalogList", formCatalogList);
					
			OperateLogManager.addOperation(request,"进入表单编辑界面【"+action+"】",true,18);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"进入表单编辑界面【"+action+"】",false,18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// Set after the try so the editor page knows its mode even when loading failed.
		request.setAttribute("action", action);
		returnUrl = "formedit";
		
		return mapping.findForward(returnUrl);

	}
	
	/**
	 * 
	 * @Title: saveForm
	 * @Description: 保存自建表单，包括新增的表单和修改的表单
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward saveForm(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		// All parameters are read up front; any of them may be null and are stored as received
		// apart from the memo processing below.
		FlowFormProxy formProxy = new FlowFormProxy();
		String action = request.getParameter("action");
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		String catalogid = request.getParameter("catalogid");
		String memo = request.getParameter("memo");
		String html = request.getParameter("html");
		String phonehtml = request.getParameter("phonehtml");
		String reporthtml = request.getParameter("reporthtml");
		try {
			/* 修改动作 */
			if (StringUtils.isNotEmpty(fid) && StringUtils.isNotBlank(fid)&&StringUtils.equals("modify",action)) {
				FormBase modifyFormBase = formProxy.getFormBaseById(fid);
				// A modify for a fid with no record writes no body and still logs success.
				if (modifyFormBase != null) {
					// Saving over a form flagged deleted is refused with a failure reply and no
					// log entry.
					if(modifyFormBase.getIsdel()==true){
						ResponseUtil.writeFailed(response);
						return null;
					}
					modifyFormBase.setFname(fname);
					modifyFormBase.setCatalogid(catalogid);
					/*若表单备注栏不为空，需要特殊字符处理，如单引号*/
					if(StringUtils.isNotEmpty(memo)&&StringUtils.isNotBlank(memo)){
						memo = formProxy.processSpecialWordsInContent(memo);
					}
					modifyFormBase.setMemo(memo);

					modifyFormBase.setHtml(html);
					modifyFormBase.setPhonehtml(phonehtml);
					modifyFormBase.setReporthtml(reporthtml);

					formProxy.updateFormBase(modifyFormBase);
					// On update the reply body is the existing fid, which the client can use to
					// confirm the record it edited.
					ResponseUtil.write(response, fid);
				}
			}
			
			else{
				/* 插入动作 */
				FormBase formBase = new FormBase();
				// Stays empty when the user id or name lookup throws, because that exception is
				// swallowed; the form is still saved with an empty builder.
				String builder ="";

	            try {
	            	String userId = formProxy.getCurrentUserId(request);
	                builder = formProxy.getCurrentUserName(userId);
				} catch (Exception e) {
				}
				

                // A new random UUID is used for both insert and copy, so a copy never overwrites
                // its source.
                String newFid = UUID.randomUUID().toString();
                formBase.setFid(newFid);
                formBase.setIsdel(false);
                formBase.setFname(fname);
				formBase.setCatalogid(catalogid);
				// The build date is set from the server clock at save time, not taken from the
				// request.
				formBase.setBuiddate(new Date());
				formBase.setBuilder(builder);
				/*若表单备注栏不为空，需要特殊字符处理，如单引号*/
				if(StringUtils.isNotEmpty(memo)&&StringUtils.isNotBlank(memo)){
					memo = formProxy.processSpecialWordsInContent(memo);
				}
				formBase.setMemo(memo);
				formBase.setHtml(html);
				formBase.setPhonehtml(phonehtml);
				formBase.setReporthtml(reporthtml);
				formProxy.addFormBase(formBase);

				// The new id is written only for "insert" or "copy"; any other action value
				// creates the record but sends an empty reply.
				if (StringUtils.equals("insert",action)) {
					ResponseUtil.write(response, newFid);
				}
				if (StringUtils.equals("copy",action)) {
					ResponseUtil.write(response, newFid);
				}
			}

			OperateLogManager.addOperation(request,"保存表单",true,18);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"保存表单",false,18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	
	/**
	 * @Title: CommonToBeanBySearch
	 * @Description: 将自建表单列表转为Bean的通用转化方法
	 * @param formList
	 * @return List<Bean>
	 * @throws Exception  
	 */
	private List<Bean> CommonToBeanBySearch(List<FormBase> formList)
	throws Exception {
		// Converts each FormBase into a generic Bean carrying the six listed string properties,
		// keeping list order, for the JSON table output.
		FlowFormProxy proxy = new FlowFormProxy();
		List<Bean> resultList = new ArrayList<Bean>();
		String[] propertyNames = { "fid", "fname", "memo", "builder","catalogid","catalogname" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		Iterator<FormBase> iterator = formList.iterator();
		while (iterator.hasNext()) {
			FormBase form = iterator.next();
			Bean bean = null;
			try {
				// A failure creating a bean is rethrown, which aborts the whole conversion;
				// getFormBaseList then writes a failure reply.
				bean = beanWrapper.getBean("form");
			} catch (Exception e) {
				throw e;
			}
			bean.setString("fid", form.getFid());
			bean.setString("fname", form.getFname());
			bean.setString("memo", form.getMemo());
			bean.setString("builder", form.getBuilder());
			
			FormCatalog catalog = new FormCatalog();
			try{
			   // One category lookup is made per form row, so a page of 10 forms makes 10 lookups;
			   // a missing category or failed lookup leaves catalogid and catalogname unset on
			   // that row instead of failing the list.
			   catalog = proxy.getFormCatalogById(form.getCatalogid());
			if(catalog!=null){
				bean.setString("catalogid", catalog.getFid());
			    bean.setString("catalogname", catalog.getFname());
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			

			// Every form yields exactly one bean, even when its category fields could not be
			// filled.
			resultList.add(bean);
		}
		return resultList;
	}
	
	/**
	 * @Title: getFormBaseList
	 * @Description: 获取自建表单列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward getFormBaseList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		
		// page is a 1-based page number string from the client; null or empty means the first
		// page.
		String page = request.getParameter("page"); 			//前台传入当前页
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		//from查询参数
		FlowFormProxy formProxy = new FlowFormProxy();
		String fname = request.getParameter("form_fname");
        String catalogid = request.getParameter("form_catalogid");
      
        //List from
		List<FormBase> formList = new ArrayList<FormBase>();
		int formCount = 0;

		
		//排序设置，默认按表单名称降序
		Sort sort = new Sort(request);
		// A blank sortName falls back to fname descending; a supplied sortName is used with
		// sortType exactly as given, which may be null.
		if (StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		//获得行号范围,默认显示10条数据，从第一条至第十条
		int startRow = 0;
		int maxRow   = 10;
		if(StringUtils.isNotEmpty(page)){
			//startRow=（page-1）*maxRow
            startRow = (Integer.parseInt(page)-1)*maxRow;
		}		
		try{
			// The page query and the count query use the same catalogid and fname filters; the
			// count ignores paging so the pagination info reflects the total number of matches.
			formList = formProxy.getFormBaseList(catalogid, fname, null, null, null, startRow, maxRow, sort);
			formCount = formProxy.getFormListSearchResultNumber(catalogid, fname, null, null, null);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		//List From
		List<Bean> resultList;
		try{
			// Conversion adds a category lookup per row; any rethrown failure ends the request
			// with a failure reply.
			resultList = CommonToBeanBySearch(formList);
		}catch(Exception e1){
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		//取得分页信息
	    PaginationInfo pageInfo = new PaginationInfo(request, formCount, maxRow, page);
	    
	    //取得表单信息
	    FormValue formValue = new FormValue();
	    // The form section echoes the effective sort and paging state so the client can render
	    // sort headers and next/previous controls.
	    formValue.addValue("sortName", sort.getSortName());
	    formValue.addValue("sortType", sort.getSortType());
	    formValue.addValue("page", pageInfo.getPageIndex());
	    formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
	    formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
	    formValue.addValue("resultCount", pageInfo.getResultCount());
	       
	    TableValue formListValue = new TableValue();
	    // The dataset name "formList" is the key the client reads the rows under, so renaming it
	    // changes the client contract.
	    formListValue.setDatasetName("formList");
	    formListValue.setTableDatas(resultList);
	    formListValue.setPageInfos(pageInfo);
	    formListValue.setSort(sort);
		
	    //生成JSON格式数据
	    JsonResult jsResult = new JsonResult();
	    jsResult.setFormValue(formValue);
	    jsResult.addTableValue(formListValue);	    
	    
	    
		try{
			// Serialization happens last; a failure here writes the failure reply after all the
			// data was gathered.
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}		
	    
	    
		return null;
	}
	
	
	/**
	 * @Title: CommonToBeanBySearchOnFlowSet
	 * @Description: 流程设置过程中将自建表单列表转为Bean的通用转化方法
	 * @param formList
	 * @return List<Bean>
	 * @throws Exception  
	 */
	private List<Bean> CommonToBeanBySearchOnFlowSet(List<FormBase> formList)
	throws Exception {
		// Lighter conversion for the workflow-setup chooser: only fid, fname and builder, with no
		// per-row category lookup.
		FlowFormProxy proxy = new FlowFormProxy();
		List<Bean> resultList = new ArrayList<Bean>();
		String[] propertyNames = { "fid", "fname", "builder"};
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		Iterator<FormBase> iterator = formList.iterator();
		while (iterator.hasNext()) {
			FormBase form = iterator.next();
			Bean bean = null;
			try {
				// A failure creating a bean is rethrown so chooseFormBaseList answers with a
				// failure reply.
				bean = beanWrapper.getBean("form");
			} catch (Exception e) {
				throw e;
			}
			bean.setString("fid", form.getFid());
			bean.setString("fname", form.getFname());
			bean.setString("builder", form.getBuilder());
			

			resultList.add(bean);
		}
		return resultList;
	}
	
	/**
	 * @Title: chooseFormBaseList
	 * @Description: 流程设置过程中获取自建表单列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward chooseFormBaseList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		
		// Mirrors getFormBaseList step for step, including the paging arithmetic and the
		// fname-descending default, but rows are built with the three-field conversion.
		String page = request.getParameter("page"); 			//前台传入当前页
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		//from查询参数
		FlowFormProxy formProxy = new FlowFormProxy();
		String fname = request.getParameter("form_fname");
        String catalogid = request.getParameter("form_catalogid");
      
        //List from
		List<FormBase> formList = new ArrayList<FormBase>();
		int formCount = 0;

		
		//排序设置，默认按表单名称降序
		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		//获得行号范围,默认显示10条数据，从第一条至第十条
		int startRow = 0;
		int maxRow   = 10;
		if(StringUtils.isNotEmpty(page)){
			//startRow=（page-1）*maxRow
            startRow = (Integer.parseInt(page)-1)*maxRow;
		}		
		try{
			formList = formProxy.getFormBaseList(catalogid, fname, null, null, null, startRow, maxRow, sort);
			formCount = formProxy.getFormListSearchResultNumber(catalogid, fname, null, null, null);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		//List From
		List<Bean> resultList;
		try{
			// Uses the three-field conversion, so rows carry no category columns.
			resultList = CommonToBeanBySearchOnFlowSet(formList);
		}catch(Exception e1){
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		//取得分页信息
	    PaginationInfo pageInfo = new PaginationInfo(request, formCount, maxRow, page);
	    
	    //取得表单信息
	    FormValue formValue = new FormValue();
	    formValue.addValue("sortName", sort.getSortName());
	    formValue.addValue("sortType", sort.getSortType());
	    formValue.addValue("page", pageInfo.getPageIndex());
	    formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
	    formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
	    formValue.addValue("resultCount", pageInfo.getResultCount());
	       
	    TableValue formListValue = new TableValue();
	    // The rows are published under the same "formList" dataset name as the management list, so
	    // both screens can share client parsing.
	    formListValue.setDatasetName("formList");
	    formListValue.setTableDatas(resultList);
	    formListValue.setPageInfos(pageInfo);
	    formListValue.setSort(sort);
		
	    //生成JSON格式数据
	    JsonResult jsResult = new JsonResult();
	    jsResult.setFormValue(formValue);
	    jsResult.addTableValue(formListValue);	    
	    
	    
		try{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}		
	    
	    
		return null;
	}
	
	
	
	
	/**
	 * 
	 * @Title: formCatalogAction
	 * @Description: 表单类型的增删改Action
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward formCatalogAction(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String action = request.getParameter("action");
		String fname = request.getParameter("fname");
		String fid = request.getParameter("fid");
		
		try{
			// The reply is newFid: the new id after an insert, the fid after a successful delete
			// or modify, and an empty string whenever nothing was done, including unknown actions
			// or an insert without a name.
			String newFid="";
			FlowFormProxy formProxy = new FlowFormProxy();
			if (StringUtils.isNotEmpty(action)) {
				/* 插入自建表单分类 */
				if ("insert".equals(action) && StringUtils.isNotEmpty(fname)) {
					FormCatalog newFormCatalog = new FormCatalog();
					
					newFormCatalog.setFname(fname);
					// A new catalog gets a random UUID and starts not deleted.
					newFid = UUID.randomUUID().toString();
					newFormCatalog.setFid(newFid);
					newFormCatalog.setIsdel(false);
					formProxy.addFormCatalog(newFormCatalog);
					
				}

				/* 删除自建表单分类 */
				if ("delete".equals(action) && StringUtils.isNotEmpty(fid)) {
					boolean isDelSuccess = false;
					// Delete failures are handled in this inner block: an exception, including one
					// from a null lookup result, leaves newFid empty, and the method still logs
					// success and writes the empty string.
					try {
						//删除之前先检查该分类是否已被删除
						
						  FormCatalog modifyFormCatalog = formProxy.getFormCatalogById(fid);
						  // A catalog already flagged deleted gets the failure reply immediately
						  // and no log entry.
						  if(modifyFormCatalog.getIsdel()==true){
							  ResponseUtil.writeFailed(response);
							  return null;
						  }
						  
						  isDelSuccess = formProxy.deleteFormCatalog(fid);
						if(isDelSuccess){
							// The fid is echoed only when deleteFormCatalog reports true; a false
							// result leaves the reply empty.
							newFid = fid;
						}
					} catch (Exception e) {
						
						e.printStackTrace();
						isDelSuccess = false;
						newFid = "";
					}					
				}
				/* 修改自建表单分类 */
				if ("modify".equals(action) && StringUtils.isNotEmpty(fid)) {
					FormCatalog modifyFormCatalog = formProxy.getFormCatalogById(fid);
					// A modify for an unknown fid throws here on the null record and ends in the
					// outer failure reply; an already deleted catalog is refused.
					if(modifyFormCatalog.getIsdel()==true){
						ResponseUtil.writeFailed(response);
						return null;
					}
					// An empty new name skips the update and leaves the reply empty.
					if(StringUtils.isNotEmpty(fname)){
						modifyFormCatalog.setFname(fname);
						formProxy.updateFormCatalog(modifyFormCatalog);
						newFid = fid;
					}
				}
			}
				// Reached for every path that did not return early, so a success entry is logged
				// even when newFid is empty.
				OperateLogManager.addOperation(request,"表单类型【"+action+"】",true,18);
				ResponseUtil.write(response, newFid);
		} catch(Exception e){
				ResponseUtil.writeFailed(response);
			    OperateLogManager.addOperation(request,"表单类型【"+action+"】",false,18);
				e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	
	/**
	 * @Title: saveUserFormHelp
	 * @Description: 保存表单使用帮助记录
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward saveUserFormHelp(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		 String isShowAgainNextTime = request.getParameter("showAgain");
		 // Defaults to false, so the popup is recorded as "do not show again" unless the client
		 // sends a true value.
		 Boolean showAgain = false;
		 
		 try{
		      FlowFormProxy formProxy = new FlowFormProxy();
		      String userId = formProxy.getCurrentUserId(request);
		      FormHelp formHelp = null;
		      // Without a user id, formHelp stays null and showAgain stays false, so the insert
		      // branch below stores a record with that empty or null user id.
		      if(StringUtils.isNotEmpty(userId) && StringUtils.isNotBlank(userId)){
		          /*获取用户ID后，根据用户ID去数据库中查找是否存在该用户的帮助设置信息,查询后再修改*/
		    	  formHelp = formProxy.getUserFormHelp(userId);
		    	  // new Boolean(String) yields true only for "true" in any letter case; for
		    	  // example "1", "yes" or null all give false.
		    	  try{showAgain = new Boolean(isShowAgainNextTime);}catch(Exception e){}
		      }
		      
		    // Exactly one help record is kept per user: it is created when none is found,
		    // otherwise only its flag is overwritten.
		    if (formHelp == null) {
		    	/*如果原表中没有该用户设置的帮助记录，即插入*/
		    	formHelp = new FormHelp();
		    	formHelp.setFid(UUID.randomUUID().toString());
		    	formHelp.setUserid(userId);
		    	formHelp.setIsShowAgainNextTime(showAgain);
		    	formProxy.addFormHelp(formHelp);
		      }else{
		    	/*如果已经存在该用户设置的使用帮助记录，只更新IsShowAgainNextTime字段*/
		    	formHelp.setIsShowAgainNextTime(showAgain);
		    	formProxy.saveFormHelp(formHelp);
		      }
		    
		      OperateLogManager.addOperation(request,"修改表单使用帮助记录",true,18);
		      ResponseUtil.writeSuccess(response);
		  }catch (Exception ex) {
			  ResponseUtil.writeFailed(response);
			  OperateLogManager.addOperation(request,"修改表单使用帮助记录",false,18);
			  ex.printStackTrace(LogUtil.getErrorStream(log));
		  }
		return null;
	}
	
	
	/**
	 * @Title: getInitiatorInfo
	 * @Description: 返回当前用户的姓名、角色和部门信息
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward getInitiatorInfo(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Builds a brace-delimited text with the unquoted keys user, roler and depts. A blank user
		// id gives just "{}".
		StringBuffer info = new StringBuffer("{");
		
		try{
		    FlowFormProxy formProxy = new FlowFormProxy();
		    String userId = formProxy.getCurrentUserId(request);
		    if(StringUtils.isNotEmpty(userId)&&StringUtils.isNotBlank(userId)){
		    	String userName = formProxy.getCurrentUserName(userId);
		        // Each value goes through processSpecialWordsInContent before being placed inside
		        // double quotes.
		        info.append("user:\"").append(formProxy.processSpecialWordsInContent(userName)).append("\"");
		        info.append(",");
				// The user comes from the in-memory HR cache; if it is absent, the call on null
				// throws and the client gets the failure reply.
				HrUser hrUser = HrCache.getInstance().getUser(userId);
				// A user without a role gets an empty roler value rather than an omitted key, so
				// the three keys always appear together.
				if(hrUser.getRoler()!=null){
					info.append("roler:\"").append(formProxy.processSpecialWordsInContent(hrUser.getRoler().getFname())).append("\"");
				}else{
					info.append("roler:\"").append("").append("\"");
				}
				info.append(",");
		        // Departments are fetched through a static proxy method as one string and appended
		        // as a single value.
		        String depts = FlowFormProxy.getCurrentUserDepts(userId);
		        info.append("depts:\"").append(formProxy.processSpecialWordsInContent(depts)).append("\"");
		    }
		    
			OperateLogManager.addOperation(request,"获取发起人相关信息异常",true,18);
		    info.append("}");
			ResponseUtil.write(response, info.toString());
		}catch(Exception ex){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"获取发起人相关信息异常",false,18);
			ex.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	public ActionForward goPreviewFrom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		
		// This handler reads "fId" with a capital I, unlike the "fid" used elsewhere, so callers
		// must send that exact name.
		String fId = request.getParameter("fId");
		FlowFormProxy ffProxy = new FlowFormProxy();
		FormBase fbase = null;
		// A failed lookup is only printed to standard error; the preview still opens with a null
		// formBase attribute.
		try {
			fbase = ffProxy.getFormBaseById(fId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		request.setAttribute("formBase", fbase);
		
		// No operation log entry is written for this preview, unlike previewWebForm.
		return mapping.findForward("previewfrom");
	}
}

/*
 * Serves the logged-in user's personal-settings requests as a Struts DispatchAction, so each
 * public method is one request action. The settings covered are CRM login details, password checks
 * and changes, profile and contact data, delegation ("authorize") records, SMS subscription,
 * personal contact groups and their members, the settings page, T6 parameters, the profile image
 * path, two file downloads and the company logo. A typical action reads request parameters and the
 * session user id, builds or loads an entity, persists it through a new UserSetProxy, and writes a
 * plain success/failed marker, an id or a JSON table/form straight to the response. Most actions
 * then return null or findForward(null). toUserSet and saveT6Set forward to named views. Apart
 * from the static logger, the only state touched outside a request is ServerConfig, read for paths
 * and modes and written by updateLogo.
 */
package com.e3.model.userset;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserCRM;
import com.e3.orm.e3.HrUserExt;
import com.e3.orm.e3.PersonGroup;
import com.e3.orm.e3.PersonUser;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.UserModuleSmsSet;
import com.e3.orm.e3.WfAuthorize;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.regist.Register;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
 * Unchecked warnings are suppressed for the whole class because the JSON row lists below are raw
 * ArrayLists filled with bean entities.
 */
@SuppressWarnings("unchecked")
public class UserSetAction extends DispatchAction {
	/**
	 * Shared by every action; stack traces go to its error stream through LogUtil.getErrorStream.
	 */
	private static final Log log = LogFactory.getLog(UserSetAction.class);

	/**
	 * 删除hr_user_crm数据
	 */
	public ActionForward delHrUserCRM(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// crmFid goes to the proxy unchecked, so a missing parameter reaches delHrUserCRM as null.
		// Only the failure branch writes an operation-log entry.
		String crmFid = request.getParameter("crmFid"); 
		UserSetProxy userSetProxy = new UserSetProxy();
		try
		{
			userSetProxy.delHrUserCRM(crmFid);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request,"删除CRM信息:"+null, false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	/**
	 * 获取CRM信息
	 */
	public ActionForward initHrUserCRM(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// The record is looked up by the session user, not by a request parameter, so a user can
		// only read their own CRM entry.
		String userId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		
		UserSetProxy userSetProxy = new UserSetProxy();
		try
		{
			HrUserCRM hrUserCRM = userSetProxy.getHrUserCRMByUserId(userId);
			// When the user has no CRM record, nothing is written to the response and the client
			// receives an empty body.
			if(hrUserCRM!=null)
			{
				FormValue formValue =new FormValue();
				formValue.addValue("crmFid", hrUserCRM.getFid());
				formValue.addValue("crmURL", hrUserCRM.getCrmURL());
				formValue.addValue("crmUserId", hrUserCRM.getCrmUserId());
				// The stored password was Base64-encoded by saveHrUserCRM. It is decoded here so
				// the form gets back the value that was entered.
				formValue.addValue("crmPwd", EncodeUtil.decodeBase64(hrUserCRM.getCrmPwd()));
				
				JsonResult jsResult=new JsonResult();
				jsResult.setFormValue(formValue);
				ResponseUtil.write(response, jsResult.toJsonString());
			}
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "获取CRM信息:"+null, false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//保存CRM信息
	public ActionForward saveHrUserCRM(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		
		// The owner comes from the session rather than the request, so every saved record is bound
		// to the caller.
		String userId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		String fid = request.getParameter("crmFid");
		String crmURL = request.getParameter("crmURL");
		String crmUserId = request.getParameter("crmUserId");
		String crmPwd = request.getParameter("crmPwd");
		
		HrUserCRM crm=new HrUserCRM();
		// A blank crmFid means a new record and gets a fresh UUID. Otherwise the id from
		// initHrUserCRM is reused, so the same action serves both insert and update.
		if(StringUtils.isBlank(fid)){
			crm.setFid(UUID.randomUUID().toString());
		}
		else {
			crm.setFid(fid);
		}
		//密码以Base64编码保存
		crm.setCrmURL(crmURL);
		crm.setCrmPwd(EncodeUtil.encodeBase64(crmPwd));
		crm.setUserId(userId);
		crm.setCrmUserId(crmUserId);
		
		UserSetProxy userSetProxy = new UserSetProxy();
		try
		{
			userSetProxy.saveCRMBase(crm);
			OperateLogManager.addOperation(request,"保存CRM信息:"+null, true, 21);
			
			// The body is the record id, new or reused, so the client can send it back as crmFid
			// on later saves or deletes.
			ResponseUtil.write(response, crm.getFid());
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request,"保存CRM信息:"+null, false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//校验原密码
	public ActionForward checkOldPassword(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String oldPassword = request.getParameter("oldPassword");
		AccountBase accountBase = null;
		UserSetProxy userSetProxy = new UserSetProxy();
		// The account name comes from the session, so only the caller's own password can be
		// checked.
		String account = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getAccount();
		try {
			boolean isRegister=true;
			// The lookup method depends on the registration state. In "e3" mode (compared
			// case-insensitively, so "E3" also matches) with register.checked() false,
			// getAccountBaseE3 is used. In every other case, including any non-e3 mode,
			// getAccountBase is used.
			if(ServerConfig.REG_MODE.toLowerCase().equals("e3"))
			{
				Register register = E3Server.getInstance().getRegister();
				if(!register.checked()){
					isRegister=false;
				}
			}
			if(isRegister)
				accountBase = userSetProxy.getAccountBase(account, oldPassword);
			else
				accountBase = userSetProxy.getAccountBaseE3(account, oldPassword);
		}
		catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// A null result covers both a wrong password and a lookup exception, since the catch above
		// only logs. Either way the client gets the failed marker.
		if(accountBase==null)
		{
			ResponseUtil.writeFailed(response);
		}
		else{
			ResponseUtil.writeSuccess(response);
		}
		return null;
	}
	//修改密码
	public ActionForward changePassword(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String oldPassword = request.getParameter("oldPassword");
		String newPassword = request.getParameter("newPassword");
		AccountBase accountBase = null;

		UserSetProxy userSetProxy = new UserSetProxy();
		String account = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getAccount();
		
		try {
			// This lookup always goes through getAccountBaseE3, whatever the registration mode
			// that checkOldPassword consults.
			accountBase = userSetProxy.getAccountBaseE3(account, oldPassword);
		}
		catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// A wrong old password returns failed at once, without an operation-log entry and without
		// touching the account.
		if (accountBase == null) {
			ResponseUtil.writeFailed(response);
			return null;
		}
		// The new password is stored Base64-encoded, the same encoding used for the CRM password.
		accountBase.setPasswd(EncodeUtil.encodeBase64(newPassword));
		
		try
		{
			userSetProxy.updateAccountBase(accountBase);
			OperateLogManager.addOperation(request,"修改密码:"+accountBase.getAccount(), true, 21);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request,"修改密码:"+accountBase.getAccount(), false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//修改个人信息
	@SuppressWarnings("unused")
	public ActionForward changeUserInfo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// officePhone and mobilePhone must both be present and non-empty, because the substring
		// calls below run outside any try block and would throw before a response is written.
		String signingMessages = request.getParameter("signingMessages");
		String qq = request.getParameter("qq");
		String msn = request.getParameter("msn");
		String officePhone = request.getParameter("officePhone");
		String mobilePhone = request.getParameter("mobilePhone");
		String email = request.getParameter("email");
		String birthday = request.getParameter("birthday");
		String fname = request.getParameter("fname");
		//去掉末尾的一个字符
		officePhone = officePhone.substring(0, officePhone.length() - 1) ;
		// For example, an input "123,456," is stored as "123,456". toUserSet later splits the
		// stored value on commas into a list.
		mobilePhone = mobilePhone.substring(0, mobilePhone.length() - 1) ;
		
		String userId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		HrUser hrUser = HrCache.getInstance().getUser(userId);
		HrUserExt hrUserExt = null;
		
		UserSetProxy userSetProxy = new UserSetProxy();
		try{
			hrUserExt = userSetProxy.getHrUserExtById(userId);
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// A user without an extension row gets a new, empty one. The fid check below also covers a
		// loaded row whose id is unset, so saveHrUserExt always receives an id.
		if(hrUserExt==null){
			hrUserExt = new HrUserExt();
		}
		if(hrUserExt.getFid()==null){
			hrUserExt.setFid(UUID.randomUUID().toString());
		}
		String filePath = "";
		// The profile image is taken from the user's last accessory. For example, a stored path
		// ".../x/uploads/a.png" is cut to "uploads/a.png". An empty list (get(-1)) or a path
		// without "uploads" (substring(-1)) throws, which sets filePath to null and leaves the
		// existing image URL untouched.
		try {
			UploadProxy uploadProxy = new UploadProxy();
			List<AccessoryBase> fileList = uploadProxy.getAccessorys(userId);
			filePath = fileList.get(fileList.size() - 1).getFilePath();
			int index = filePath.indexOf("uploads");
			filePath = filePath.substring(index);			
		} catch (Exception e) {
			filePath = null;
		}
		if(StringUtils.isNotEmpty(filePath)){
			filePath = "/servlet/ShowPic?filePath="+filePath;
			hrUserExt.setImageUrl(filePath);
		}
		hrUserExt.setMsn(msn);
		hrUserExt.setQQ(qq);
		hrUserExt.setSigningMessages(signingMessages);
		hrUserExt.setUserId(userId);
		
		// Only these five HrUser fields change. fname, email and birthday are taken from the
		// request as given, so a missing parameter stores null.
		hrUser.setFname(fname);
		hrUser.setEmail(email);
		hrUser.setOfficePhone(officePhone);
		hrUser.setMobilePhone(mobilePhone);
		hrUser.setBirthday(birthday);

		HrProxy hrProxy = new HrProxy();
				
		try
		{
			// The extension row is saved before the user row. An exception from either call leads
			// to the failure log and response.
			userSetProxy.saveHrUserExt(hrUserExt);
			userSetProxy.updateHrUser(hrUser);
			OperateLogManager.addOperation(request,"修改用户个人信息", true, 21);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request,"修改用户个人信息", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	} 
	//获取授权委托
	public ActionForward getAuthorizeList(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		// The list is paged five rows per page. For example, page "3" gives startRow (3-1)*5 = 10,
		// and a missing or empty page gives 0. A non-numeric page throws from parseInt outside any
		// try block.
		String sortName=request.getParameter("sortName");
		String sortType=request.getParameter("sortType");
		String page=request.getParameter("page");

		// A fresh UUID is returned to the client as authorizeId. saveAuthorize generates no id
		// itself and takes fid from the request.
		String authorizeId = UUID.randomUUID().toString();
		String userId=E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		UserSetProxy proxy=new UserSetProxy();
		// Without client sorting, the newest delegations come first (startDate descending).
		if(sortName==null || "".equals(sortName))
		{
			sortName="startDate";
		}
		if(sortType==null || "".equals(sortType))
		{
			sortType="desc";
		}
        Sort sort = new Sort(request);
        sort.setSortName(sortName);
        sort.setSortType(sortType);
        int startRow = 0;
        if(StringUtils.isNotEmpty(page))
        {
        	startRow =(Integer.parseInt(page)-1)*5;
        }
        PaginationInfo pageInfo = null;
        List<WfAuthorize> authorizeList=null;
		try 
		{
			// The total count feeds PaginationInfo together with the same page size of 5 and the
			// raw page string. That object supplies the page indexes returned in the form value.
			int authorizeCount = proxy.getWfAuthorizeCount(userId);
			pageInfo = new PaginationInfo(request, authorizeCount, 5, page);
			authorizeList = proxy.getWfAuthorizeList(userId, sort, startRow);  
        } 
		catch(Exception e) 
        {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
        }
		List beanList=new ArrayList();
		BeanWrapper authorizeBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {"fid", "authorizedName", "startDate", "endDate", "isEnd"}); 
		Bean authorizeBean=null;
		// Each row resolves the delegate's display name through HrCache and maps isEnd to one of
		// two labels. A single failing row aborts the whole response with the failed marker.
		for(WfAuthorize authorize : authorizeList)
		{
			try
			{
				authorizeBean = authorizeBeanWrapper.getBean("wfAuthorize");
				authorizeBean.setString("fid", authorize.getFid());
				authorizeBean.setString("authorizedName", HrCache.getInstance().getUser(authorize.getAuthorizedUserId()).getFname());
				authorizeBean.setString("startDate", CommonUtils.format(authorize.getStartDate(), "yyyy-MM-dd"));
				authorizeBean.setString("endDate", CommonUtils.format(authorize.getEndDate(),"yyyy-MM-dd"));
				if(authorize.getIsEnd()){
					authorizeBean.setString("isEnd", "已结束");
				}
				else{
					authorizeBean.setString("isEnd", "委托中");
				}
			} 
			catch (Exception e)
			{
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			beanList.add(authorizeBean.getEntity());
		}
		
		TableValue tableValue=new TableValue();
		tableValue.setDatasetName("authorizeList");
		tableValue.setPageInfos(pageInfo);
		tableValue.setSort(sort);
		tableValue.setTableDatas(beanList);
		
		FormValue formValue=new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("authorizeId", authorizeId);
		
		JsonResult jsonResult=new JsonResult();
		jsonResult.addTableValue(tableValue);
		jsonResult.setFormValue(formValue);
		try
		{
			// The wrapper that defined the five row fields is passed again so the JSON keys match
			// those field names.
			ResponseUtil.write(response, jsonResult.toJsonString(authorizeBeanWrapper));
		}
	    catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	//保存委托授权 
	public ActionForward saveAuthorize(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String startTime=request.getParameter("startTime"); 
		String endTime=request.getParameter("endTime");
		String authorizedUserId=request.getParameter("authorizedUserId");
		Boolean isEnd = false;
		
		// authorizedUserId is required, since equals is called on it directly. Delegating to
		// oneself is rejected with the failed marker and nothing is saved.
		if(authorizedUserId.equals(E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId())){
			ResponseUtil.writeFailed(response);
		}
		else{
			String fid=request.getParameter("fid");
			WfAuthorize wfAuthorize = new WfAuthorize();
			
			wfAuthorize.setFid(fid);
			wfAuthorize.setAuthorizedUserId(authorizedUserId);
			// Every save, whether new or an update of an existing fid, marks the delegation as
			// active again.
			wfAuthorize.setIsEnd(isEnd);
			wfAuthorize.setUserId(E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId());
		    SimpleDateFormat sdf=new SimpleDateFormat(Constants.simpleDateFormate[1]);
	        try
			{
	        	// The time suffixes widen the range to whole days, so equal start and end dates
	        	// cover that entire day. Constants.simpleDateFormate[1] must therefore accept a
	        	// date followed by a time. A missing date or a parse error returns failed without
	        	// an operation-log entry.
	        	startTime = startTime + " 00:00:00";
	        	endTime = endTime + " 23:59:59";
				Date startDate = sdf.parse(startTime);
				Date endDate = sdf.parse(endTime);
				wfAuthorize.setEndDate(endDate);
		        wfAuthorize.setStartDate(startDate);    
			}
			catch (Exception e)
			{
				e.printStackTrace();
				ResponseUtil.writeFailed(response);
				return null;
			}
			
			try
			{
				UserSetProxy userSetProxy=new UserSetProxy();
				userSetProxy.saveOrUpdateWfAuthorize(wfAuthorize);
				request.setAttribute("fid",fid);
				OperateLogManager.addOperation(request,"授权委托", true, 21);
				ResponseUtil.writeSuccess(response);
			}
			catch (Exception e)
			{
				OperateLogManager.addOperation(request,"授权委托", false, 21);
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}
	//终止授权委托
	public ActionForward stopAuthorize(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		try
		{
			UserSetProxy userSetProxy = new UserSetProxy();
			// An unknown fid makes the setter call on a null result throw, which is caught as an
			// ordinary failure. A found record is closed with the current time as its end date.
			WfAuthorize wfAuthorize = userSetProxy.getWfAuthorizeById(fid);
			Date endDate = new Date();
			wfAuthorize.setEndDate(endDate);
			wfAuthorize.setIsEnd(true);
			userSetProxy.saveOrUpdateWfAuthorize(wfAuthorize);
			OperateLogManager.addOperation(request,"终止授权委托", true, 21);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request,"终止授权委托", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//获取短信设置
	public ActionForward getSmsSet(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String userId=E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		try{
			UserSetProxy userSetProxy=new UserSetProxy();
			// Without a stored record the client receives the literal "all". Otherwise it receives
			// the stored moduleType, which saveOrUpdateSmsRegist takes from the "subscript"
			// parameter.
			UserModuleSmsSet ums=userSetProxy.getSmsSetById(userId);
			if(ums==null){
				ResponseUtil.write(response, "all");
			}
			else{
				ResponseUtil.write(response, ums.getModuleType());
			}
		}catch(Exception e){
			OperateLogManager.addOperation(request,"获取短信设置失败", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//短信订制保存或更新
	public ActionForward saveOrUpdateSmsRegist(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String moduleType=request.getParameter("subscript");
		String userId=E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		try{
			UserSetProxy userSetProxy=new UserSetProxy();
			// There is at most one lookup per user here. A missing record is inserted with a fresh
			// id, and an existing one only has its moduleType replaced through its fid.
			UserModuleSmsSet ums=userSetProxy.getSmsSetById(userId);
			if(ums==null){
				ums=new UserModuleSmsSet();
				ums.setFid(UUID.randomUUID().toString());
				ums.setModuleType(moduleType);
				ums.setUserId(userId);
				userSetProxy.saveSmsSet(ums);
				OperateLogManager.addOperation(request,"保存短信订制", true, 21);
			}
			else{
				userSetProxy.updateSmsSet(ums.getFid(), moduleType);
				OperateLogManager.addOperation(request,"短信订制", true, 21);
			}
			
			ResponseUtil.writeSuccess(response);
		}
		catch(Exception e){
			OperateLogManager.addOperation(request,"短信订制", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//新增人员组
	public ActionForward newPersonGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fname = request.getParameter("fname");
		PersonGroup personGroup = new PersonGroup();
		String createrId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		String fid = UUID.randomUUID().toString();
		try {
			UserSetProxy userSetProxy = new UserSetProxy();
			// The new group's findex is one past the findex of the last group the proxy returns,
			// or 0 when the user has none. For example, if the list ends with findex 2, the new
			// group gets 3. The body is the new group id so the client can reference it at once.
			List<PersonGroup> list = userSetProxy.getPersonGroupList(createrId);
			if(list.size()>0){
				Integer findex = list.get(list.size()-1).getFindex();
				personGroup.setFindex(findex+1 );
			}
			else{
				personGroup.setFindex(0);
			}
			personGroup.setCreaterId(createrId);
			personGroup.setFid(fid);
			personGroup.setFname(fname);
			userSetProxy.savePersonGroup(personGroup);
			OperateLogManager.addOperation(request,"人员组增加", true, 21);
			ResponseUtil.write(response, fid);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"人员组增加", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//修改人员组
	public ActionForward updatePersonGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fname = request.getParameter("fname");
		String fid = request.getParameter("fid");
		PersonGroup personGroup = null;
		try {
			UserSetProxy userSetProxy = new UserSetProxy();
			// A fid that yields no group makes setFname throw, and the client gets the failed
			// marker.
			personGroup = userSetProxy.getPersonGroup(fid);
			personGroup.setFname(fname);
			userSetProxy.updatePersonGroup(personGroup);
			OperateLogManager.addOperation(request,"人员组修改", true, 21);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"人员组修改", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//删除人员组
	public ActionForward deletePersonGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// The sort defaults to findex ascending and is handed to deletePersonGroup together with
		// the group id.
		if (sortName == null || "".equals(sortName)) {
			sortName= "findex";
		}
		if (sortType == null || "".equals(sortType)) {
			sortType= "asc";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		try {
			UserSetProxy userSetProxy = new UserSetProxy();
			userSetProxy.deletePersonGroup(fid, sort);
			OperateLogManager.addOperation(request,"人员组删除", true, 21);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"人员组删除", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//增加人员
	public ActionForward addPersonUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String groupId = request.getParameter("groupId");
		String userIds = request.getParameter("userIds");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		if (sortName == null || "".equals(sortName)) {
			sortName= "findex";
		}
		if (sortType == null || "".equals(sortType)) {
			sortType= "asc";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		PersonUser personUser =new PersonUser();
		try {
			UserSetProxy userSetProxy = new UserSetProxy();
			// userIds is comma-separated. StringUtils.split gives null for a null parameter, which
			// makes the loop throw into the failure branch. An empty string gives no ids and still
			// reports success.
			String[] id = StringUtils.split(userIds, ",");
			for(String userId : id){
				// The group is reread before each save, so each id takes the last findex plus one.
				// For example, a group ending at findex 4 with "a,b" gives a 5, then b 6, provided
				// each read returns the just-saved row last. The same PersonUser instance is
				// refilled with a new fid on every pass.
				List<PersonUser> list = userSetProxy.getUserList(groupId, sort, null);
				if(list.size()>0){
					Integer count = list.get(list.size()-1).getFindex();
					personUser.setFindex(count+1);
				}
				else{
					personUser.setFindex(0);
				}
				personUser.setFid(UUID.randomUUID().toString());
				personUser.setUserId(userId);
				personUser.setGroupId(groupId);
				userSetProxy.saveOrUpdatePersonUser(personUser);
			}
			OperateLogManager.addOperation(request,"增加人员", true, 21);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"增加人员", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//人员列表排序
	public ActionForward orderPersonUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// findex is parsed outside the try block, so a missing or non-numeric value throws before
		// any response is written. The new value is stored as given; other members' findex values
		// are not shifted.
		Integer findex = Integer.valueOf(request.getParameter("findex"));
		String fid = request.getParameter("fid");
		try{
			UserSetProxy userSetProxy = new UserSetProxy();
			PersonUser personUser = userSetProxy.getPersonUser(fid);
			personUser.setFindex(findex);
			userSetProxy.saveOrUpdatePersonUser(personUser);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request,"个人用户列表排序：", true, 21);
		}catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"个人用户列表排序：", false, 21);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//删除人员
	public ActionForward deletePersonUser(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fids = request.getParameter("fids");
		PersonUser personUser = null;
		try {
			UserSetProxy userSetProxy = new UserSetProxy();
			// fids is comma-separated. Each person is loaded and then deleted one by one, and the
			// loop stops at the first exception, which reports failure for the whole request.
			String[] ids = StringUtils.split(fids, ",");
			for(String fid : ids){
				personUser = userSetProxy.getPersonUser(fid);
				userSetProxy.deletePersonUser(personUser);
			}
			OperateLogManager.addOperation(request,"人员删除", true, 21);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"人员删除", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	//获取人员组下的人员列表
	public ActionForward getUserList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String groupId = request.getParameter("groupId");
		String sortName=request.getParameter("sortName");
		String sortType=request.getParameter("sortType");
		String page=request.getParameter("page");
		if (sortName == null || "".equals(sortName)) {
			sortName= "findex";
		}
		if (sortType == null || "".equals(sortType)) {
			sortType= "asc";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		List<PersonUser> personUserList = null;
        UserSetProxy userSetProxy = new UserSetProxy(); 
        String createrId =  E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
        // Without groupId, the list comes from getAllPersonUserList for the session user and the
        // sort is not passed. With a groupId, the group's members are read with the
        // findex-ascending default sort.
        if(groupId == null){
        	try {
    			personUserList = userSetProxy.getAllPersonUserList(createrId, null);
        	} catch (Exception e) {
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			ResponseUtil.writeFailed(response);
    			return null;
    		}
        }
        else{
        	try {
    			personUserList = userSetProxy.getUserList(groupId, sort, null);
        	} catch (Exception e) {
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			ResponseUtil.writeFailed(response);
    			return null;
    		}
        }
        List beanList=new ArrayList();
		BeanWrapper personUserBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {"fid", "userName", "mobile", "officePhone", "QQ", "msn", "findex"}); 
		Bean personUserBean = null;
		// Each row merges three sources: the PersonUser for fid and findex, HrCache for name and
		// phones, and the extension row for QQ and msn, using a blank extension when none exists.
		// findex must be non-null because toString is called on it.
		for(PersonUser personUser : personUserList){
			try {
				HrUserExt hrUserExt = userSetProxy.getHrUserExtById(personUser.getUserId());
				if(hrUserExt==null){
					hrUserExt = new HrUserExt();
				}
				HrUser hrUser = HrCache.getInstance().getUser(personUser.getUserId());
				personUserBean = personUserBeanWrapper.getBean("person");
				personUserBean.setString("fid", personUser.getFid());
				personUserBean.setString("userName", hrUser.getFname());
				personUserBean.setString("mobile", hrUser.getMobilePhone());
				personUserBean.setString("officePhone", hrUser.getOfficePhone());
				personUserBean.setString("QQ", hrUserExt.getQQ());
				personUserBean.setString("msn", hrUserExt.getMsn());
				personUserBean.setString("findex", personUser.getFindex().toString());
			} 
			catch (Exception e)
			{
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			beanList.add(personUserBean.getEntity());
		}
		TableValue tableValue=new TableValue();
		tableValue.setDatasetName("commonUserList");
		tableValue.setTableDatas(beanList);
		
		JsonResult jsonResult=new JsonResult();
		jsonResult.addTableValue(tableValue);
		try
		{
			ResponseUtil.write(response, jsonResult.toJsonString(personUserBeanWrapper));
		}
	    catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 获取个人信息
	 */
 	public ActionForward toUserSet(ActionMapping mapping,ActionForm form,
 			HttpServletRequest request, HttpServletResponse response) {
		
 		 String returnUrl="error";
		 returnUrl="userSet";
		 String userId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();	
		
		String sortName=request.getParameter("sortName");
		String sortType=request.getParameter("sortType");
		String page=request.getParameter("page");
		
		HrUser hrUser=null;
		HrUserExt hrUserExt=null;
		UserSetProxy proxy=new UserSetProxy();
		WfAuthorize authorize=null;
		int startRow = 0;
        if(StringUtils.isNotEmpty(page))
        {
        	// Pages here hold one delegation, so page n gives startRow n-1, and the newest one by
        	// startDate comes first by default.
        	startRow =(Integer.parseInt(page)-1)*1;
        }
        if(sortName==null || "".equals(sortName))
		{
			sortName="startDate";
		}
		if(sortType==null || "".equals(sortType))
		{
			sortType="desc";
		}
        Sort sort = new Sort(request);
        sort.setSortName(sortName);
        sort.setSortType(sortType);
        try{
			authorize=proxy.getLatestWfAuthorize(userId, sort,startRow,false);
			if(authorize!=null)
			{
				// The delegate's name is resolved only when a delegation exists. Otherwise both
				// attributes are explicitly set to null for the view.
				request.setAttribute("authorize", authorize);
				request.setAttribute("authorizedName", HrCache.getInstance().getUser(authorize.getAuthorizedUserId()).getFname());
			}
			else
			{
				request.setAttribute("authorize", null);
				request.setAttribute("authorizedName", null);
			}
		}catch (Exception e) 
        {
        	e.printStackTrace(LogUtil.getErrorStream(log));
        }
		// The "admin" user id gets null profile attributes. Every other user gets the profile from
		// HrCache and the extension row.
		if(!userId.equals("admin"))
		{
			try
			{
				UserSetProxy userSetProxy=new UserSetProxy();
				try
				{
					hrUser = HrCache.getInstance().getUser(userId);
					hrUserExt=userSetProxy.getHrUserExtById(userId);
				}
				catch (Exception e)
				{
					OperateLogManager.addOperation(request, "用户扩展信息", false, 21);
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				// The comma-separated phone strings saved by changeUserInfo are split into lists,
				// with defaultString turning a null into an empty list. If the lookup above
				// failed, hrUser is null here and the outer catch skips all four attributes.
				String[] officePhone = StringUtils.split(StringUtils.defaultString(hrUser.getOfficePhone()),",");
				String[] mobilePhone = StringUtils.split(StringUtils.defaultString(hrUser.getMobilePhone()),",");
				List<String> officePhoneList = new ArrayList<String>();
				List<String> mobilePhoneList = new ArrayList<String>();
				for(String ophone : officePhone){
					officePhoneList.add(ophone);
				}
				for(String mphone : mobilePhone){
					mobilePhoneList.add(mphone);
				}
				request.setAttribute("officePhoneList", officePhoneList);
				// The view must read this key with the lowercase "l" exactly as spelled:
				// mobilePhonelist.
				request.setAttribute("mobilePhonelist", mobilePhoneList);
				request.setAttribute("hrUser", hrUser);
				request.setAttribute("hrUserExt", hrUserExt);
			}
			catch (Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}else{
			request.setAttribute("officePhoneList", null);
			request.setAttribute("mobilePhonelist", null);
			request.setAttribute("hrUser", null);
			request.setAttribute("hrUserExt", null);
		}

		// These three attributes are always cleared, whatever path was taken above.
		request.setAttribute("mobilePhones", null);
		request.setAttribute("cellphone", null);
		request.setAttribute("subscript", null);
 		
		return mapping.findForward(returnUrl);
	}
	
	//保存T6基本设置信息
	public ActionForward saveT6Set(final ActionMapping mapping,
			final ActionForm form, final HttpServletRequest request,
			final HttpServletResponse response) {
		final String acct_id = request.getParameter("acct_id");
		final String acct_year = request.getParameter("acct_year");
		final String acct_server = request.getParameter("acct_server");
		// Every save uses the fixed id "-1", so the same T6 parameter record is written each time.
		// Both the success and the failure path write a body and then forward to "t6Set".
		final String fid="-1";
		final UserSetProxy uProxy=new UserSetProxy();
		final T6Param t6param=new T6Param();
		t6param.setAcct_id(acct_id);
		t6param.setAcct_server(acct_server);
		t6param.setAcct_year(acct_year);
		t6param.setFid(fid);
		try {
			uProxy.saveT6Set(t6param);
		} catch (Exception e) {
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
			return mapping.findForward("t6Set");
		}
	    ResponseUtil.writeSuccess(response);
		return mapping.findForward("t6Set");
	}

	public ActionForward getImg(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		UploadProxy uploadProxy = new UploadProxy();
		try {
			String userId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
			// The image path is derived as in changeUserInfo, giving
			// "/servlet/ShowPic?filePath=uploads/...". A user with no accessories, or a path
			// without "uploads", gets the failed marker.
			List<AccessoryBase> fileList = uploadProxy.getAccessorys(userId);
			String filePath = fileList.get(fileList.size() - 1).getFilePath();
			int index = filePath.indexOf("uploads");
			filePath = filePath.substring(index);
			filePath = "/servlet/ShowPic?filePath="+filePath;
			ResponseUtil.write(response, filePath);
		}catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	public ActionForward downloadAndroidApk(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		String apkName=request.getParameter("apkName");
		//强制更新为OA.apk
		apkName="OA.apk";
		// The file sits in the "step" folder under ServerConfig.ROOTPATH. For example, a root of
		// /srv/app gives /srv/app/step/OA.apk. Download errors are only logged, and no failed
		// marker is written.
		StringBuffer filepath=new StringBuffer(ServerConfig.ROOTPATH);
		filepath.append(File.separator).append("step").append(File.separator).append(apkName);
		try
		{
			ResponseUtil.downloadFile(response, filepath.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	public ActionForward downloadSpark(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) {
		String fileName="CC.zip";
		StringBuffer filepath=new StringBuffer(ServerConfig.ROOTPATH);
		// This uses the same "step" folder and the same error handling as the APK download, with
		// the fixed name CC.zip.
		filepath.append(File.separator).append("step").append(File.separator).append(fileName);
		try
		{
			ResponseUtil.downloadFile(response, filepath.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	public ActionForward updateLogo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String url = request.getParameter("url");
		try {
			// The in-memory logo URL is assigned before the "logo" property is persisted, so it
			// stays changed even if setProperty throws.
			ServerConfig.LOGOURL = url;
			ServerConfig.setProperty("logo", url);
			OperateLogManager.addOperation(request,"更换企业LOGO", true, 21);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"更换企业LOGO", false, 21);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

}

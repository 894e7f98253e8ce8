/*
 * Handles the customer-management requests of a Struts web app: creating, editing, searching,
 * sharing, transferring and deleting customers and their types, recording follow-up plans, Excel
 * export and import, and queuing group mail and SMS. Each public handler reads request parameters
 * and calls a freshly built CustomerProxy, MailProxy or UploadProxy. The page-opening handlers
 * return a Struts forward; the others write JSON or a success/failure marker straight to the
 * response and return null. The search handlers, getCustomer and exportExcel share
 * CommonToBeanBySearch, which adds owner name, type and latest follow-up plan to each customer,
 * and exportExcel and importExcel share one column layout. toBatchSendMail or toBatchSendMessage
 * must run before searchCustomerBySession, because they leave the selected customers in the
 * session under customerList.
 */
package com.e3.model.customer;

import com.e3.config.ServerConfig;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.mail.MailProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.CustomerBase;
import com.e3.orm.e3.CustomerNearPlan;
import com.e3.orm.e3.CustomerShare;
import com.e3.orm.e3.CustomerTypeBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.MailConfig;
import com.e3.orm.e3.MailOutbox;
import com.e3.orm.e3.SendSms;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.ExcelUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction calls the public method whose name arrives in the request parameter configured
 * for this action, so every public handler keeps the (mapping, form, request, response) signature.
 * No instance fields are declared: each call builds its own proxies, and log is the logger
 * inherited from DispatchAction.
 */
public class CustomerAction extends DispatchAction {

	/**
	 * 将userid分割，并转化为名称
	 * @param userIds
	 * @return
	 */
	private String splitUserIdsToName(String userIds){
		// Turns a comma-separated id list into a comma-separated list of display names from
		// HrCache, in input order. Ids not found in the cache are dropped, so "u1,u2,u3" with u2
		// unknown gives "Name1,Name3". StringUtils.split skips empty tokens, so stray commas add
		// nothing, and a null list gives the empty string.
		StringBuffer userNames = new StringBuffer(StringUtils.EMPTY);
		
		String[] userIdArr = StringUtils.split(userIds, ",");
		if(userIdArr!=null){
			for(String userId:userIdArr){
				HrUser user = HrCache.getInstance().getUser(userId);
				if(user!=null){
					userNames.append(user.getFname()).append(",");
				}
			}
			
			// Every appended name is followed by a comma, so when anything was appended the last
			// character is that trailing comma and is cut off; when no id resolved, the buffer is
			// empty and is returned as it is.
			String str = userNames.toString();
			if(StringUtils.isNotBlank(str)){
				str = str.substring(0, str.length() - 1);
				userNames = new StringBuffer(str);
			}
		}
		return userNames.toString();
	}
	
	/**
	 * copy属性
	 * @param customerList
	 * @param userId 登录用户
	 * @return
	 * @throws Exception
	 */
	private List<Bean> CommonToBeanBySearch(List<CustomerBase> customerList, String userId) throws Exception{
		// Converts each customer into a generic Bean with the fixed property set below, the row
		// shape read by the list pages, getCustomer and dataToRow. Besides the stored columns it
		// adds the owner's name, an isMy flag, the customer's type and fields of the latest
		// follow-up plan. Every customer costs two proxy lookups (type and last plan), so a 10-row
		// page makes 20 such calls and an export makes two per customer. Any lookup failure is
		// rethrown, and the calling handler answers with a failure.
		CustomerProxy proxy = new CustomerProxy();
		
		List<Bean> resultList = new ArrayList<Bean>();
		
		// Properties with no source for a given customer, such as typeName when it has no type or
		// the plan fields when no plan exists, are never set below, and dataToRow leaves those
		// cells out.
		String[] propertyNames = { "fid", "fname", "linkman", "telephone","area",
				"userId","userName","isMy","indexChar","email","mobile",
				"typeId", "typeName", "mature", "currActivity", "currNearUserId", "currNearUserName","chieflyLinkman"};
		
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		
		for(CustomerBase customer:customerList){
			Bean bean = null;
			try {
				bean = beanWrapper.getBean("customer");
			} catch (Exception e1) {
				throw e1;
			}
			bean.setString("fid", customer.getFid());
			bean.setString("fname", customer.getFname());
			bean.setString("linkman", customer.getLinkman());
			bean.setString("telephone", customer.getTelephone());
			bean.setString("area", customer.getArea());
			bean.setString("userId", customer.getUserId());
			bean.setString("indexChar", customer.getIndexChar());
			bean.setString("email", customer.getEmail());
			bean.setString("mobile", customer.getMobile());
			
			//用户名称
			HrUser user = HrCache.getInstance().getUser(customer.getUserId());
			if(user!=null){
				bean.setString("userName", user.getFname());
			}
			
			//是不是我的客户
			if(StringUtils.equalsIgnoreCase(userId, customer.getUserId())){
				// The owner id is compared with the logged-in id ignoring case, and isMy is stored
				// as the text true or false rather than a boolean.
				bean.setString("isMy", "true");
			}else{
				bean.setString("isMy", "false");
			}
			
			// The placeholder instance is replaced by the proxy's result, which can be null for a
			// customer without a type; the null check below handles that case.
			CustomerTypeBase typeBase = new CustomerTypeBase();
			try {
				//客户类型
				typeBase = proxy.getCustomerTypeByCustomerId(customer.getFid());
			} catch (Exception e) {
				throw e;
			}
			
			if(typeBase!=null){
				bean.setString("typeId", typeBase.getFid());
				bean.setString("typeName", typeBase.getFname());
			}
			
			CustomerNearPlan nearPlan = null;
			try {
				// Only the most recent follow-up plan is used; its follower ids are kept as the
				// raw comma list in currNearUserId and are also resolved to names through
				// splitUserIdsToName.
				nearPlan = proxy.getLastNearPlanByCustomer(customer.getFid());
			} catch (Exception e) {
				throw e;
			}
			
			if(nearPlan!=null){
				bean.setString("mature", nearPlan.getMature());
				bean.setString("currActivity", nearPlan.getCurrActivity());
				//跟进人id
				bean.setString("currNearUserId", nearPlan.getCurrNearUserId());
				
				//分割跟进人id
				bean.setString("currNearUserName",this.splitUserIdsToName(nearPlan.getCurrNearUserId()));
				
				bean.setString("chieflyLinkman", nearPlan.getChieflyLinkman());
			}
			
			resultList.add(bean);
		}
		
		return resultList;
	}
	
	/**
	 * 把文字转换为拼音
	 * @param name
	 * @return
	 * @throws BadHanyuPinyinOutputFormatCombination
	 */
	private String charToPinyin(String name) throws BadHanyuPinyinOutputFormatCombination{
		// Produces the one-letter index used by the pinyin filter. Only the first character of the
		// name is examined. If it encodes to more than one byte in the platform default charset,
		// it is treated as Chinese and replaced by the first letter of its first toneless pinyin
		// reading, so a name starting with a character read "zhang" is indexed under z. A
		// single-byte first character, such as a Latin letter or a digit, is returned unchanged
		// with its case. An empty name gives the empty string.
		String first = StringUtils.substring(name, 0,1);
		
		if(first.getBytes().length>1){
			// Readings come back without tone numbers. Only the first letter of the first reading
			// is kept, so for a character with several readings, whichever one the library lists
			// first decides the index.
			HanyuPinyinOutputFormat out = new HanyuPinyinOutputFormat();
			out.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			
			String[] pinyin = (String[]) null;
			
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(first
						.charAt(0), out);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				throw e;
			}
			
			// PinyinHelper returns null for characters it has no reading for, such as multi-byte
			// symbols or full-width letters; the index is then null rather than a letter.
			if(pinyin!=null && pinyin.length>0){
				return pinyin[0].substring(0, 1);
			}else{
				return null;
			}
			
		}else{
			return first;
		}
	}
	
	/**
	 * 新建客户前取的客户类型
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toCustomerSource(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Prepares the new-customer page. It loads the caller's customer types and puts a fresh
		// random accId in the request; importExcel looks up uploaded files by an accId parameter.
		// Any lookup failure forwards to the error mapping instead.
		String returnUrl = "error";
		
		String userId = RequestUtil.getUserId(request);
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			List<CustomerTypeBase> customerTypes = proxy.getCustomerTypeByUserId(userId);
			request.setAttribute("accId", UUID.randomUUID().toString());
			request.setAttribute("customerTypes", customerTypes);
			returnUrl = "toCustomerSource";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 保存客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Creates a customer owned by, and recorded as sourced from, the logged-in user, with a
		// new UUID and the deleted, hot, public and shared flags all false. The pinyin index is
		// computed before anything is stored, so a pinyin error answers with a failure and saves
		// nothing. typeId goes to saveOrUpdateCustomer together with the customer, and the
		// operation log records success or failure under the customer name.
		String typeId = request.getParameter("ctmTypeId");
		String ctmName = request.getParameter("ctmName");
		String ctmLinkman = request.getParameter("ctmLinkman");
		String ctmTelephone = request.getParameter("ctmTelephone");
		String ctmArea = request.getParameter("ctmArea");
		String ctmEmail = request.getParameter("ctmEmail");
		String ctmMobile = request.getParameter("ctmMobile");
		
		String userId = RequestUtil.getUserId(request);
		
		CustomerBase customer = new CustomerBase();
		
		customer.setFid(UUID.randomUUID().toString());
		customer.setFname(ctmName);
		customer.setLinkman(ctmLinkman);
		customer.setTelephone(ctmTelephone);
		customer.setArea(ctmArea);
		customer.setEmail(ctmEmail);
		customer.setMobile(ctmMobile);
		customer.setCreateDate(new Date());
		customer.setSoucreUserId(userId);
		customer.setUserId(userId);
		customer.setIsDel(false);
		customer.setIsHot(false);
		customer.setIsPublic(false);
		customer.setIsShare(false);
		//首字母拼音
		try {
			customer.setIndexChar(charToPinyin(ctmName));
		} catch (BadHanyuPinyinOutputFormatCombination e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			proxy.saveOrUpdateCustomer(customer,typeId);
			
			OperateLogManager.addOperation(request, "创建新客户:"+ctmName, true, 12);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "创建新客户:"+ctmName, false, 12);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}
	
	/**
	 * 修改客户信息
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward updateCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Overwrites the editable fields of an existing customer, but only after the ownership
		// check below; owner, creator, flags and creation date stay as stored. The name is indexed
		// again with charToPinyin because it may have changed, and the modification time is set to
		// now.
		String customerId = request.getParameter("ctmId");
		String typeId = request.getParameter("ctmTypeId");
		String ctmName = request.getParameter("ctmName");
		String ctmLinkman = request.getParameter("ctmLinkman");
		String ctmTelephone = request.getParameter("ctmTelephone");
		String ctmArea = request.getParameter("ctmArea");
		String ctmEmail = request.getParameter("ctmEmail");
		String ctmMobile = request.getParameter("ctmMobile");
		String userId = RequestUtil.getUserId(request);
		
		CustomerBase customer = null;
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			// A missing customer and a customer the caller may not edit get the same failure
			// answer, and nothing is written in either case.
			customer = (CustomerBase) proxy.getObjectById(CustomerBase.class, customerId);
			//只改自己的、公共的、共享给自己的或离职人员的客户
			if(customer==null || proxy.isCustomerNotOf(customerId, userId)){
				ResponseUtil.writeFailed(response);
				return null;
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		// Each editable field is replaced by its parameter as sent, so a parameter missing from
		// the request sets that field to null.
		customer.setFname(ctmName);
		customer.setLinkman(ctmLinkman);
		customer.setTelephone(ctmTelephone);
		customer.setArea(ctmArea);
		customer.setEmail(ctmEmail);
		customer.setMobile(ctmMobile);
		customer.setModifyData(new Date());
		
		//首字母拼音
		String pinyinChar = "";
		try {
			pinyinChar = charToPinyin(ctmName);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		customer.setIndexChar(pinyinChar);
		
		try {
			proxy.saveOrUpdateCustomer(customer, typeId);
			OperateLogManager.addOperation(request, "修改客户信息:"+ctmName, true, 12);
			
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "修改客户信息:"+ctmName, false, 12);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}
	
	/**
	 * 保存客户类型
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveCustomerType(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Creates a new type named by ctmTypeName and owned by the caller. No search for an
		// existing type of the same name is made before saving.
		String ctmTypeName = request.getParameter("ctmTypeName");
		
		String userId = RequestUtil.getUserId(request);
		
		CustomerTypeBase customerType = new CustomerTypeBase();
		customerType.setFid(UUID.randomUUID().toString());
		customerType.setFname(ctmTypeName);
		customerType.setUserId(userId);
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			proxy.saveObj(customerType);
			OperateLogManager.addOperation(request, "创建新客户类型:"+ctmTypeName, true, 12);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "创建新客户类型:"+ctmTypeName, false, 12);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}
	
	/**
	 * 查询客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Answers the main customer list with one page of 10 rows. The proxy returns the page and
		// the total count for the same filters, and the total feeds PaginationInfo, which supplies
		// the page, next and previous indexes sent back in formValue. Without a sortName the list
		// is ordered by fname descending; with one, sortType is used as sent.
		String filterType = request.getParameter("filterType");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String customerType = request.getParameter("customerType");
		String userId = RequestUtil.getUserId(request);
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		
		if(StringUtils.isNotEmpty(page)){
			// page is 1-based and becomes an offset of 10 rows per page, so page 3 starts at row
			// 20. A missing or empty page starts at row 0, and a non-numeric page makes
			// Integer.parseInt throw a NumberFormatException.
			startRow = (Integer.parseInt(page) - 1) * 10;
		}
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerBase> customerList = null;
		int customerCount = 0;
		
		try {
			// Both calls get the same filter values, so the total matches the set the page is cut
			// from.
			customerList = proxy.searchCustomer(userId, filterType, customerType, searchName, startRow, 10, sort);
			customerCount = proxy.searchCustomerCount(userId, filterType, customerType, searchName);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		// PaginationInfo gets the full count and the page size 10, so the next and previous
		// indexes refer to the whole result, not to the rows of this page.
		PaginationInfo pageInfo = new PaginationInfo(request,customerCount,10,page);
		
		List<Bean> resultList = null;
		try {
			resultList = CommonToBeanBySearch(customerList,userId);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("customerList");
		customerListValue.setTableDatas(resultList);
		customerListValue.setPageInfos(pageInfo);
		customerListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		// Registers the yyyy-MM-dd HH:mm:ss pattern for any createDate value in the JSON output.
		jsResult.addFormatValue("createDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(customerListValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 查询客户分类
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchCustomerType(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Returns all of the caller's customer types without paging as the customerTypeList
		// dataset; the type entities themselves are serialised, not Beans.
		String userId = RequestUtil.getUserId(request);
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerTypeBase> customerTypeList = null;
		try {
			customerTypeList = proxy.getCustomerTypeByUserId(userId);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("customerTypeList");
		customerListValue.setTableDatas(customerTypeList);
		
		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(customerListValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 按照首字母拼音检索客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchCustomerByPinyin(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Follows the same page flow as searchCustomer, but filters rows by the one-letter index
		// that charToPinyin stored when the customer was saved, updated or imported. Here the
		// Beans are built before PaginationInfo; the two steps do not depend on each other, so
		// their order does not matter.
		String pinyinChar = request.getParameter("pinyinChar");
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String userId = RequestUtil.getUserId(request);
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * 10;
		}
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerBase> customerList = null;
		int customerCount = 0;
		
		try {
			// pinyinChar is passed as sent; how it is matched against the stored index, case
			// included, is up to the proxy.
			customerList = proxy.searchCustomerByPinyin(userId, pinyinChar, startRow, 10, sort);
			customerCount = proxy.searchCustomerCountByPinyin(userId, pinyinChar);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = null;
		
		try {
			resultList = CommonToBeanBySearch(customerList,userId);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		PaginationInfo pageInfo = new PaginationInfo(request,customerCount,10,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("customerList");
		customerListValue.setTableDatas(resultList);
		customerListValue.setPageInfos(pageInfo);
		customerListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("createDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(customerListValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 删除客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// customerIds is a single string of ids passed unchanged to batchDeleteCustomer together
		// with the caller's id; the proxy decides which of them are removed. The answer is written
		// before the operation log entry.
		String customerIds = request.getParameter("customerIds");
		String userId = RequestUtil.getUserId(request);
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			proxy.batchDeleteCustomer(customerIds, userId);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "删除客户", true, 12);
		} catch (Exception e) {   
			OperateLogManager.addOperation(request, "删除客户", false, 12);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	
	
	/**
	 * 将客户设置为公共客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward settingPublicCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Marks the given customers public in one batch. Unlike deleteCustomer, no caller id is
		// passed on; the proxy receives only the id string.
		String customerIds = request.getParameter("customerIds");
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			proxy.batchSettingPublicCustomer(customerIds);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "将客户放入公海", true, 12);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "将客户放入公海", false, 12);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 将客户设置为热点客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward settingHotCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Marks the given customers hot in one batch, again passing on only the id string.
		String customerIds = request.getParameter("customerIds");
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			proxy.batchSettingHotCustomer(customerIds);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "将客户设置为热点客户", true, 12);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "将客户设置为热点客户", false, 12);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 转移客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward transferCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Moves the listed customers to toUserId; the caller's id is passed as well, as the third
		// argument.
		String toUserId = request.getParameter("toUserId");
		String customerIds = request.getParameter("customerIds");
		String userId = RequestUtil.getUserId(request);
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			proxy.transferCustomer(customerIds, toUserId, userId);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "将客户转移", true, 12);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "将客户转移", false, 12);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 共享客户给其他人员
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward shareCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Shares one customer (customerId) with possibly several users (toUserIds), unlike the
		// batch handlers, which take many customers. getCustomerShare reads these shares back.
		String toUserIds = request.getParameter("toUserIds");
		String customerId = request.getParameter("customerId");
		String userId = RequestUtil.getUserId(request);
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			proxy.shareCustomer(customerId, toUserIds, userId);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "共享客户到其他人员", true, 12);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "共享客户到其他人员", false, 12);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 依据id查询客户信息
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Loads one customer by id and runs it through CommonToBeanBySearch, so the detail view
		// gets the same enriched fields as a list row. An unknown id gives an empty customer
		// dataset rather than a failure.
		String fid = request.getParameter("customerId");
		String userId = RequestUtil.getUserId(request);
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerBase> resultList = new ArrayList<CustomerBase>();
		
		try {
			CustomerBase customer = (CustomerBase) proxy.getObjectById(CustomerBase.class, fid);
			if(customer!=null){
				resultList.add(customer);
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("customer");
		try {
			customerListValue.setTableDatas(CommonToBeanBySearch(resultList,userId));
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		// modifyDate gets the same output pattern as createDate.
		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("createDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.addFormatValue("modifyDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.addTableValue(customerListValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 根据id查询分类
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getCustomerTypeBase(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Returns the type with typeId as a dataset of zero or one entity; an unknown id gives an
		// empty dataset.
		String typeId = request.getParameter("typeId");
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerTypeBase> resultList = new ArrayList<CustomerTypeBase>();
		
		try {
			CustomerTypeBase customer = (CustomerTypeBase) proxy.getObjectById(CustomerTypeBase.class, typeId);
			if(customer!=null){
				resultList.add(customer);
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("CustomerTypeBase");
		try {
			customerListValue.setTableDatas(resultList);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(customerListValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 根据客户id取进展计划信息
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getCustomerNearPlan(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Returns only the customer's latest follow-up plan, as zero or one Bean, with the
		// follower ids both as the raw list and resolved to names.
		String customerId = request.getParameter("customerId");
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerNearPlan> nearPlanList = new ArrayList<CustomerNearPlan>();

		try {
			CustomerNearPlan nearPlan = proxy.getLastNearPlanByCustomer(customerId);
			
			if(nearPlan!=null){
				nearPlanList.add(nearPlan);
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		String[] propertyNames = { "fid", "customerId", "mature", "currActivity",
				"currNearUserId", "currNearUserName", "chieflyLinkman" };
		
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		
		List<Bean> resultList = new ArrayList<Bean>();
		
		// The list holds at most one plan, so this loop builds at most one Bean.
		for(CustomerNearPlan nearPlan:nearPlanList){
			Bean bean = null;
			try {
				bean = beanWrapper.getBean("CustomerNearPlan");
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return null;
			}
			
			bean.setString("fid", nearPlan.getFid());
			bean.setString("customerId", nearPlan.getCustomerId());
			bean.setString("mature", nearPlan.getMature());
			bean.setString("currActivity", nearPlan.getCurrActivity());
			bean.setString("currNearUserId", nearPlan.getCurrNearUserId());
			//分割跟进人的名字
			bean.setString("currNearUserName",this.splitUserIdsToName(nearPlan.getCurrNearUserId()));
			bean.setString("chieflyLinkman", nearPlan.getChieflyLinkman());
			
			resultList.add(bean);
		}
		
		
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("CustomerNearPlan");
		customerListValue.setTableDatas(resultList);
		
		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(customerListValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 获取客户共享信息
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getCustomerShare(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Answers with plain text, not JSON: the shared users' ids, a colon, then their names,
		// each list keeping its trailing comma. Two shares give "id1,id2,:N1,N2,". Shares whose
		// user is not in HrCache are skipped, and if none remain the answer is the empty string.
		String customerId = request.getParameter("customerId");
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerShare> customerShareList = new ArrayList<CustomerShare>();
		
		try {
			customerShareList = proxy.getCustomerShare(customerId);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		StringBuffer shareUserId = new StringBuffer("");
		StringBuffer shareUserName = new StringBuffer("");
		
		for(CustomerShare share:customerShareList){
			HrUser user = HrCache.getInstance().getUser(share.getUserId());
			if(user==null){
				continue;
			}
			
			shareUserId.append(user.getFid()).append(",");
			shareUserName.append(user.getFname()).append(",");
		}
		
		if(StringUtils.isBlank(shareUserId.toString())){
			ResponseUtil.write(response, "");
		}else{
			shareUserId.append(":").append(shareUserName.toString());
			
			ResponseUtil.write(response, shareUserId.toString());
		}
		
		return null;
	}
	
	/**
	 * 导出所有客户信息
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward exportExcel(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Builds an .xls file of every matching customer and streams it as a download named
		// 客户信息.xls. A searchType of "pinyin", in any case, selects the pinyin search; any other
		// value selects the filtered search. The row limit Integer.MAX_VALUE from offset 0 takes
		// all rows. The order is fixed to fname descending, whatever sort the page shows.
		String searchType = request.getParameter("searchType");
		String filterType = request.getParameter("filterType");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String customerType = request.getParameter("customerType");
		String pinyinChar = request.getParameter("pinyinChar");
		String userId = RequestUtil.getUserId(request);
		
		Sort sort = new Sort(request);
		sort.setSortName("fname");
		sort.setSortType("desc");
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<Bean> result = null;
		try {
			List<CustomerBase> customerList = null;
			// The pinyin branch uses only pinyinChar, and the other branch uses only filterType,
			// customerType and searchName; the parameters of the branch not taken are ignored.
			if(StringUtils.equalsIgnoreCase("pinyin", searchType)){
				customerList = proxy.searchCustomerByPinyin(userId, pinyinChar, 0, Integer.MAX_VALUE, sort);
			}else{
				customerList = proxy.searchCustomer(userId, filterType, customerType, searchName, 0, Integer.MAX_VALUE,sort);
			}
			// Rows go through the same Bean conversion as the list pages, so the two lookups per
			// customer apply to the whole export.
			result = CommonToBeanBySearch(customerList,userId);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		// The header order fixes the column indexes that dataToRow writes and that importExcel and
		// parseRowToBean read back: name at 0 through mobile at 5, and type name at 6.
		String[] head = { "客户名称", "联系人", "联系电话","客户所在区域","电子邮件","手机号","所属类型","成熟度","当前活动","当前跟进人","首要联系人" };
		
		HSSFWorkbook workbook = ExcelUtil.createWorkBook("客户信息",head);
		
		//数据
		dataToRow(workbook, result);
		
		try {
			// The workbook is first serialised into memory so that its byte length is known when
			// the download stream is written.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			
			byte[] data = out.toByteArray();
			InputStream in = new ByteArrayInputStream(data);
			
			// The in-memory bytes, their length and the download stream for the file name 客户信息.xls
			// go to ResponseUtil.outputStream; an IOException is only logged.
			ResponseUtil.outputStream(in, data.length, ResponseUtil.getDownLoadOutStream(response, "客户信息.xls"));
		} catch (IOException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * Writes one sheet row per Bean into the first sheet, starting at row index 3 (the fourth
	 * row), the row where importExcel starts reading. A cell is created only for a non-null
	 * property, so a missing value leaves the cell absent, and getCellValue later reads an absent
	 * cell as the empty string. All data cells share one centred, wrapping style created once per
	 * call.
	 */
	private void dataToRow(HSSFWorkbook workbook,List<Bean> result){
		HSSFCellStyle dataCellStyle = workbook
		.createCellStyle();
		dataCellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		dataCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		dataCellStyle.setWrapText(true);
		
		HSSFSheet newSheet = workbook.getSheetAt(0);
		
		int startRow = 3;
		
		for(int i=0;i<result.size();i++){
			Bean customer = result.get(i);
			
			// startRow is advanced after each use, so Bean i lands on sheet row 3 + i.
			HSSFRow dataRow = newSheet.createRow(startRow++);
			
			if(customer.get("fname")!=null){
				HSSFCell userNameCell = dataRow.createCell(0);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("fname").toString());
			}
			
			if(customer.get("linkman")!=null){
				HSSFCell userNameCell = dataRow.createCell(1);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("linkman").toString());
			}
			
			if(customer.get("telephone")!=null){
				HSSFCell userNameCell = dataRow.createCell(2);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("telephone").toString());
			}
			
			if(customer.get("area")!=null){
				HSSFCell userNameCell = dataRow.createCell(3);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("area").toString());
			}
			
			if(customer.get("email")!=null){
				HSSFCell userNameCell = dataRow.createCell(4);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("email").toString());
			}
			
			if(customer.get("mobile")!=null){
				HSSFCell userNameCell = dataRow.createCell(5);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("mobile").toString());
			}
			
			if(customer.get("typeName")!=null){
				HSSFCell userNameCell = dataRow.createCell(6);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("typeName").toString());
			}
			
			if(customer.get("mature")!=null){
				HSSFCell userNameCell = dataRow.createCell(7);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("mature").toString());
			}
			
			if(customer.get("currActivity")!=null){
				HSSFCell userNameCell = dataRow.createCell(8);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("currActivity").toString());
			}
			
			if(customer.get("currNearUserName")!=null){
				HSSFCell userNameCell = dataRow.createCell(9);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("currNearUserName").toString());
			}
			
			if(customer.get("chieflyLinkman")!=null){
				HSSFCell userNameCell = dataRow.createCell(10);
				userNameCell.setCellStyle(dataCellStyle);
				userNameCell.setCellValue(customer.get("chieflyLinkman").toString());
			}
		}
		
	}
	
	/**
	 * 导入多个客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward importExcel(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Reads the uploaded sheet named by accId and creates customers from it, grouped by type
		// name. Only the first accessory for accId is used, and an empty list makes get(0) throw,
		// which is answered with a failure. The accessory record is deleted before the file is
		// opened, and the file is read from ServerConfig.HOMEPATH plus its stored path.
		String accId = request.getParameter("accId");
		
		String userId = RequestUtil.getUserId(request);
		
		CustomerProxy proxy = new CustomerProxy();
		
		UploadProxy accProxy = new UploadProxy();
		
		HSSFWorkbook workbook = null;
		AccessoryBase customerExcel = null;
		try {
			List<AccessoryBase> customerExcelList = accProxy.getAccessorys(accId);
			customerExcel = customerExcelList.get(0);
			//删掉上传文件记录
			proxy.deleteObj(customerExcel);
			
			InputStream in = new FileInputStream(ServerConfig.HOMEPATH + customerExcel.getFilePath());
			workbook = new HSSFWorkbook(in);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		HSSFSheet sheet = workbook.getSheetAt(0);
		
		if(sheet==null){
			ResponseUtil.write(response, "noData");
			return null;
		}
		// getLastRowNum is the zero-based index of the last row, so the loop below includes it;
		// rows before index 3 are not read, matching the row where dataToRow starts writing.
		int rowCount = sheet.getLastRowNum();
		
		//客户分组
		Map<String,CustomerTypeBase> typeMap = new HashMap<String,CustomerTypeBase>();
		
		// Missing rows inside the range are skipped.
		for(int i=3;i<=rowCount;i++){
			HSSFRow dataRow = sheet.getRow(i);
			if(dataRow==null){
				continue;
			}
			
			CustomerBase customer = null;
			try {
				// A pinyin error stops the whole import before anything is stored, because
				// importCustomer runs only after the loop.
				customer = this.parseRowToBean(dataRow, userId);
			} catch (BadHanyuPinyinOutputFormatCombination e1) {
				e1.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
			
			// Column 6 holds the type name, the same column as typeName in an export. A blank cell
			// puts the customer under the type 未知.
			HSSFCell typeCell = dataRow.getCell(6);
			String typeName = getCellValue(typeCell);
			if(StringUtils.isBlank(typeName)){
				typeName = "未知";
			}
			
			// typeMap keeps each name's type for the rest of the file, so the database is queried
			// at most once per distinct name and a new type is made at most once per name.
			// Example: rows typed A, A, B, where A is already stored and B is new, give one lookup
			// for A, one lookup for B that finds nothing, one new B type, and a map of two
			// entries.
			CustomerTypeBase typeBase = typeMap.get(typeName);
				//当前内存中没有客户族
			if(typeBase==null){
				//数据库查询
				try {
					// Types are looked up by name together with the importing user's id, and new
					// types below are owned by that user.
					typeBase = proxy.getCustomerTypeByName(typeName, userId);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					ResponseUtil.writeFailed(response);
					return null;
				}
			}
			
			if(typeBase==null){
				typeBase = new CustomerTypeBase();
				typeBase.setFid(UUID.randomUUID().toString());
				typeBase.setFname(typeName);
				typeBase.setUserId(userId);
			}
			// The type is registered even when parseRowToBean returned null for a blank customer
			// name, so a row with only a type name still adds that type to the map handed to
			// importCustomer.
			typeMap.put(typeName, typeBase);
			if(customer!=null){
				typeBase.addCustomer(customer);
			}
			
		}
		
		try {
			// importCustomer receives every collected type with its attached customers. The map is
			// empty only when no row exists at index 3 or later; then nothing is stored, but
			// success is still answered.
			if(typeMap.size()>0){
				proxy.importCustomer(typeMap);
			}
			OperateLogManager.addOperation(request, "导入多个客户", true, 12);
			ResponseUtil.writeSuccess(response); 
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "导入多个客户", false, 12);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}
	
	/**
	 * 转化为客户
	 * @param dataRow
	 * @param userId
	 * @return
	 * @throws BadHanyuPinyinOutputFormatCombination 
	 */
	private CustomerBase parseRowToBean(HSSFRow dataRow, String userId) throws BadHanyuPinyinOutputFormatCombination{
		// Maps columns 0 to 5 of a row to a new customer with the same defaults saveCustomer uses:
		// owned by and sourced from the importing user, all flags false, a new UUID, and the
		// pinyin index of the name. A blank name gives null, and the caller then adds no customer
		// for that row.
		HSSFCell nameCell = dataRow.getCell(0);
		String fname = getCellValue(nameCell);
		//客户名称为空则不保存
		if(StringUtils.isBlank(fname)){
			return null;
		}
		
		HSSFCell linkmanCell = dataRow.getCell(1);
		String linkman = getCellValue(linkmanCell);
		
		HSSFCell telephoneCell = dataRow.getCell(2);
		String telephone = getCellValue(telephoneCell);
		
		HSSFCell areaCell = dataRow.getCell(3);
		String area = getCellValue(areaCell);
		
		HSSFCell emailCell = dataRow.getCell(4);
		String email = getCellValue(emailCell);
		
		HSSFCell mobileCell = dataRow.getCell(5);
		String mobile = getCellValue(mobileCell);
		
		CustomerBase customer = new CustomerBase();
		
		customer.setFid(UUID.randomUUID().toString());
		customer.setFname(fname);
		customer.setLinkman(linkman);
		customer.setTelephone(telephone);
		customer.setArea(area);
		customer.setEmail(email);
		customer.setMobile(mobile);
		customer.setCreateDate(new Date());
		customer.setSoucreUserId(userId);
		customer.setUserId(userId);
		customer.setIsDel(false);
		customer.setIsHot(false);
		customer.setIsPublic(false);
		customer.setIsShare(false);
		//首字母拼音
		try {
			customer.setIndexChar(charToPinyin(fname));
		} catch (BadHanyuPinyinOutputFormatCombination e1) {
			throw e1;
		}
		return customer;
	}
	
	/**
	 * Returns a cell's text, reading an absent cell as the empty string. POI gives every numeric
	 * cell as a double, so such values are formatted through BigDecimal without trailing zeros or
	 * an exponent. For example, 12345678901.0 becomes "12345678901", 12.50 becomes "12.5" and
	 * 1.0E10 becomes "10000000000". Every other cell type goes through getStringCellValue.
	 */
	private String getCellValue(HSSFCell cell){
		if(cell==null){
			return "";
		}
		String cellValue = "";
		//excel获取的数值id类型都是double，需要处理
		if(cell.getCellType()==HSSFCell.CELL_TYPE_NUMERIC){
			// BigDecimal.valueOf goes through the double's shortest decimal text, so no binary
			// rounding digits appear; toPlainString rather than toString keeps large values out of
			// scientific notation.
			cellValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
		}else{
			cellValue = cell.getStringCellValue();
		}
		return cellValue;
	}
	
	/**
	 * 转到客户整理模块
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toCustomerNeaten(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Opens the customer-tidying page with the types from getDimissionPersonCustomerType; that
		// call takes no user id. A lookup failure forwards to the error mapping.
		String returnUrl = "error";
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			List<CustomerTypeBase> customerTypes = proxy.getDimissionPersonCustomerType();
			
			request.setAttribute("customerTypes", customerTypes);
			returnUrl = "toCustomerNeaten";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 检索离职员工客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchDimissionPersonCustomer(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Uses the same 10-row paging, default sort and Bean conversion as searchCustomer, but the
		// rows and the total come from the proxy's dimission-customer queries with the same
		// filters.
		String filterType = request.getParameter("filterType");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String customerType = request.getParameter("customerType");
		String userId = RequestUtil.getUserId(request);
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * 10;
		}
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerBase> customerList = null;
		int customerCount = 0;
		
		try {
			customerList = proxy.searchDimissionPersonCustomer(userId, filterType, customerType, searchName, startRow, 10, sort);
			customerCount = proxy.searchDimissionPersonCustomerCount(userId, filterType, customerType, searchName);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		PaginationInfo pageInfo = new PaginationInfo(request,customerCount,10,page);
		
		List<Bean> resultList = null;
		try {
			resultList = CommonToBeanBySearch(customerList,userId);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("customerList");
		customerListValue.setTableDatas(resultList);
		customerListValue.setPageInfos(pageInfo);
		customerListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("createDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(customerListValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 按照拼音检索离职员工客户
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchDimissionPersonCustomerByPinyin(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Pinyin-filtered form of the dimission search. The proxy calls take only the letter and
		// the paging values, not the caller's id; the caller's id is still used for the isMy flag
		// of each row.
		String pinyinChar = request.getParameter("pinyinChar");
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String userId = RequestUtil.getUserId(request);
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * 10;
		}
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerBase> customerList = null;
		int customerCount = 0;
		
		try {
			customerList = proxy.searchDimissionPersonCustomerByPinyin(pinyinChar, startRow, 10, sort);
			customerCount = proxy.searchDimissionPersonCustomerCountByPinyin(pinyinChar);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = null;
		
		try {
			resultList = CommonToBeanBySearch(customerList,userId);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		PaginationInfo pageInfo = new PaginationInfo(request,customerCount,10,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("customerList");
		customerListValue.setTableDatas(resultList);
		customerListValue.setPageInfos(pageInfo);
		customerListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("createDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(customerListValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 查询客户类型，在客户整理模块中，数据表格分页
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchMyCustomerType(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Pages the caller's customer types 20 at a time, optionally filtered by searchName, and
		// adds each type's customer count; page 2 starts at row 20. The counts cost one
		// getCustomerCount call per type on the page, so up to 20 calls. They are stored as text
		// because the Bean properties here are set as strings.
		String userId = RequestUtil.getUserId(request);
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		
		CustomerProxy proxy = new CustomerProxy();
		
		List<CustomerTypeBase> customerTypeList = null;
		int typeCount = 0;
		try {
			customerTypeList = proxy.searchCustomerType(userId,searchName,startRow,20,sort);
			typeCount = proxy.searchCustomerTypeCount(userId, searchName);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		String[] propertyNames = { "fid", "fname", "customerCount" };
		BeanWrapper customerTypeBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		List<Bean> resultList = new ArrayList<Bean>();
		
		for(CustomerTypeBase typeBase:customerTypeList){
			Bean bean = null;
			try {
				bean = customerTypeBeanWrapper.getBean("CustomerTypeBase");
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return null;
			}
			bean.setString("fid", typeBase.getFid());
			bean.setString("fname", typeBase.getFname());
			
			int customerCount = 0;
			try {
				customerCount = proxy.getCustomerCount(typeBase.getFid());
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return null;
			}
			
			bean.setString("customerCount", String.valueOf(customerCount));
			
			resultList.add(bean);
		}
		
		PaginationInfo pageInfo = new PaginationInfo(request,typeCount,page);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		// The total is returned under typeCount here, not under resultCount as in the customer
		// lists.
		formValue.addValue("typeCount", pageInfo.getResultCount());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("customerTypeList");
		customerListValue.setTableDatas(resultList);
		customerListValue.setPageInfos(pageInfo);
		customerListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(customerListValue);
		jsResult.setFormValue(formValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 更改客户类型
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward updateCustomerType(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Renames a type. An unknown typeId ends in the failure branch, whether the lookup throws
		// or returns null, and the operation log records the attempt as failed.
		String typeId = request.getParameter("typeId");
		String typeName = request.getParameter("typeName");
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			CustomerTypeBase customerType = (CustomerTypeBase) proxy.getObjectById(CustomerTypeBase.class, typeId);
			customerType.setFname(typeName);
			
			proxy.updateObj(customerType);
			OperateLogManager.addOperation(request, "修改客户类型:"+typeName, true, 12);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "修改客户类型:"+typeName, false, 12);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}
	
	/**
	 * 删除客户类型
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteCustomerType(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Deletes a type only while no customer refers to it. Otherwise the text haveCustomer is
		// written and nothing changes, so the type's customers have to be moved or deleted first.
		String typeId = request.getParameter("typeId");
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			CustomerTypeBase customerType = (CustomerTypeBase) proxy.getObjectById(CustomerTypeBase.class, typeId);
			
			int count = proxy.getCustomerCount(typeId);
			if(count>0){
				ResponseUtil.write(response, "haveCustomer");
				return null;
			}
			
			proxy.deleteObj(customerType);
			OperateLogManager.addOperation(request, "删除客户类型", true, 12);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "删除客户类型", false, 12);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return null;
	}
	
	/**
	 * 添加客户进展计划
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward addNearPlan(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Records a new follow-up plan for customerId, dated now and flagged current. The
		// currNearUser parameter carries the follower ids, which are read back through
		// splitUserIdsToName as a comma-separated list. No operation log entry is written here.
		String customerId = request.getParameter("customerId");
		String mature = request.getParameter("mature");
		String currActivity = request.getParameter("currActivity");
		String currNearUserId = request.getParameter("currNearUser");
		String chieflyLinkman = request.getParameter("chieflyLinkman");
		
		CustomerNearPlan nearPlan = new CustomerNearPlan();
		nearPlan.setFid(UUID.randomUUID().toString());
		nearPlan.setIsCurrent(true);
		nearPlan.setMature(mature);
		nearPlan.setNearDate(new Date());
		nearPlan.setCustomerId(customerId);
		nearPlan.setCurrActivity(currActivity);
		nearPlan.setCurrNearUserId(currNearUserId);
		nearPlan.setChieflyLinkman(chieflyLinkman);
		
		CustomerProxy proxy = new CustomerProxy();
		
		try {
			proxy.addNearPlan(nearPlan);
			ResponseUtil.writeSuccess(response); 
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			
			ResponseUtil.writeFailed(response); 
		}
		
		return null;
	}
	
	/**
	 * 批量群发邮件
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toBatchSendMail(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Opens the group-mail page. It loads the caller's mail configurations and the selected
		// customers, stores the customers in the session as customerList for
		// searchCustomerBySession, and puts a fresh fid in the request. A failure in either lookup
		// forwards to the error page before the session is changed.
		String returnUrl = "error";
		String customerIds = request.getParameter("customerIds");
		String userId = RequestUtil.getUserId(request);
		MailProxy mailProxy = new MailProxy();
		CustomerProxy proxy = new CustomerProxy();
		List<MailConfig> mailconfiglist = null;
		List<CustomerBase> customerList = null;
		try {
			mailconfiglist = mailProxy.getMailConfigListByUserId(userId, true);
			customerList = proxy.getCustomers(customerIds);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		// The session list outlives this request; it is replaced by the next toBatchSendMail or
		// toBatchSendMessage call and is not removed anywhere in this class.
		request.getSession().setAttribute("customerList", customerList);
		String fid = UUID.randomUUID().toString();
		request.setAttribute("fid", fid);
		request.setAttribute("mailConfigList", mailconfiglist);
		returnUrl = "toBatchSendMail";
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 批量群发短信
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toBatchSendMessage(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Opens the group-SMS page and leaves the selected customers in the session in the same
		// way. A failed customer lookup is only logged: the page still opens and the session's
		// customerList becomes null, which searchCustomerBySession answers with a count of 0.
		String returnUrl = "error";
		String customerIds = request.getParameter("customerIds");
		
		CustomerProxy proxy = new CustomerProxy();
		List<MailConfig> mailconfiglist = null;
		List<CustomerBase> customerList = null;
		try {
			customerList = proxy.getCustomers(customerIds);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		request.getSession().setAttribute("customerList", customerList);
		String fid = UUID.randomUUID().toString();
		request.setAttribute("fid", fid);
		request.setAttribute("mailConfigList", mailconfiglist);
		returnUrl = "toBatchSendMessage";
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 在群发邮件/短信过程中，对session中的客户列表进行分页排序
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchCustomerBySession(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Pages and sorts the customerList left in the session by toBatchSendMail or
		// toBatchSendMessage, in memory and 8 rows per page, with no database call. The entities
		// themselves are serialised, not Beans. Without a session list the count is 0 and the
		// table data is null.
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page) - 1) * 8;
		}
		
		// The cast assumes the session attribute holds the List<CustomerBase> that the two batch
		// handlers store under this key.
		List<CustomerBase> customerList = (List<CustomerBase>)request.getSession().getAttribute("customerList");
		
		// The total is the size of the whole session list, taken before Sort.sort is asked for the
		// requested slice. With 19 customers, page 3 asks for up to 8 rows from row 16, and
		// PaginationInfo still counts 19.
		PaginationInfo pageInfo = new PaginationInfo(request,customerList==null?0:customerList.size(),8,page);
		
		if(customerList!=null){
			customerList = Sort.sort(customerList, sort.getSortName(), sort.getSortType(), startRow, 8);
		}
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		
		TableValue customerListValue = new TableValue();
		customerListValue.setDatasetName("customerList");
		customerListValue.setTableDatas(customerList);
		customerListValue.setPageInfos(pageInfo);
		customerListValue.setSort(sort);
		
		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(customerListValue);
		jsResult.setFormValue(formValue);
		
		try {
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 发送邮件
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward sendMail(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Saves one outgoing mail in the outbox with sendflag false and not as a draft; nothing is
		// sent here. Its id is the fid sent by the client, not a new UUID, and the mail account
		// equals frommail. new Boolean(String) is true only for the text true in any case, so a
		// missing flag parameter reads as false.
		String fid = request.getParameter("fid");
		String userId = RequestUtil.getUserId(request);
		String frommail = request.getParameter("frommail");
		Boolean attachflag = new Boolean(request.getParameter("attachflag"));
		String mailaccount = frommail;
		String mailcontent = request.getParameter("mailcontent");
		String mailtitle = request.getParameter("mailtitle");
		String strontime = request.getParameter("ontime");
		Boolean ontimesend = new Boolean(request.getParameter("ontimesend"));
		String tomail = request.getParameter("tomail");
		MailOutbox mob=new MailOutbox();
		mob.setAttachflag(attachflag);
		mob.setFid(fid);
		mob.setFrommail(frommail);
		mob.setIsbc(false);
		mob.setIscc(false);
		mob.setIsdel(false);
		mob.setIsic(false);
		mob.setIsrealdel(false);
		mob.setIsstar(false);
		mob.setMailaccount(mailaccount);
		mob.setMailcontent(mailcontent);
		mob.setMailtitle(mailtitle);
		mob.setSendflag(false);
		mob.setIsdraft(false);
		mob.setSavedate(new Date());
		mob.setTomail(tomail);
		mob.setUserid(userId);
		mob.setOntimesend(ontimesend);
		// ontimesend can be unboxed directly because new Boolean never produces null. For a timed
		// send, ontime must match yyyy-MM-dd HH:mm:ss; text that fails to parse answers with a
		// failure and saves nothing.
		if(ontimesend){
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date ontime;
			try {
				ontime = df.parse(strontime);
				mob.setOntime(ontime);
			} catch (ParseException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
		}
		MailProxy proxy = new MailProxy();
		try {
			proxy.saveOutMail(mob);
			ResponseUtil.writeSuccess(response); 
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	
	/**
	 * 发短信入库
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward sendSms(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Stores an SMS request with type 1, attributed to the caller, with mobiles kept as sent.
		String userId = RequestUtil.getUserId(request);
		String smsContent = request.getParameter("smsContent");
		String mobiles = request.getParameter("mobiles");
		String sendTime= request.getParameter("sendTime");
		// Line feeds in the content become full-width commas, so content typed on two lines, a and
		// b, is stored as a，b.
		smsContent=smsContent.replaceAll("\n", "，");
		SendSms sms=new SendSms();
		sms.setFid(UUID.randomUUID().toString());
		
		sms.setContent(smsContent);
		sms.setMobiles(mobiles);
		sms.setSendTime(new Date());
		sms.setSendUser(userId);
		sms.setSmsType(1);
		// A non-empty sendTime sets the stored send time and must parse as yyyy-MM-dd HH:mm:ss, or
		// the request fails without saving; an empty or missing sendTime leaves the send time at
		// now.
		if(StringUtils.isNotEmpty(sendTime)){
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date ontime;
			try {
				ontime = df.parse(sendTime);
				sms.setSendTime(ontime);
			} catch (ParseException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
		}else{
			sms.setSendTime(new Date());
		}
		
		CustomerProxy proxy=new CustomerProxy();
		try {
			proxy.saveObj(sms);
			ResponseUtil.writeSuccess(response); 
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		
		return null;
	}
	/**
	 * 下载多客户的模板
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward downloadTemplate(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Serves the static import template 客户信息.xls from the customer folder under
		// ServerConfig.ROOTPATH, joined with the platform file separator. A download failure is
		// only logged.
		StringBuffer filepath = new StringBuffer(ServerConfig.ROOTPATH);
		filepath.append(File.separator).append("customer").append(File.separator).append("客户信息.xls");
		try {
			ResponseUtil.downloadFile(response, filepath.toString());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
}

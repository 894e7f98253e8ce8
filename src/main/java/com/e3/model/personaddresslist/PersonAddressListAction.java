/*
 * Serves one user's personal address book through Struts dispatch handlers. The handlers list and
 * search contacts, add, edit and delete contacts and groups, and put contacts into groups. They
 * also export the whole book as Excel, CSV or a zip of vCards, import from an uploaded file, and
 * hand out an import template. Each handler reads request parameters, resolves the current user,
 * passes storage and format conversion to a new PersonAddressListProxy, and writes the answer
 * straight to the response as JSON, a plain value, or a success or failure marker. Before an edit
 * or delete, a record's owner is compared with the requesting user, and groups go through
 * isOwnGroup. exportCheck uses the same export type codes as exportUser and answers whether that
 * export would contain any contact.
 */
package com.e3.model.personaddresslist;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.PersonAddressListBase;
import com.e3.orm.e3.PersonAddressListGroupBase;
import com.e3.orm.e3.PersonAddressListGroupUser;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * 个人通讯录Action
 */
public class PersonAddressListAction extends DispatchAction
{
    /**
     * Export format codes compared with the exportType parameter. A value matching none of them
     * selects no branch, so exportCheck writes failure and exportUser writes nothing.
     */
    private static final String EXPORTTYPE_EXCEL = "1";
    private static final String EXPORTTYPE_CSV = "2";
    private static final String EXPORTTYPE_VCARD = "3";
    
    /**
     * Import format codes compared with importType in importPerson. An unmatched value imports
     * nothing and writes no body, after the uploaded accessory has already been flagged as
     * deleted.
     */
    private static final String IMPORT_EXCEL = "1";
    private static final String IMPORT_CSV = "2";
    private static final String IMPORT_VCARD = "3";
	
    /**
     * 跳转到个人通讯录页面
     */
	public ActionForward toPersonAddressList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
        // Stays "error" unless both group lists load, so the forward only changes on success.
        String returnUrl = "error";
        
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String page = request.getParameter("page");
        Sort sort = new Sort(request);
        // Without a sortName parameter the order falls back to fname descending, and sortType from
        // the request is ignored in that case.
        if (StringUtils.isNotBlank(sortName))
        {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        }
        else
        {
            sort.setSortName("fname");
            sort.setSortType("desc");
        }
        
        HttpSession	session = request.getSession();
        // The user id comes from the server's session manager, and its getSession result is used
        // directly without a null check.
        String	userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
        PersonAddressListProxy addressListProxy = new PersonAddressListProxy();
        List personAddressListGourp = null;
        List personDefaultAddressListGourp = null;
        try
        {
        	// Both the user's ordinary groups and default groups go to the view as request
        	// attributes under the names set below.
        	personAddressListGourp = addressListProxy.getAllAddressListGroup(userId);
        	personDefaultAddressListGourp = addressListProxy.getDefaultAddressListGroup(userId);
            
            request.setAttribute("personAddressListGourp",personAddressListGourp);
            request.setAttribute("personDefaultAddressListGourp",personDefaultAddressListGourp);
            returnUrl = "toPersonAddressList";
            
        }
        catch (Exception e)
        {
            e.printStackTrace(LogUtil.getErrorStream(log));
            // returnUrl is still "error" here because it is only reassigned after both lists are
            // set.
            return mapping.findForward(returnUrl);
        }
    	return mapping.findForward(returnUrl);
    }
	
	/**
     * 通过关键字查询联系人
     */
    public ActionForward searchPerson(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
        // trimToEmpty turns a missing or blank searchName into "", so the proxy always receives a
        // non-null filter string.
        String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
        String groupId = request.getParameter("groupId");
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String page = request.getParameter("page");
        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName))
        {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        }
        else
        {
            // Same default order as the page handler: fname descending when no sortName is sent.
            sort.setSortName("fname");
            sort.setSortType("desc");
        }
        
        // Page numbers are 1-based with a fixed page size of 10, e.g. page=3 gives startRow
        // (3-1)*10 = 20, so rows 21 to 30 are fetched. Without a page parameter the first page is
        // read.
        int startRow = 0;
        if (StringUtils.isNotBlank(page))
        {
            startRow = (Integer.parseInt(page) - 1) * 10;
        }
        
        HttpSession	session = request.getSession();
        String	userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
        PersonAddressListProxy addressListProxy = new PersonAddressListProxy();
        try
        {
        	// resultCount counts only rows matching the group and search filter and drives
        	// pagination. allResultCount counts the whole book with no filter, so the client
        	// always sees the overall total.
        	int resultCount = addressListProxy.getAllAddressListCount(userId, groupId, searchName);
        	int allResultCount = addressListProxy.getAllAddressListCount(userId, null, null);
            // The page size of 10 here must match the one used for startRow and the fetch limit,
            // or the page links and fetched rows drift apart.
            PaginationInfo pageInfo = new PaginationInfo(request, resultCount, 10, page);
            List	personAddressList = addressListProxy.getAllAddressList(userId, groupId, searchName, sort, startRow, 10);
            
            TableValue tableValue = new TableValue();
            tableValue.setDatasetName("personAddressLists");
            tableValue.setPageInfos(pageInfo);
            tableValue.setSort(sort);
            tableValue.setTableDatas(personAddressList);
            
            FormValue formValue = new FormValue();
            formValue.addValue("allCount", allResultCount);
            formValue.addValue("nextPage", pageInfo.getNextPageIndex());
            formValue.addValue("prePage", pageInfo.getPrevPageIndex());
            
            // The reply holds the "personAddressLists" table with page info and sort, plus form
            // values allCount, nextPage and prePage.
            JsonResult jr = new JsonResult();
            jr.addTableValue(tableValue);
            jr.setFormValue(formValue);
            ResponseUtil.write(response, jr.toJsonString());
        }
        catch (Exception e)
        {
        	ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
    	// Returning null tells Struts the response is already complete and no view is rendered.
    	return null;
    }

    /**
     * 通过联系人ID查询联系人
     */
    public ActionForward getPersonddressList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
        // The parameter named groupId is used as the id of a single contact record, not of a
        // group.
        String groupId = request.getParameter("groupId");
        PersonAddressListProxy addressListProxy = new PersonAddressListProxy();
        PersonAddressListBase personAddressList = null;
        try
        {
        	personAddressList = (PersonAddressListBase)addressListProxy.getObject(PersonAddressListBase.class, groupId);
        	// A contact owned by another user is answered as if it did not exist. A null lookup
        	// result is not rejected here and is put into the list as it is.
        	if (personAddressList != null && !StringUtils.equals(personAddressList.getUserId(), RequestUtil.getUserId(request)))
        	{
        		throw new Exception("not found object!");
        	}
        	List<PersonAddressListBase> personAddressLists = new ArrayList<PersonAddressListBase>();
        	personAddressLists.add(personAddressList);
        	
        	TableValue tableValue = new TableValue();
        	tableValue.setDatasetName("personAddressLists");
        	tableValue.setTableDatas(personAddressLists);
        	
        	JsonResult jr = new JsonResult();
        	jr.addTableValue(tableValue);
            ResponseUtil.write(response, jr.toJsonString());
        }
        catch (Exception e)
        {
        	ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
    	return null;
    }

    /**
     * 添加联系人
     */
    public ActionForward addAddressListUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
        String groupId = request.getParameter("groupId");
        String userName = request.getParameter("userName");
        String userMobilePhone = request.getParameter("userMobilePhone");
        String userPhone = request.getParameter("userPhone");
        String userEmail = request.getParameter("userEmail");
        String userQQ = request.getParameter("userQQ");
        String userMSN = request.getParameter("userMSN");
        String userMemo = request.getParameter("userMemo");
        HttpSession	session = request.getSession();
        String	userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
        // The contact id is a random UUID made here and written back as the response body on
        // success, so the client can refer to the new record.
        String	groupUserId = UUID.randomUUID().toString();
        
        // The contact is owned by the session user. groupId goes to saveAddressListUser
        // separately, so the proxy decides how the contact is linked to that group.
        PersonAddressListBase groupUser = new PersonAddressListBase(groupUserId, userName, userMobilePhone, userPhone, 
        		userEmail, userQQ, userMSN, userMemo, userId);
        PersonAddressListProxy proxy = new PersonAddressListProxy();
        
        try
        {
        	proxy.saveAddressListUser(groupId, groupUser);
        	// The success log entry includes the contact name, while the failure entry below uses
        	// only the fixed action text.
        	OperateLogManager.addOperation(request, new StringBuilder("添加新联系人：").append(userName).toString(),
        			true, 10);
        	ResponseUtil.write(response, groupUserId);
        }
        catch (Exception e)
        {
        	OperateLogManager.addOperation(request, "添加新联系人", false, 10);
        	ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
    	// The body is already written. The returned forward is looked up by a null name.
    	return mapping.findForward(null);
    }

    /**
     * 修改联系人
     */
    public ActionForward editAddressListUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
        // Despite its name, userId here is the contact record's id, not the owning user's id.
        String userId = request.getParameter("userId");
        String userName = request.getParameter("userName");
        String userMobilePhone = request.getParameter("userMobilePhone");
        String userPhone = request.getParameter("userPhone");
        String userEmail = request.getParameter("userEmail");
        String userQQ = request.getParameter("userQQ");
        String userMSN = request.getParameter("userMSN");
        String userMemo = request.getParameter("userMemo");
        PersonAddressListBase groupUser = null;
        PersonAddressListProxy proxy = new PersonAddressListProxy();
        
        try
        {
        	Object	obj = proxy.getObject(PersonAddressListBase.class, userId);
        	// A missing record and a record owned by someone else end in the same failure path, so
        	// the client cannot tell them apart.
        	if (obj == null || !StringUtils.equals(((PersonAddressListBase)obj).getUserId(), RequestUtil.getUserId(request)))
        	{
        		throw new Exception("not found object!");
        	}
        	// All seven fields are overwritten from the request, so a parameter left out of the
        	// request sets its field to null.
        	groupUser = (PersonAddressListBase)obj;
        	groupUser.setFname(userName);
        	groupUser.setMobilePhone(userMobilePhone);
        	groupUser.setOtherPhone(userPhone);
        	groupUser.setEmailAddress(userEmail);
        	groupUser.setQq(userQQ);
        	groupUser.setMsn(userMSN);
        	groupUser.setMemo(userMemo);
        	
        	// The loaded entity is changed in place and then saved with updateObj.
        	proxy.updateObj(groupUser);
        	OperateLogManager.addOperation(request, new StringBuilder("编辑新联系人：").append(userName).toString(),
        			true, 10);
        	ResponseUtil.writeSuccess(response);
        }
        catch (Exception e)
        {
        	OperateLogManager.addOperation(request, "编辑新联系人", false, 10);
        	ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
    	return mapping.findForward(null);
    }

    /**
     * 添加联系人组
     */
    public ActionForward addAddressListGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
    	String groupName = request.getParameter("groupName");
        HttpSession	session = request.getSession();
        // The owner is taken from RequestUtil.getUserId, not from the session manager used by
        // other handlers.
        String userId = RequestUtil.getUserId(request);
        String	groupId = UUID.randomUUID().toString();
        
        // The new group gets a random UUID id, the current time and the requesting user as owner.
        PersonAddressListGroupBase groupBase = new PersonAddressListGroupBase(groupId, groupName, 
                new Date(), userId);
        PersonAddressListProxy proxy = new PersonAddressListProxy();
        
        try
        {
            proxy.saveObj(groupBase);
            // The success marker is written before the log entry is added.
            ResponseUtil.writeSuccess(response);
            OperateLogManager.addOperation(request, new StringBuilder("添加新联系人组：").append(groupName).toString(),
                    true, 10);
        }
        catch (Exception e)
        {
            OperateLogManager.addOperation(request, new StringBuilder("添加新联系人组：").append(groupName).toString(),
                    false, 10);
            ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }

        return mapping.findForward(null);
    }

    /**
     * 修改联系人组
     */
    public ActionForward editAddressListGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
        String groupId = request.getParameter("groupId");
        String groupName = request.getParameter("groupName");
        PersonAddressListGroupBase groupBase = null;
        PersonAddressListProxy proxy = new PersonAddressListProxy();
        
        try
        {
        	Object	obj = proxy.getObject(PersonAddressListGroupBase.class, groupId);
        	// Ownership is checked by isOwnGroup, which loads all of the user's ordinary and
        	// default groups and looks for groupId among them.
        	if (obj == null || !isOwnGroup(proxy, RequestUtil.getUserId(request), groupId))
        	{
        		throw new Exception("not found object!");
        	}
        	// The update changes only the group name. The id, owner and members stay as loaded.
        	groupBase = (PersonAddressListGroupBase)obj;
        	groupBase.setFname(groupName);
        	
        	proxy.updateObj(groupBase);
        	ResponseUtil.writeSuccess(response);
        	OperateLogManager.addOperation(request, new StringBuilder("修改联系人组：").append(groupName).toString(),
        			true, 10);
        }
        catch (Exception e)
        {
            OperateLogManager.addOperation(request, new StringBuilder("修改联系人组：").append(groupName).toString(), 
            		false, 10);
        	ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        
    	return mapping.findForward(null);
    }

    /**
     * 根据用户ID数组删除联系人
     */
    public ActionForward deleteAddressListUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
    	String groupId = request.getParameter("groupId");
        String userIds = request.getParameter("userIds");
        // StringUtils.split drops empty tokens, e.g. "a,,b" gives [a, b]. A missing userIds
        // parameter gives a null array.
        String[] userIdArray = StringUtils.split(userIds, ",");
        PersonAddressListProxy proxy = new PersonAddressListProxy();

        try
        {
        	// 只能删除当前用户自己的联系人
        	for (int i = 0; i < userIdArray.length; i++)
        	{
        		Object	obj = proxy.getObject(PersonAddressListBase.class, userIdArray[i]);
        		if (obj != null && !StringUtils.equals(((PersonAddressListBase)obj).getUserId(), RequestUtil.getUserId(request)))
        		{
        			throw new Exception("not found object!");
        		}
        	}
        	// With a groupId the contacts are only taken out of that group. Without one they are
        	// removed from the address book itself.
        	if (StringUtils.isNotEmpty(groupId))
        	{
        		// 从个人通讯录组删除用户
        		proxy.batchDeleteGroupUser(userIdArray, groupId);
        	}
        	else
        	{
        		// 从个人通讯录删除用户
        		proxy.batchDeleteGroupUser(userIdArray);
        	}
        	OperateLogManager.addOperation(request, "删除联系人", true, 10);
        	ResponseUtil.writeSuccess(response);
        }
        catch (Exception e)
        {
        	OperateLogManager.addOperation(request, "删除联系人", false, 10);
        	e.printStackTrace(LogUtil.getErrorStream(log));
        	ResponseUtil.writeFailed(response);
        }
        
    	return mapping.findForward(null);
    }

    /**
     * 根据组ID删除联系人组
     */
    public ActionForward deleteAddressListGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
        String groupId = request.getParameter("groupId");
        PersonAddressListProxy	proxy = new PersonAddressListProxy();

        try
		{
			// The group is deleted by id only after isOwnGroup finds it among the requesting
			// user's groups.
			if (!isOwnGroup(proxy, RequestUtil.getUserId(request), groupId))
			{
				throw new Exception("not found object!");
			}
			proxy.deleteObj(PersonAddressListGroupBase.class, groupId);
		}
		catch (Exception e)
		{
            e.printStackTrace(LogUtil.getErrorStream(log));
            OperateLogManager.addOperation(request, "删除联系人组", false, 9);
        	ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
		}

        // Success is logged and written only when the try block finishes, because the catch
        // returns early.
        OperateLogManager.addOperation(request, "删除联系人组", true, 9);
    	ResponseUtil.writeSuccess(response);
    	return mapping.findForward(null);
    }

    /**
     * 添加用户到联系人组
     */
    public ActionForward addUserToGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
    	String userIds = request.getParameter("userIds");
    	String groupId = request.getParameter("groupId");
    	// Same comma splitting as the delete handler: empty tokens are dropped and a missing
    	// parameter gives a null array.
    	String[] userIdArray = StringUtils.split(userIds, ",");
    	PersonAddressListGroupUser groupUser = null;
    	PersonAddressListGroupBase groupBase = null;
    	List groupUserList = new ArrayList(0);
    	PersonAddressListProxy proxy = new PersonAddressListProxy();
    	
    	// 遍历所有要加入的用户，拼装为一个列表
    	for (int i = 0; i < userIdArray.length; i++)
		{
    		try
    		{
    			groupUser = new PersonAddressListGroupUser(UUID.randomUUID().toString(), groupId, userIdArray[i]);
    			groupUserList.add(groupUser);
    		}
    		catch (Exception e)
    		{
    			ResponseUtil.writeFailed(response);
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			return mapping.findForward(null);
    		}
		}
    	
    	// 将列表用户一次性保存
    	try
    	{
    		proxy.addUserToGroup(groupUserList);
    		
    		// The group is read again after saving, and the reply body is the size of its
    		// groupUserSet as text. The client receives a member count, not a success marker.
    		groupBase = (PersonAddressListGroupBase)proxy.getObject(PersonAddressListGroupBase.class, groupId);
    		
    		OperateLogManager.addOperation(request, "添加联系人到组", true, 10);
    		ResponseUtil.write(response, new StringBuilder().append(groupBase.getGroupUserSet().size()).toString());
    	}
    	catch (Exception e)
    	{
    		OperateLogManager.addOperation(request, "添加联系人到组", false, 10);
    		e.printStackTrace(LogUtil.getErrorStream(log));
    		ResponseUtil.writeFailed(response);
    	}
    	
    	return mapping.findForward(null);
    }
    
    /**
     * 检查是否可以导出至少一个人
     */
    public ActionForward exportCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
    	String exportType = request.getParameter("exportType");
    	List userList = new ArrayList();
    	PersonAddressListProxy proxy = new PersonAddressListProxy();
    	
    	try
    	{
    		HttpSession session = request.getSession();
    		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
    		// The whole address book is loaded whatever group the client is viewing, the same way
    		// exportUser loads it.
    		userList = proxy.getAllAddressList(userId);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace(LogUtil.getErrorStream(log));
    		ResponseUtil.writeFailed(response);
    		return mapping.findForward(null);
    	}
    	
    	// 验证导出列表中是否存在可按所选格式导出的联系人
    	// 如果存在则可以导出，否则返回导出失败信息
    	boolean	haveExport = false;
    	
    	// 1、excel
    	if (StringUtils.equals(exportType, EXPORTTYPE_EXCEL))
    	{
    		// 没有设置限制，只要有人就能导出
    		if (userList != null && userList.size() > 0)
    		{
    			haveExport = true;
    		}
    	}
    	// 2、CSV
    	else if (StringUtils.equals(exportType, EXPORTTYPE_CSV))
    	{
    		if (userList != null && userList.size() > 0)
    		{
    			for (int i = 0; i < userList.size(); i++)
				{
					PersonAddressListBase baseinfo = (PersonAddressListBase)userList.get(i);
					// 判断是否有一个人拥有手机号
					if (StringUtils.isNotEmpty(baseinfo.getMobilePhone()))
					{
						haveExport = true;
						break;
					}
				}
    		}
    	}
    	// 3、电子名片
    	else if (StringUtils.equals(exportType, EXPORTTYPE_VCARD))
    	{
    		if (userList != null)
    		{
    			try
    			{
    				if (userList.size() > 0)
    				{
    					List	vcfList = proxy.toVcard(userList);
    					if (vcfList != null && vcfList.size() > 0)
    					{
    						haveExport = true;
    					}
    				}
				}
    			catch (Exception e)
    			{
    				e.printStackTrace(LogUtil.getErrorStream(log));
				}
    		}
    	}
    	
    	// The reply is only a success or failure marker. An unknown exportType leaves haveExport
    	// false.
    	if (haveExport)
    	{
    		ResponseUtil.writeSuccess(response);
    	}
    	else
    	{
    		ResponseUtil.writeFailed(response);
    	}
    	
    	return mapping.findForward(null);
    }
    
    /**
     * 导出联系人
     */
    public ActionForward exportUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
    	String exportType = request.getParameter("exportType");
    	List userList = new ArrayList();
    	PersonAddressListProxy proxy = new PersonAddressListProxy();
    	
    	try
    	{
    		HttpSession session = request.getSession();
    		String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
    		userList = proxy.getAllAddressList(userId);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace(LogUtil.getErrorStream(log));
    		ResponseUtil.writeFailed(response);
    		return mapping.findForward(null);
    	}
    	
    	OutputStream out = null;
    	// 1、excel
    	if (StringUtils.equals(exportType, EXPORTTYPE_EXCEL))
    	{
    		try
    		{
    			// A null workbook ends the request without setting headers or writing a body.
    			HSSFWorkbook workbook = proxy.toExcel(userList);
    			if (workbook == null)
    			{
    				return mapping.findForward(null);
    			}
    			response.setContentType("application/x-msdownload");
    			// The file name is encoded with the platform default charset and rebuilt as
    			// ISO8859-1, so each of its bytes becomes one header character.
    			response.setHeader("Content-Disposition", "attachment; filename=\"" + new String("个人通讯录.xls".getBytes(), "ISO8859-1") + "\"");
    			out = response.getOutputStream();
    			workbook.write(out);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			return mapping.findForward(null);
    		}
    		finally
    		{
    			// 必须关闭流
    			try
    			{
    				// The response stream is closed in finally whether or not writing failed, and
    				// close errors are ignored.
    				if (out != null) out.close();
    			}
    			catch (IOException e)
    			{}
    		}
    	}
    	// 2、CSV
    	else if (StringUtils.equals(exportType, EXPORTTYPE_CSV))
    	{
    		try
    		{
    			response.setContentType("application/x-msdownload");
    			response.setHeader("Content-Disposition", "attachment; filename=\"" + new String("个人通讯录.csv".getBytes(), "ISO8859-1") + "\"");
    			// The headers are set before toCSV runs, so if the conversion throws, the client
    			// gets the download headers with an empty body.
    			String csvStr = proxy.toCSV(userList);
    			out = response.getOutputStream();
    			
    			// The CSV text is encoded with the platform default charset, unlike the vCard
    			// entries, which are written as UTF-8.
    			out.write(csvStr.getBytes());
    			out.flush();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			return mapping.findForward(null);
    		}
    		finally
    		{
    			// 必须关闭流
    			try
    			{
    				if (out != null) out.close();
    			}
    			catch (IOException e)
    			{}
    		}
    	}
    	// 3、电子名片
    	else if (StringUtils.equals(exportType, EXPORTTYPE_VCARD))
    	{
    		// Streams are layered as buffer, then zip, then Adler32 checksum, then the response.
    		// Bytes written to bufferOut pass through the zip compressor and the checksum before
    		// reaching the client.
    		CheckedOutputStream	cOut = null;
    		ZipOutputStream	zipOut = null;
    		BufferedOutputStream bufferOut = null;
    		try
    		{
    			List	vcfList = proxy.toVcard(userList);
    			response.setContentType("application/x-msdownload");
    			response.setHeader("Content-Disposition", "attachment; filename=\"" + new String("个人通讯录.zip".getBytes(), "ISO8859-1") + "\"");
    			out = response.getOutputStream();

    			cOut = new CheckedOutputStream(out, new Adler32());
    			zipOut = new ZipOutputStream(cOut);
    			bufferOut = new BufferedOutputStream(zipOut);
    			
    			// Each card becomes its own entry named by its list index, e.g. three cards give
    			// 0.vcf, 1.vcf and 2.vcf.
    			for (int i = 0; i < vcfList.size(); i++)
				{
    				zipOut.putNextEntry(new ZipEntry(new StringBuilder(String.valueOf(i)).append(".vcf").toString()));
    				bufferOut.write(vcfList.get(i).toString().getBytes("UTF-8"));

    				// Flushing the buffer after each card pushes its bytes into the current entry.
    				// Without this, bytes still in the buffer would land in the next entry once
    				// putNextEntry is called.
    				bufferOut.flush();
				}
    			out.flush();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			return mapping.findForward(null);
    		}
    		finally
    		{
    			// 必须关闭流
    			try
    			{
    				// Closing bufferOut also closes zipOut, which writes the zip directory, and
    				// then the response stream. The later close calls cover the case where an
    				// outer stream was never created.
    				if (bufferOut != null) bufferOut.close();
    				if (zipOut != null) zipOut.close();
    				if (out != null) out.close();
    			}
    			catch (IOException e)
    			{}
    		}

    	}

    	// Reached after a finished export or when exportType matched no branch, in which case
    	// nothing was written.
    	return mapping.findForward(null);
    }

    /**
     * 导入通讯录
     */
    public ActionForward importPerson(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
    	// relateId identifies the upload record, and only its first accessory is imported. The
    	// file path is built under ServerConfig.HOMEPATH.
    	String relateId = request.getParameter("relateId");
    	String importType = request.getParameter("importType");
    	String isOverride = request.getParameter("isOverride");
    	
        HttpSession	session = request.getSession();
        String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
    	List accessorys = null;
    	AccessoryBase accessory = null;
    	File importFile = null;
    	UploadProxy	uploadProxy = new UploadProxy();
    	try
        {
    		accessorys = uploadProxy.getAccessorys(relateId);
    		if (accessorys != null && accessorys.size() > 0)
    		{
    			accessory = (AccessoryBase)accessorys.get(0);
    			StringBuffer filePath = new StringBuffer(ServerConfig.HOMEPATH);
    			filePath.append(File.separator).append(accessory.getFilePath());
    			importFile = new File(filePath.toString());
        		// 删除附件(设置为删除状态)
    			accessory.setIsDel(true);
    			// The accessory is flagged as deleted before the import runs, so it stays flagged
    			// even if the import fails.
    			uploadProxy.updateAccessory(accessory);
    		}
        }
        catch (Exception e)
        {
        	ResponseUtil.writeFailed(response);
            e.printStackTrace(LogUtil.getErrorStream(log));
            return mapping.findForward(null);
        }
        
        PersonAddressListProxy proxy = new PersonAddressListProxy();
        
    	// When relateId finds no accessory, importFile is still null here and is passed on to the
    	// proxy as it is.
    	if (importType.equals(IMPORT_EXCEL))
    	{
    		try
    		{
    			// new Boolean(String) is true only for "true" in any letter case. A missing or
    			// other isOverride value means false.
    			List groups = proxy.importPersonByExcel(userId, importFile, new Boolean(isOverride));
    			// Excel import produces groups, not a flat list. The reply is the count returned
    			// by saveAddressListGroupList, not the number of groups.
    			int	count = proxy.saveAddressListGroupList(groups, new Boolean(isOverride));
    			// 返回导入好的联系人个数
    			ResponseUtil.write(response, new StringBuilder(String.valueOf(count)).toString());
    		}
    		catch (Exception e)
    		{
    			ResponseUtil.writeFailed(response);
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			return mapping.findForward(null);
    		}
    	}
    	else if (importType.equals(IMPORT_VCARD))
    	{
    		try
    		{
    			// vCard import reads the uploaded file as a zip, and the reply is the number of
    			// contacts parsed from it.
    			List personList = proxy.importPersonByZip(userId, importFile, new Boolean(isOverride));
    			proxy.saveAddressList(personList);
    			// 返回导入好的联系人个数
    			ResponseUtil.write(response, new StringBuilder(String.valueOf(personList.size())).toString());
    		}
    		catch (Exception e)
    		{
    			ResponseUtil.writeFailed(response);
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			return mapping.findForward(null);
    		}
    	}
    	else if (importType.equals(IMPORT_CSV))
    	{
    		try
    		{
    			// CSV import saves a flat contact list and replies with its size, like the vCard
    			// branch.
    			List<PersonAddressListBase> personList = proxy.importPersonByCSV(userId, importFile, new Boolean(isOverride));
    			proxy.saveAddressList(personList);
    			// 返回导入好的联系人个数
    			ResponseUtil.write(response, new StringBuilder(String.valueOf(personList.size())).toString());
    		}
    		catch (Exception e)
    		{
    			ResponseUtil.writeFailed(response);
    			e.printStackTrace(LogUtil.getErrorStream(log));
    			return mapping.findForward(null);
    		}
    	}
    	
    	// An importType matching no branch ends here with no body written.
    	return mapping.findForward(null);
    }

    /**
     * 下载导入模板
     */
    public ActionForward downloadTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
    	// The template is read from ROOTPATH/personaddresslist. A failed download is only logged,
    	// and no failure marker is written.
    	StringBuffer filepath = new StringBuffer(ServerConfig.ROOTPATH);
    	filepath.append(File.separator).append("personaddresslist").append(File.separator).append("通讯录导入模板.xls");
    	try
		{
			ResponseUtil.downloadFile(response, filepath.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
    }
    
    /**
     * 查询默认组
     */
    public ActionForward searchDefaultGroup(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response)
    {
    	String returnUrl = "error";
        String userId = RequestUtil.getUserId(request);
        PersonAddressListProxy addressListProxy = new PersonAddressListProxy();
        try
        {
        	int allUserCount = addressListProxy.getAllAddressListCount(userId, null, null);
        	List<PersonAddressListGroupBase> personAddressListGourp = addressListProxy.getAllAddressListGroup(userId);
        	List<PersonAddressListGroupBase> personDefaultAddressListGourps = addressListProxy.getDefaultAddressListGroup(userId);
        	// One wrapper with fields fid, fname and userCount serves both lists, and a "group"
        	// bean is requested from it for each group.
        	BeanWrapper groupWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid", "fname", "userCount"});
        	List<Bean> defaultGroupList = new ArrayList<Bean>();
        	List<Bean> groupList = new ArrayList<Bean>();
        	for (PersonAddressListGroupBase group : personDefaultAddressListGourps)
        	{
        		Bean groupBean = groupWrapper.getBean("group");
        		groupBean.setString("fid", group.getFid());
        		groupBean.setString("fname", group.getFname());
        		// userCount is the size of the group's member set, stored as a string, e.g. a
        		// group with 4 members gives "4".
        		groupBean.setString("userCount", String.valueOf(group.getGroupUserSet().size()));
        		defaultGroupList.add(groupBean);
        	}
        	for (PersonAddressListGroupBase group : personAddressListGourp)
        	{
        		Bean groupBean = groupWrapper.getBean("group");
        		groupBean.setString("fid", group.getFid());
        		groupBean.setString("fname", group.getFname());
        		groupBean.setString("userCount", String.valueOf(group.getGroupUserSet().size()));
        		groupList.add(groupBean);
        	}
        	
        	// The reply holds two tables, defaultGroupList and groupList, plus the unfiltered
        	// contact total as allUserCount.
        	TableValue defaultGroupTable = new TableValue();
        	defaultGroupTable.setDatasetName("defaultGroupList");
        	defaultGroupTable.setTableDatas(defaultGroupList);
        	TableValue groupTable = new TableValue();
        	groupTable.setDatasetName("groupList");
        	groupTable.setTableDatas(groupList);
        	
        	FormValue formValue = new FormValue();
        	formValue.addValue("allUserCount", allUserCount);
        	
        	JsonResult jr = new JsonResult();
            jr.setFormValue(formValue);
            jr.addTableValue(defaultGroupTable);
            jr.addTableValue(groupTable);
            ResponseUtil.write(response, jr.toJsonString());
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace(LogUtil.getErrorStream(log));
            // Unlike the other JSON handlers, a failure here forwards to the "error" mapping
            // instead of writing a failure marker.
            return mapping.findForward(returnUrl);
        }
    }

    /**
     * 判断联系人组是否属于当前用户
     */
    private boolean isOwnGroup(PersonAddressListProxy proxy, String userId, String groupId) throws Exception
    {
        // The ordinary groups are copied into a new list before the default groups are added, so
        // the proxy's returned list is not changed. Matching compares fid with groupId through the
        // null-safe StringUtils.equals, so a null groupId only matches a group whose fid is null.
        List<PersonAddressListGroupBase> groups = new ArrayList<PersonAddressListGroupBase>(proxy.getAllAddressListGroup(userId));
        groups.addAll(proxy.getDefaultAddressListGroup(userId));
        for (PersonAddressListGroupBase group : groups)
        {
            if (StringUtils.equals(group.getFid(), groupId))
            {
                return true;
            }
        }
        return false;
    }
}

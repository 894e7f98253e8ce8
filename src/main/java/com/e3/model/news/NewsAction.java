/*
 * Handles the news pages and their Ajax calls as one Struts dispatch action: creating, auto-saving
 * and publishing drafts, editing published items, deleting, listing and viewing. Each handler
 * reads request parameters and makes a fresh NewsProxy for storage, and it takes the current user
 * id from the E3Server session manager. Handlers that change data write a success or failure flag
 * straight into the response with ResponseUtil and record the outcome with OperateLogManager. Page
 * handlers set request attributes and return a named forward, which stays "error" if anything
 * throws. Publishing, re-editing and deleting also push a matching SearchDocInfo into the search
 * index.
 */
package com.e3.model.news;

import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.NewBase;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.SearchDocInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class NewsAction extends DispatchAction  {
	/**
	 * Shared by every handler; stack traces are printed into its error stream through LogUtil
	 * rather than rethrown.
	 */
	private static final Log log = LogFactory.getLog(NewsAction.class);
	/**
	 * Opens the blank news form. No database call is made here.
	 */
	public ActionForward toSaveNew(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
			// The id is made before the form is shown so that every later save of that form,
			// including auto-saves, posts the same fid to saveOrUpdateNew.
			String fid = UUID.randomUUID().toString();
			request.setAttribute("fid", fid);
			returnUrl = "toSaveNew";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Stores the posted form as a draft or publishes it, depending on status, and answers with a
	 * flag instead of a page.
	 */
	public ActionForward saveOrUpdateNew(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		String content = request.getParameter("content");
		String ftype = request.getParameter("ftype");
		String issueUnit = request.getParameter("issueUnit");
		String hasAccessory = request.getParameter("hasAccessory");
		String introduce = request.getParameter("introduce");
		String status = request.getParameter("status");
		// Boolean.valueOf is true only for "true" in any case, so a missing isSendSms parameter
		// means no SMS.
		Boolean isSendSms=Boolean.valueOf(request.getParameter("isSendSms"));
		String logMessage="";
		// Status "0" is a manual draft save, "1" an auto-save and "2" publishing; any other value
		// leaves the operation log message empty.
		if(StringUtils.equalsIgnoreCase("0", status)){
			logMessage="保存新闻草稿:"+fname;
		}else if (StringUtils.equalsIgnoreCase("1", status)) {
			logMessage="自动保存新闻草稿:"+fname;
		}else if (StringUtils.equalsIgnoreCase("2", status)) {
			logMessage="发布新闻:"+fname;
		}
		// A blank title is replaced by the current time formatted down to the second, with an
		// auto-save suffix, so even a title-less auto-save has a name.
		if(StringUtils.isBlank(fname)){
			SimpleDateFormat fmt=new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒_自动保存");
			fname=fmt.format(new Date());
		}
		HttpSession session=request.getSession();
		String issueUser=E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		// ftype and status must be integer strings, because they are parsed here, outside the try,
		// so a bad value propagates to the dispatcher and no flag is written. The isDel argument
		// starts as false.
		NewBase newBase=new NewBase(fid,
									fname,
									content,
									new Date(),
									new Integer(ftype),
									issueUser, 
									new Integer(status), 
									introduce, 
									issueUnit,
									new Boolean(hasAccessory),
									false);
		try {
			NewsProxy newProxy=new NewsProxy();
			//防止用户保存草稿时，草稿已被删除
			NewBase oldNews = newProxy.getNewBaseById(fid);
			// A fid that is not yet stored gives null, and the new record is saved as is.
			if (oldNews != null) {
				newBase.setIsDel(oldNews.getIsDel());
				// If the draft was deleted while the form was open, the save is refused so the
				// deleted record is not written back.
				if (oldNews.getIsDel()) {// 草稿已被删除
					// 写入失败标志
					ResponseUtil.writeFailed(response);
					return mapping.findForward(null);
				}
			}
			newProxy.saveOrUpdateNewBase(newBase);
			// Only publishing (status "2") notifies readers and indexes the item; drafts stay out
			// of the search index.
			if(StringUtils.equalsIgnoreCase("2", status)){
				newProxy.sendAttention(newBase, isSendSms);
			}
			if(StringUtils.equalsIgnoreCase("2", status)){
				// An indexing error is logged on its own and does not turn the already saved item
				// into a failure response.
				try {
					addToSearch(newBase);
				} catch (Exception e) {
					log.error("新闻建立检索错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			OperateLogManager.addOperation(request, logMessage, true,
                    5);
			//写入成功标志
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, logMessage, false,
                    5);
			// 写入失败标志
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Indexes a newly published item with its title, the issuer's display name from HrCache, issue
	 * date, content, issuing unit and its fid as the accessory key. Any exception, including a
	 * user missing from HrCache, is printed and swallowed, so callers never see it.
	 */
	private void addToSearch(NewBase news){
		try {
			com.e3.pubsub.SearchDocInfo docInfo = new com.e3.pubsub.SearchDocInfo("news", news.getFid(),true, 1, news.getFname(), HrCache
					.getInstance().getUser(news.getIssueUser()).getFname(), news.getIssueDate(), news
					.getContent(), new ArrayList());
			docInfo.addField("issueunit", news.getIssueUnit());
			docInfo.addAccessory(news.getFid());
			docInfo.submit();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
	
	/**
	 * Builds the same document as addToSearch but passes 2 where that passes 1; reIssueNewBase
	 * uses it after editing a published item.
	 */
	private void modifyToSearch(NewBase news){
		try {
			com.e3.pubsub.SearchDocInfo docInfo = new com.e3.pubsub.SearchDocInfo("news", news.getFid(),true, 2, news.getFname(), HrCache
					.getInstance().getUser(news.getIssueUser()).getFname(), news.getIssueDate(), news
					.getContent(), new ArrayList());
			docInfo.addField("issueunit", news.getIssueUnit());
			docInfo.addAccessory(news.getFid());
			docInfo.submit();
		} catch (Exception e) {
			log.error("更新新闻索引错误。");
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
	
	/**
	 * Sends only the "news" type, the fid and the value 3, with null title, author, date and
	 * content, so the document is identified by id alone.
	 */
	private void deleteToSearch(NewBase news){
		try {
			com.e3.pubsub.SearchDocInfo docInfo = new com.e3.pubsub.SearchDocInfo("news",
					news.getFid(), true,3, null, null, null, null,
					new ArrayList());
			docInfo.submit();
		} catch (Exception e) {
			log.error("删除新闻索引错误。");
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
	/**
	 * Lists the current user's own drafts, 20 per page, filtered by name and date range.
	 */
	public ActionForward toNewDraftList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		// Runs before the "___" search parameters are read, so the filter and paging parameters
		// are handled the same way on each list page.
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String startDate = request.getParameter("___startDate");
		String endDate = request.getParameter("___endDate");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		HttpSession session=request.getSession();
		String userId=E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		int startRow = 0;
		// Page "3" gives startRow (3 - 1) * 20 = 40; a blank or missing page gives 0. A
		// non-numeric page throws here, outside the try.
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1)
					* 20;
		}
		try {
			NewsProxy newProxy=new NewsProxy();
			Sort sort=new Sort(request);
			// Without a sortName from the request, the list defaults to newest first by issueDate;
			// a given sortName is used with whatever sortType came along, even null.
			if(StringUtils.isNotBlank(sortName)){
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			}else{
				sort.setSortName("issueDate");
				sort.setSortType("desc");
			}
			// The count uses the same filters as the list query so the pagination matches the rows
			// shown.
			int resultCount=newProxy.getNewDraftListCount(userId,searchName,startDate,endDate);
			// Only the constructor's work with the request, the count and the page number is
			// wanted; the object itself is not kept.
			new PaginationInfo(request, resultCount,
					page);
			List newDraftList=newProxy
					.getNewDraftList(userId,startRow,sort.getSortName(),sort.getSortType(),searchName,startDate,endDate);
			// An empty result sets no attribute at all, so the page must treat a missing
			// newBaseList or newDraftList as no rows.
			if (newDraftList != null && newDraftList.size() > 0) {
				request.setAttribute("newDraftList", newDraftList);
			}
			returnUrl="toNewDraftList";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Lists published news visible to the current user, filtered by title, issuer, unit and date
	 * range, 20 per page.
	 */
	public ActionForward toNewBaseList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		String fname = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String issueUserId=StringUtils.trimToEmpty(request.getParameter("___issueUser"));
		String issueUnit=request.getParameter("___issueUnit");
		String startDate = request.getParameter("___startDate");
		String endDate = request.getParameter("___endDate");
		String issueUserName = "";
		try {
			// The issuer's name is shown back with a trailing comma, "Name,". A failed HrCache
			// lookup is caught and leaves the name empty, so the listing still runs.
			if(StringUtils.isNotEmpty(issueUserId)){
				HrUser issueUser=HrCache.getInstance().getUser(issueUserId);
				issueUserName = issueUser.getFname()+",";
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		String issueUnitName = "";
		try {
			if(StringUtils.isNotEmpty(issueUnit)){
				issueUnitName = issueUnit+",";
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1)
					* 20;
		}
		HttpSession session=request.getSession();
		String userId=E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			NewsProxy newProxy=new NewsProxy();
			Sort sort=new Sort(request);
			if(StringUtils.isNotBlank(sortName)){
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			}else{
				sort.setSortName("issueDate");
				sort.setSortType("desc");
			}
			int resultCount=newProxy.getNewListCount(userId,fname,startDate,endDate,issueUserId,issueUnit);
			new PaginationInfo(request, resultCount,
					page);
			List newBaseList=newProxy
					.getNewList(userId,startRow,sort.getSortName(),sort.getSortType(),fname,null,startDate,endDate,issueUserId,issueUnit);
			if (newBaseList != null && newBaseList.size() > 0) {
				request.setAttribute("newBaseList", newBaseList);
			}
			// The issuer id and both display names are returned so the search form can be redrawn
			// with the same filters.
			request.setAttribute("issueUserName", issueUserName);
			request.setAttribute("issueUserId", issueUserId);
			request.setAttribute("issueUnitName", issueUnitName);
			returnUrl="toNewBaseList";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Same filters and paging as toNewBaseList, but counts and lists through the manager queries
	 * and forwards to the manager page.
	 */
	public ActionForward toNewBaseManager(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		String fname = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String issueUserId=StringUtils.trimToEmpty(request.getParameter("___issueUser"));
		String issueUnit=request.getParameter("___issueUnit");
		String startDate = request.getParameter("___startDate");
		String endDate = request.getParameter("___endDate");
		String issueUserName = "";
		// Here the HrCache lookup is not inside a try; a null user only leaves the name empty.
		if(StringUtils.isNotEmpty(issueUserId)){
			HrUser issueUser=HrCache.getInstance().getUser(issueUserId);
			if(issueUser!=null){
				issueUserName = issueUser.getFname()+",";
			}
		}
		
		String issueUnitName = "";
		try {
			if(StringUtils.isNotEmpty(issueUnit)){
				issueUnitName = issueUnit+",";
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1)
					* 20;
		}
		HttpSession session=request.getSession();
		String userId=E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			NewsProxy newProxy=new NewsProxy();
			Sort sort=new Sort(request);
			if(StringUtils.isNotBlank(sortName)){
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			}else{
				sort.setSortName("issueDate");
				sort.setSortType("desc");
			}
			int resultCount=newProxy.getNewManagerListCount(userId,fname,startDate,endDate,issueUserId,issueUnit);
			new PaginationInfo(request, resultCount,
					page);
			List newBaseList=newProxy
					.getNewManagerList(userId,startRow,sort.getSortName(),sort.getSortType(),fname,startDate,endDate,issueUserId,issueUnit);
			if (newBaseList != null && newBaseList.size() > 0) {
				request.setAttribute("newBaseList", newBaseList);
			}
			request.setAttribute("issueUserName", issueUserName);
			request.setAttribute("issueUserId", issueUserId);
			request.setAttribute("issueUnitName", issueUnitName);
			returnUrl="toNewBaseManager";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	
	
	
	/**
	 * Loads one item into the request for editing. type "edit" opens the draft editor, "reIssue"
	 * the editor for a published item; any other type keeps the "error" forward even though the
	 * item was loaded.
	 */
	public ActionForward toUpdateNewBase(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String fid=request.getParameter("fid");
		String type=request.getParameter("type");
		try {
			NewsProxy newProxy=new NewsProxy();
			NewBase newBase=newProxy.getNewBaseById(fid);
			request.setAttribute("newBase", newBase);
			if(StringUtils.equalsIgnoreCase("edit", type)){
				returnUrl="toUpdateNewBase";
			}else if(StringUtils.equalsIgnoreCase("reIssue", type)){
				returnUrl="toReIssueNewBase";			
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Marks a news item deleted and removes it from the search index. Struts keeps one instance of
	 * an action, so synchronized makes all deleteNewBase calls take turns, and the isDel check and
	 * the delete cannot interleave between two requests for the same item.
	 */
	public synchronized ActionForward deleteNewBase(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid=request.getParameter("fid");
		NewBase newBase = null;
		try {
			NewsProxy newProxy=new NewsProxy();
			newBase  = newProxy.getNewBaseById(fid);
			// An item already marked deleted gets a failure flag and no log entry.
			if (!newBase.getIsDel()) {
				newProxy.deleteNewBase(newBase);
				deleteToSearch(newBase);
				OperateLogManager.addOperation(request, "删除新闻:"+newBase.getFname(), true,
	                    5);
				ResponseUtil.writeSuccess(response);
			} else {
				ResponseUtil.writeFailed(response);
			}
		} catch (Exception e) {
			// The failure is logged only when the item was loaded, since its title is needed for
			// the message.
			if (newBase != null) {
				OperateLogManager.addOperation(request, "删除新闻:"
						+ newBase.getFname(), false,
						5);
			}
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	/**
	 * Deletes a draft, but only for the user who issued it; anyone else, or an unknown fid, gets a
	 * failure flag. Unlike deleteNewBase it does not touch the search index or check isDel.
	 */
	public ActionForward deleteNewBaseDraft(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid=request.getParameter("fid");
		NewBase newBase=null;
		try {
			NewsProxy newProxy=new NewsProxy();
			newBase = newProxy.getNewBaseById(fid);
			String userId=E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
			if(newBase!=null&&StringUtils.equals(userId, newBase.getIssueUser())){
				newProxy.deleteNewBaseDraft(fid);
				OperateLogManager.addOperation(request, "删除新闻:"+newBase.getFname(), true,
	                    5);
				ResponseUtil.writeSuccess(response);
			} else {
				ResponseUtil.writeFailed(response);
			}
		} catch (Exception e) {
			if (newBase != null) {
				OperateLogManager.addOperation(request, "删除新闻:"
						+ newBase.getFname(), false,
						5);
			}
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * Publishes a stored draft by setting status 2 and saving it, then notifies readers with SMS
	 * turned off and adds it to the search index.
	 */
	public ActionForward issueNewBase(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid=request.getParameter("fid");
		NewBase newBase=null;
		try {
			NewsProxy newProxy=new NewsProxy();
			newBase = newProxy.getNewBaseById(fid);
			newBase.setStatus(2);
			newProxy.saveOrUpdateNewBase(newBase);
			newProxy.sendAttention(newBase, false);
			addToSearch(newBase);
			OperateLogManager.addOperation(request, "发布新闻:"+newBase.getFname(), true,
                    5);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			if (newBase != null) {
				OperateLogManager.addOperation(request, "发布新闻:"
						+ newBase.getFname(), false,
						5);
			}
			//写入失败标志
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Overwrites the editable fields of a published item from the form and re-indexes it. Status,
	 * issue date and issuer keep their stored values.
	 */
	public ActionForward reIssueNewBase(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		String content = request.getParameter("content");
		String ftype = request.getParameter("ftype");
		String issueUnit = request.getParameter("issueUnit");
		String hasAccessory = request.getParameter("hasAccessory");
		String introduce = request.getParameter("introduce");
		NewBase newBase = null;
		try {
			NewsProxy newProxy = new NewsProxy();
			newBase = newProxy.getNewBaseById(fid);
			if (newBase != null) {
				// A deleted item cannot be edited again: a failure flag is written and null is
				// returned instead of a forward.
				if (newBase.getIsDel()) {
					// 已删除的新闻不能被重发
					ResponseUtil.writeFailed(response);
					return null;
				}
			}
			newBase.setFname(fname);
			newBase.setContent(content);
			newBase.setFtype(new Integer(ftype));
			newBase.setIssueUnit(issueUnit);
			newBase.setHasAccessory(new Boolean(hasAccessory));
			newBase.setIntroduce(introduce);
			newProxy.saveOrUpdateNewBase(newBase);
			modifyToSearch(newBase);
			OperateLogManager.addOperation(request, "编辑已发布新闻:"
					+ newBase.getFname(), true,
					5);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			if (newBase != null) {
				OperateLogManager.addOperation(request, "编辑已发布新闻:"
						+ newBase.getFname(), false,
						5);
			}
			//写入失败标志
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Shows one item together with its neighbours for previous and next links.
	 */
	public ActionForward toSeeNewDetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String fid=request.getParameter("fid");
		HttpSession session=request.getSession();
		E3Server.getInstance().getSessionManager().getSession(session).getUserId();
		try {
			NewsProxy newProxy=new NewsProxy();
			NewBase newBase=newProxy.getNewBaseById(fid);
			// A deleted item is still shown, with placeholder title and content saying it was
			// deleted. The change only affects the copy put in the request; nothing is saved.
			if(newBase.getIsDel()){
				newBase.setContent("你所查看的新闻已删除");
				newBase.setFname("新闻已删除");
			}
			// The issue date goes to the query as text in this pattern, so it must match the
			// stored date format.
			SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// With the date as the second argument and the third null, the last element of the
			// result becomes "backwardNewBase"; the next call swaps the arguments and takes the
			// first element as "forwardNewBase".
			List backwardNewBaseList=newProxy.getNotReadNewBase(fid,fmt.format(newBase.getIssueDate()),null);
			if(backwardNewBaseList!=null&&backwardNewBaseList.size()>0){
				request.setAttribute("backwardNewBase", backwardNewBaseList.get(backwardNewBaseList.size()-1));
			}
			List forwardNewBaseList=newProxy.getNotReadNewBase(fid,null,fmt.format(newBase.getIssueDate()));
			if(forwardNewBaseList!=null&&forwardNewBaseList.size()>0){
				request.setAttribute("forwardNewBase", forwardNewBaseList.get(0));
			}
			
			request.setAttribute("newBase", newBase);
			returnUrl="toSeeNewBaseDetail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Entry point for viewing an item from another page: DispatchAction.dispatchMethod calls
	 * toSeeNewDetail by name on this same request, so both share one forward. A dispatch error is
	 * printed and null is returned.
	 */
	public ActionForward indexSeeNewDetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		ActionForward af=null;
		try {
			af=dispatchMethod(mapping, form, request, response, "toSeeNewDetail");
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return af;
	}
}

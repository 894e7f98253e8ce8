/*
 * Handles the announcement requests of a Struts DispatchAction, where every public method is a
 * handler picked by name and each one reads its inputs from request parameters and the session
 * user. List handlers ask EbbProxy first for a total count and then for one 20-row page, and store
 * the results as request attributes before forwarding to a named view. Write handlers change a
 * stored EbbBase, then submit or withdraw its full-text SearchDocInfo, record an operation-log
 * entry and answer through ResponseUtil. Issuing turns every receiver row into an attention
 * message, and viewing marks the caller's receiver row as read.
 */
package com.e3.model.ebb;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.EbbBase;
import com.e3.orm.e3.EbbReciever;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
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

public class EbbAction extends DispatchAction {

	/**
	 * Shared class logger; every catch block prints the stack trace into its error stream instead
	 * of rethrowing, so handlers fall through to their default forward or failure response.
	 */
	private static final Log log = LogFactory.getLog(EbbAction.class);

	/**
	 * 跳转到公告列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward toEbbBaseList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Stays "error" unless the whole try block completes, so any proxy failure forwards to the
		// error view.
		String returnUrl = "error";
		// 获取页面参数
		String userId = null;
		String page = null;
		String sortName = null;
		String sortType = null;
		int resultCount = 0;
		int start = 0;
		String searchName;
		String startTime;
		String endTime;
		String issueUnitId;
		String issueUnitName;

		// Restores the persisted search parameters into the request before the triple-underscore
		// search fields below are read.
		RequestUtil.findPresistParam(request);
		searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		startTime = request.getParameter("___startTime");
		endTime = request.getParameter("___endTime");
		issueUnitId = StringUtils.trimToEmpty(request
				.getParameter("___issueUnitId"));
		issueUnitName = "";
		// The unit name is only looked up when a unit filter was given; an empty filter leaves the
		// name empty and passes an empty unit id to the proxy.
		if (StringUtils.isNotEmpty(issueUnitId)) {
			HrUnit issueUnit = HrCache.getInstance().getUnit(issueUnitId);
			issueUnitName = issueUnit.getFname();
		}
		sortName = request.getParameter("sortName");
		sortType = request.getParameter("sortType");
		page = request.getParameter("page");
		HttpSession session = request.getSession();
		// Assumes a session entry exists for the current HTTP session; the user id scopes both the
		// count and the page query.
		userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();

		List ebbBaseList = null;
		// Converts the 1-based page number to a row offset of 20 rows per page, e.g. page 3 gives
		// (3 - 1) * 20 = 40; a missing page keeps offset 0.
		if (StringUtils.isNotBlank(page)) {
			start = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			EbbProxy ebbProxy = new EbbProxy();
			Sort sort = new Sort(request);
			// With no sortName the list falls back to newest first by issueDate, and sortType is
			// then ignored.
			if (StringUtils.isNotBlank(sortName)) {
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			} else {
				sort.setSortName("issueDate");
				sort.setSortType("desc");
			}
			// The count uses the same filters as the page query so the pagination totals match the
			// listed rows.
			resultCount = ebbProxy.getEbbBaseCountByUserId(userId, searchName,
					issueUnitId, startTime, endTime);
			// Built from the request, total count and page string; the instance is not kept by
			// this method.
			new PaginationInfo(request, resultCount, page);
			ebbBaseList = ebbProxy.getEbbBaseByUserId(userId, start, sort
					.getSortName(), sort.getSortType(), searchName,
					issueUnitId, startTime, endTime);
			// An empty result leaves the ebbBaseList attribute unset rather than setting an empty
			// list.
			if (ebbBaseList != null && ebbBaseList.size() > 0) {
				request.setAttribute("ebbBaseList", ebbBaseList);
			}
			request.setAttribute("issueUnitName", issueUnitName);
			request.setAttribute("issueUnitId", issueUnitId);
			returnUrl = "toEbbBaseList";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 我的公告
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showMyEbbList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Same flow as toEbbBaseList and the same view; the only difference is that the unit name
		// below gets a trailing comma.
		String returnUrl = "error";
		// 获取页面参数
		String userId = null;
		String page = null;
		String sortName = null;
		String sortType = null;
		int resultCount = 0;
		int start = 0;
		String searchName;
		String startTime;
		String endTime;
		String issueUnitId;
		String issueUnitName;

		RequestUtil.findPresistParam(request);

		searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		startTime = request.getParameter("___startTime");
		endTime = request.getParameter("___endTime");
		issueUnitId = StringUtils.trimToEmpty(request
				.getParameter("___issueUnitId"));
		issueUnitName = "";
		if (StringUtils.isNotEmpty(issueUnitId)) {
			HrUnit issueUnit = HrCache.getInstance().getUnit(issueUnitId);
			// The appended comma makes the name look like a one-item comma-separated list, e.g. a
			// unit named Sales is shown as "Sales,".
			issueUnitName = issueUnit.getFname() + ",";
		}
		sortName = request.getParameter("sortName");
		sortType = request.getParameter("sortType");
		page = request.getParameter("page");
		HttpSession session = request.getSession();
		userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();

		List ebbBaseList = null;
		if (StringUtils.isNotBlank(page)) {
			start = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			EbbProxy ebbProxy = new EbbProxy();
			Sort sort = new Sort(request);
			if (StringUtils.isNotBlank(sortName)) {
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			} else {
				sort.setSortName("issueDate");
				sort.setSortType("desc");
			}
			resultCount = ebbProxy.getEbbBaseCountByUserId(userId, searchName,
					issueUnitId, startTime, endTime);
			new PaginationInfo(request, resultCount, page);
			ebbBaseList = ebbProxy.getEbbBaseByUserId(userId, start, sort
					.getSortName(), sort.getSortType(), searchName,
					issueUnitId, startTime, endTime);
			if (ebbBaseList != null && ebbBaseList.size() > 0) {
				request.setAttribute("ebbBaseList", ebbBaseList);
			}
			request.setAttribute("issueUnitName", issueUnitName);
			request.setAttribute("issueUnitId", issueUnitId);
			returnUrl = "toEbbBaseList";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 跳转到公告发布以及草稿保存页面
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toSaveEbb(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Generates the announcement id up front, so the form and any uploads made before saving
		// already share the id that saveEbb later reads back as "fid".
		String returnUrl = "toSaveEbb";
		String fid = UUID.randomUUID().toString();
		request.setAttribute("fid", fid);
		return mapping.findForward(returnUrl);
	}

	/**
	 * 保存公告
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveEbb(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 获取页面参数
		String fid = request.getParameter("fid");
		// The id comes from the form, normally the one toSaveEbb generated, so saving the same id
		// again is left to EbbProxy.saveEbb.
		String fname = request.getParameter("ebbTitle");
		String content = request.getParameter("content");
		String ftype = request.getParameter("ftype");
		String issueUnit = request.getParameter("issueUnitId");
		String inceptUserIds = request.getParameter("inceptUserIds");
		String hasAccessory = request.getParameter("hasAccessory");// 是否包含附件
		String saveType = request.getParameter("saveType");
		// Boolean.valueOf yields false for a missing or non-"true" parameter, so SMS is only sent
		// when the form sends "true".
		Boolean isSendSms = Boolean.valueOf(request.getParameter("isSendSms"));//是否发短信
		String logMessage = "";
		// The log text is built before a blank title is replaced, so a blank title is logged as
		// the bare prefix; an unknown saveType leaves the log text empty.
		if (StringUtils.equalsIgnoreCase("save", saveType)) {
			logMessage = "保存公告草稿:" + fname;
		} else if (StringUtils.equalsIgnoreCase("autoSave", saveType)) {
			logMessage = "自动保存公告草稿:" + fname;
		} else if (StringUtils.equalsIgnoreCase("issue", saveType)) {
			logMessage = "发布公告:" + fname;
		} else if (StringUtils.equalsIgnoreCase("reIssue", saveType)) {
			logMessage = "重新发布公告:" + fname;
		} else if (StringUtils.equalsIgnoreCase("edit", saveType)) {
			logMessage = "编辑公告:" + fname;
		}
		// A blank title is replaced by the current time in the pattern shown, so drafts saved
		// without a title still get a distinct name.
		if (StringUtils.isBlank(fname)) {
			SimpleDateFormat fmt = new SimpleDateFormat(
					"yyyy年MM月dd日HH时mm分ss秒_自动保存");
			fname = fmt.format(new Date());
		}

		HttpSession session = request.getSession();
		String issueUser = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		// ftype and hasAccessory are parsed straight from the form; a missing ftype makes new
		// Integer throw before anything is saved, while new Boolean yields false for a missing
		// hasAccessory.
		EbbBase ebbBase = new EbbBase(fid, fname, content, new Integer(ftype),
				issueUnit, new Boolean(hasAccessory), Boolean.valueOf(false),
				issueUser, new Date());
		// One EbbReciever per comma-separated user id, each with a fresh id, the new
		// announcement's fid, unread and no read date; e.g. "u1,u2" gives two rows.
		Set ebbRecieverSet = new HashSet();
		if (StringUtils.isNotEmpty(inceptUserIds)) {
			String userIds[] = StringUtils.split(inceptUserIds, ",");
			for (int i = 0; i < userIds.length; i++) {
				String ebbRecieverUserId = userIds[i];
				String ebbRecieverFid = UUID.randomUUID().toString();
				EbbReciever ebbReciever = new EbbReciever(ebbRecieverFid, fid,
						ebbRecieverUserId, false, null);
				ebbRecieverSet.add(ebbReciever);
			}
		}
		ebbBase.setEbbRecieverSet(ebbRecieverSet);
		SearchDocInfo docInfo = null;
		// Only issue and reissue build a search document; drafts and edits are saved without
		// touching the index.
		if (StringUtils.equalsIgnoreCase("issue", saveType)
				|| StringUtils.equalsIgnoreCase("reissue", saveType)) { // 文档搜索保存
			log.debug("准备提交全文检索内容：");
			log.debug("ebbId :" + ebbBase.getFid());
			log.debug("ebbName : " + ebbBase.getFname());
			log.debug("ebbAccessory : " + ebbBase.getHasAccessory());
			// The only difference between the two branches is the action code passed to
			// SearchDocInfo: 2 here and 1 in the else branch.
			if (saveType.equals("reIssue")) {
				docInfo = new SearchDocInfo(
						"ebb",
						ebbBase.getFid(),
						false,
						2,
						ebbBase.getFname(),
						HrCache.getInstance().getUser(ebbBase.getIssueUserId())
								.getFname(), ebbBase.getIssueDate(), ebbBase
								.getContent(), inceptUserIds.split(","));
			} else {
				docInfo = new SearchDocInfo(
						"ebb",
						ebbBase.getFid(),
						false,
						1,
						ebbBase.getFname(),
						HrCache.getInstance().getUser(ebbBase.getIssueUserId())
								.getFname(), ebbBase.getIssueDate(), ebbBase
								.getContent(), inceptUserIds.split(","));
			}
			// Adds the issuing unit's name as an extra index field; this needs the unit id to
			// resolve in HrCache.
			docInfo.addField("issueunit", HrCache.getInstance().getUnit(
					ebbBase.getIssueUnit()).getFname());
			// An attachment failure is only logged, so the document is still submitted without it.
			if (ebbBase.getHasAccessory()) { // 是否有附件
				try {
					docInfo.addAccessory(ebbBase.getFid());
				} catch (Exception e) {
					log.error("公告附件保存错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
		}
		// Order matters: the record is saved first, then the index is submitted, then receivers
		// are notified, and the success log and response come last.
		try {
			EbbProxy ebbProxy = new EbbProxy();
			log.debug("ebb fid : " + ebbBase.getFid());
			// The receiver ids are passed along with the record that already carries
			// ebbRecieverSet.
			ebbProxy.saveEbb(ebbBase, inceptUserIds);
			// Index submission failures are logged and swallowed, so a saved announcement still
			// reports success without a search entry.
			if (docInfo != null) {
				try {
					docInfo.submit(); // 进行全文检索回调
				} catch (Exception e) {
					log.error("公告检索建立错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			// Notifications go only to receivers built from this request's inceptUserIds; an
			// exception here reaches the outer catch and reports failure even though the record is
			// already saved.
			if (StringUtils.equalsIgnoreCase("issue", saveType)
					|| StringUtils.equalsIgnoreCase("reIssue", saveType)) {
				sendAttention(ebbBase, ebbRecieverSet, isSendSms);
			}
			// The final argument 4 is passed unchanged to every operation-log call in this class;
			// success and failure differ only in the boolean.
			OperateLogManager.addOperation(request, logMessage, true, 4);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, logMessage, false, 4);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// Returns a forward for a null name after the response has already been written.
		return mapping.findForward(null);
	}

	/**
	 * 给公告的接收人发送提醒
	 */
	private void sendAttention(EbbBase ebbBase, Set ebbRecieverSet, Boolean isSendSms) {
		// Builds one AttentionBase per receiver and hands the whole list to AttentionProxy in a
		// single sendAttention call; an empty receiver set sends an empty list.
		AttentionProxy aProxy = new AttentionProxy();
		List<AttentionBase> attentions = new ArrayList<AttentionBase>();
		Iterator it = ebbRecieverSet.iterator();
		while (it.hasNext()) {
			EbbReciever ebbReciever = (EbbReciever) it.next();
			AttentionBase attention = new AttentionBase();
			attention.setUserid(ebbReciever.getUserId());
			attention.setContent(ebbBase.getContent());
			attention.setFid(UUID.randomUUID().toString());
			// The memo is the HTML content converted to plain text and cut to its first 200
			// characters, while content keeps the full HTML.
			attention.setMemo(StringUtils.substring(CommonUtils.getHtmlToText(ebbBase.getContent()), 0, 200));
			attention.setTitle("公告：" + ebbBase.getFname());
			attention.setMessagetype("20");
			// Links the message back to the announcement by its fid; the url is left empty.
			attention.setRelativeId(ebbBase.getFid());
			attention.setSenddate(ebbBase.getIssueDate());
			attention.setSenderid(ebbBase.getIssueUserId());
			attention.setMessagetype("20");
			attention.setUrl("");//提醒跳转的url
			attention.setIsSendSms(isSendSms);//是否发短信
			attentions.add(attention);
		}
		aProxy.sendAttention(attentions);//发送提醒
	}

	public ActionForward toEbbDraftList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// Lists the current user's drafts with the same page offset and default sort as the
		// announcement lists, but without a unit filter.
		String returnUrl = "error";
		// 获取页面参数
		String userId = null;
		String page = null;
		String sortName = null;
		String sortType = null;
		int resultCount = 0;
		int start = 0;
		/** 通知标题 */
		String searchName;
		/** 下达开始时间 */
		String startTime;
		/** 下达截止时间 */
		String endTime;

		RequestUtil.findPresistParam(request);
		searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		startTime = request.getParameter("___startTime");
		endTime = request.getParameter("___endTime");

		sortName = request.getParameter("sortName");
		sortType = request.getParameter("sortType");
		page = request.getParameter("page");
		HttpSession session = request.getSession();
		userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();

		// Same paging rule as the other lists: offset = (page - 1) * 20, e.g. page 2 starts at row
		// 20.
		if (StringUtils.isNotBlank(page)) {
			start = (Integer.parseInt(page) - 1) * 20;
		}
		List ebbDraftList = null;
		try {
			EbbProxy ebbProxy = new EbbProxy();
			Sort sort = new Sort(request);
			if (StringUtils.isNotBlank(sortName)) {
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			} else {
				sort.setSortName("issueDate");
				sort.setSortType("desc");
			}
			resultCount = ebbProxy.getEbbDraftCount(userId, searchName,
					startTime, endTime);
			new PaginationInfo(request, resultCount, page);
			ebbDraftList = ebbProxy.getEbbDraftList(userId, start, sort
					.getSortName(), sort.getSortType(), searchName, startTime,
					endTime);
			// An empty draft page leaves the ebbDraftList attribute unset.
			if (ebbDraftList != null && ebbDraftList.size() > 0) {
				request.setAttribute("ebbDraftList", ebbDraftList);
			}
			returnUrl = "toEbbDraftList";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 重新发布公告
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward reIssueEbb(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 获取页面参数
		String fid = request.getParameter("fid");
		try {
			EbbProxy ebbProxy = new EbbProxy();
			// The record is loaded, given ftype 2 and saved again with null receiver ids, so the
			// stored receiver rows are reused as they are.
			EbbBase ebbBase = ebbProxy.getEbbById(fid);
			ebbBase.setFtype(2);
			ebbProxy.saveEbb(ebbBase, null);

			log.debug("准备修改公告全文检索内容：");
			log.debug("ebbId :" + ebbBase.getFid());
			log.debug("ebbName : " + ebbBase.getFname());
			log.debug("ebbAccessory : " + ebbBase.getHasAccessory());
			// Resubmits the index entry with action code 2 and an empty receiver list; unlike
			// issueEbb this handler sends no attention messages and writes no operation log.
			SearchDocInfo docInfo = new SearchDocInfo(
					"ebb",
					ebbBase.getFid(),
					false,
					2,
					ebbBase.getFname(),
					HrCache.getInstance().getUser(ebbBase.getIssueUserId())
							.getFname(), ebbBase.getIssueDate(), ebbBase
							.getContent(), new ArrayList<String>() {
					});
			docInfo.addField("issueunit", HrCache.getInstance().getUnit(
					ebbBase.getIssueUnit()).getFname());
			if (ebbBase.getHasAccessory()) { // 是否有附件
				try {
					docInfo.addAccessory(ebbBase.getFid());
				} catch (Exception e) {
					log.error("公告附件保存错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			try {
				// A failed index submission is logged but still ends in writeSuccess, because the
				// save above has already happened.
				docInfo.submit(); // 进行全文检索回调
			} catch (Exception e) {
				log.error("公告检索修改错误");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 发布公告
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward issueEbb(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 获取页面参数
		String fid = request.getParameter("fid");
		// Declared outside the try so the catch can log the failure with the title when loading
		// succeeded.
		EbbBase ebbBase = null;
		try {
			EbbProxy ebbProxy = new EbbProxy();
			ebbBase = ebbProxy.getEbbById(fid);
			// Publishes a stored draft: ftype is set to 2 and saved with null receiver ids, so the
			// receivers chosen when the draft was saved are kept.
			ebbBase.setFtype(2);
			ebbProxy.saveEbb(ebbBase, null);
			// Notifies the receiver rows stored with the draft, always without SMS.
			sendAttention(ebbBase, ebbBase.getEbbRecieverSet(), false);
			// The success log entry is written before the index is submitted, so an index failure
			// does not change it.
			OperateLogManager.addOperation(request, "发布公告:"
					+ ebbBase.getFname(), true, 4);
			log.debug("准备修改公告全文检索内容：");
			log.debug("ebbId :" + ebbBase.getFid());
			log.debug("ebbName : " + ebbBase.getFname());
			log.debug("ebbAccessory : " + ebbBase.getHasAccessory());
			SearchDocInfo docInfo = new SearchDocInfo(
					"ebb",
					ebbBase.getFid(),
					false,
					2,
					ebbBase.getFname(),
					HrCache.getInstance().getUser(ebbBase.getIssueUserId())
							.getFname(), ebbBase.getIssueDate(), ebbBase
							.getContent(), new ArrayList<String>() {
					});
			docInfo.addField("issueunit", HrCache.getInstance().getUnit(
					ebbBase.getIssueUnit()).getFname());
			if (ebbBase.getHasAccessory()) { // 是否有附件
				try {
					docInfo.addAccessory(ebbBase.getFid());
				} catch (Exception e) {
					log.error("公告附件保存错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			try {
				docInfo.submit(); // 进行全文检索回调
			} catch (Exception e) {
				log.error("公告检索修改错误");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			// If loading itself failed there is no title to log, so no failure entry is written.
			if (ebbBase != null) {
				OperateLogManager.addOperation(request, "发布公告:"
						+ ebbBase.getFname(), false, 4);
			}
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 跳转到公告修改页面
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toUpdateEbb(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		// 获取页面参数
		String fid = request.getParameter("fid");
		String type = request.getParameter("type");
		try {
			EbbProxy ebbProxy = new EbbProxy();
			// Prepares the edit or reissue form from the stored record; the view is chosen by the
			// type parameter below.
			EbbBase ebbBase = ebbProxy.getEbbById(fid);
			String issueUnitId = "";
			String issueUnitName = "";
			StringBuffer userNames = new StringBuffer("");
			StringBuffer userIds = new StringBuffer("");
			// A non-empty issue unit is resolved in HrCache; its name gets a trailing comma to
			// match the comma-list form used by the unit fields.
			if (StringUtils.isNotEmpty(ebbBase.getIssueUnit())) {
				HrUnit issueUnit = HrCache.getInstance().getUnit(
						ebbBase.getIssueUnit());
				issueUnitId = issueUnit.getFid();
				issueUnitName = issueUnit.getFname() + ",";
			}
			if (ebbBase.getEbbRecieverSet() != null
					&& ebbBase.getEbbRecieverSet().size() > 0) {
				// Builds parallel comma-separated id and name strings from the receiver rows, each
				// entry followed by a comma, e.g. receivers u1 and u2 give "u1,u2," and their two
				// names likewise.
				Iterator iter = ebbBase.getEbbRecieverSet().iterator();
				while (iter.hasNext()) {
					EbbReciever ebbReciever = (EbbReciever) iter.next();
					userIds.append(ebbReciever.getUserId());
					if (StringUtils.isNotEmpty(userIds.toString())) {
						userIds.append(",");
					}
					HrUser user = HrCache.getInstance().getUser(
							ebbReciever.getUserId());
					userNames.append(user.getFname() + ",");
				}
			}
			request.setAttribute("issueUnitName", issueUnitName);
			request.setAttribute("issueUnitId", issueUnitId);
			request.setAttribute("userNames", userNames.toString());
			request.setAttribute("userIds", userIds.toString());
			request.setAttribute("ebbBase", ebbBase);
			// Only "edit" and "reissue" (case-insensitive) reach a view; any other type keeps
			// returnUrl at "error" even though the attributes were set.
			if (StringUtils.equalsIgnoreCase(type, "edit")) {
				returnUrl = "toUpdateEbb";
			} else if (StringUtils.equalsIgnoreCase(type, "reissue")) {
				returnUrl = "toReIssueEbb";
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}


	/**
	 * 修改公告
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward updateEbb(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";

		return mapping.findForward(returnUrl);
	}

	/**
	 * 删除公告
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteEbb(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 获取页面参数
		String fid = request.getParameter("fid");
		// The proxy is created outside the try, so a constructor failure is not caught here.
		EbbProxy ebbProxy = new EbbProxy();
		EbbBase ebbBase = null;
		try {
			ebbBase = ebbProxy.getEbbById(fid);
			// A missing announcement skips deletion, logging and indexing but still reaches
			// writeSuccess below.
			if (ebbBase != null) {
				ebbProxy.deleteEbbBase(fid);
				OperateLogManager.addOperation(request, "删除公告:"
						+ ebbBase.getFname(), true, 4);
				log.debug("准备删除公告全文检索内容：");
				log.debug("ebbId :" + ebbBase.getFid());
				log.debug("ebbName : " + ebbBase.getFname());
				log.debug("ebbAccessory : " + ebbBase.getHasAccessory());
				// Action code 3 with only the type and id asks the index to drop the document; the
				// same call appears in stopEbb.
				SearchDocInfo docInfo = new SearchDocInfo(
						"ebb", ebbBase.getFid(), false,
						3, null, null, null,
						null, new ArrayList<String>() {
						});
				try {
					docInfo.submit(); // 进行全文检索回调
				} catch (Exception e) {
					log.error("公告检索删除错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			if (ebbBase != null) {
				OperateLogManager.addOperation(request, "删除公告:"
						+ ebbBase.getFname(), false, 4);
			}
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 转发到公告详情
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toSeeEbbDetailByIndex(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		ActionForward af = null;
		try {
			// Delegates through DispatchAction.dispatchMethod to toSeeEbbDetail with the same
			// arguments; if that throws, the exception is logged and null is returned.
			af = dispatchMethod(mapping, form, request, response,
					"toSeeEbbDetail");
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return af;
	}

	public ActionForward toSeeEbbDetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		// 获取页面参数
		String fid = request.getParameter("fid");

		HttpSession session = request.getSession();
		// The session user decides whose receiver row is marked read and which unread neighbours
		// are looked up.
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		try {
			EbbProxy ebbProxy = new EbbProxy();
			EbbBase ebbBase = ebbProxy.getEbbById(fid);
			// A deleted announcement or one with ftype 3, the value stopEbb writes, gets the
			// cantSee flag and leaves the read state untouched.
			if (ebbBase.getIsDel()
					|| ebbBase.getFtype().intValue() == 3) {
				request.setAttribute("cantSee", "cantSee");
			} else {
				// 超级管理员看的公告不改变其阅读状态
				if (!StringUtils.equalsIgnoreCase(userId, "admin")) {
					EbbReciever ebbReciever = ebbProxy.getEbbReciever(userId,
							ebbBase.getFid());
					// Users without a receiver row for this announcement simply see it without any
					// update.
					if (ebbReciever != null) {
						ebbReciever.setHasRead(true);
						ebbReciever.setReadDate(new Date());
						ebbProxy.updateObject(ebbReciever);
					}
				}
			}
			// The issue date is formatted to seconds and used as the lower bound for one neighbour
			// query and the upper bound for the other.
			SimpleDateFormat fmt = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			List backwardEbbBaseList = ebbProxy.getNotReadEbbBase(userId, fid,
					fmt.format(ebbBase.getIssueDate()), null);
			if (backwardEbbBaseList != null
					&& backwardEbbBaseList.size() > 0) {
				// Of the unread announcements after this one's issue date, the last list element
				// is kept as the backward link.
				request.setAttribute("backwardEbbBase", backwardEbbBaseList
						.get(backwardEbbBaseList.size() - 1));
			}
			List forwardEbbBaseList = ebbProxy.getNotReadEbbBase(userId, fid,
					null, fmt.format(ebbBase.getIssueDate()));
			if (forwardEbbBaseList != null && forwardEbbBaseList.size() > 0) {
				// Of the unread announcements before this one's issue date, the first list element
				// is kept as the forward link.
				request.setAttribute("forwardEbbBase", forwardEbbBaseList
						.get(0));
			}

			if (ebbBase.getIsDel()
					|| ebbBase.getFtype().intValue() == 3) {
				request.setAttribute("cantSee", "cantSee");
			}
			// The record is exposed even when cantSee is set, so the view decides what to hide.
			request.setAttribute("ebbBase", ebbBase);
			returnUrl = "toSeeEbbBaseDetail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 公告管理，所有公告
	 * 
	 * @param request
	 * @return
	 */
	public ActionForward toEbbBaseManager(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Unlike the two user lists, this one uses the ListByUserId proxy calls; the user id is
		// still passed along.
		String returnUrl = "error";
		// 获取页面参数
		String userId = null;
		String page = null;
		String sortName = null;
		String sortType = null;
		int resultCount = 0;
		int start = 0;
		String searchName;
		String startTime;
		String endTime;
		String issueUnitId;
		String issueUnitName;

		RequestUtil.findPresistParam(request);

		searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		startTime = request.getParameter("___startTime");
		endTime = request.getParameter("___endTime");
		issueUnitId = StringUtils.trimToEmpty(request
				.getParameter("___issueUnitId"));
		issueUnitName = "";
		if (StringUtils.isNotEmpty(issueUnitId)) {
			HrUnit issueUnit = HrCache.getInstance().getUnit(issueUnitId);
			issueUnitName = issueUnit.getFname() + ",";
		}

		sortName = request.getParameter("sortName");
		sortType = request.getParameter("sortType");
		// The default sort is settled here, before the try, so the Sort branch below always
		// receives a non-blank name.
		if (StringUtils.isNotBlank(sortName)) {
			sortName = request.getParameter("sortName");
			sortType = request.getParameter("sortType");
		} else {
			sortName = "issueDate";
			sortType = "desc";
		}

		page = request.getParameter("page");

		HttpSession session = request.getSession();
		userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();

		List ebbBaseList = null;
		if (StringUtils.isNotBlank(page)) {
			start = (Integer.parseInt(page) - 1) * 20;
		}
		try {
			EbbProxy ebbProxy = new EbbProxy();
			Sort sort = new Sort(request);
			if (StringUtils.isNotBlank(sortName)) {
				sort.setSortName(sortName);
				sort.setSortType(sortType);
			} else {
				sort.setSortName("issueDate");
				sort.setSortType("desc");
			}
			resultCount = ebbProxy.getEbbBaseListCountByUserId(userId,
					searchName, issueUnitId, startTime, endTime);
			new PaginationInfo(request, resultCount, page);
			// Passes the local sort values directly rather than reading them back from the Sort
			// object.
			ebbBaseList = ebbProxy.getEbbBaseListByUserId(userId, start,
					sortName, sortType, searchName, issueUnitId, startTime,
					endTime);
			if (ebbBaseList != null && ebbBaseList.size() > 0) {
				request.setAttribute("ebbBaseList", ebbBaseList);
			}
			request.setAttribute("issueUnitName", issueUnitName);
			request.setAttribute("issueUnitId", issueUnitId);
			returnUrl = "toEbbBaseManager";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 获取当前用户未读取的公告列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showHasnotReadEbbs(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		// Shows the unread announcements with the newest one opened, and that one alone is marked
		// read by the steps below.
		String userId = RequestUtil.getUserId(request);
		EbbProxy ebbProxy = new EbbProxy();
		UploadProxy uploadProxy = new UploadProxy();
		try {
			List<EbbBase> ebbs = ebbProxy.findHasnotReadEbbs(userId);
			if (ebbs != null && ebbs.size() > 0) {
				// Sorts by issueDate so that the first element, used as the opened announcement,
				// is the most recent one.
				ebbs = Sort.reversedSort(ebbs, "issueDate");
				EbbBase topEbb = ebbs.get(0);
				request.setAttribute("ebbs", ebbs);
				request.setAttribute("ebbBase", topEbb);
				// Only the top announcement is marked read; the others in the list stay unread.
				EbbReciever ebbReciever = ebbProxy.getEbbReciever(userId, topEbb
						.getFid());
				if (ebbReciever != null) {
					ebbReciever.setHasRead(true);
					ebbReciever.setReadDate(new Date());
					ebbProxy.updateObject(ebbReciever);
				}
				// 获取附件
				if (topEbb.getHasAccessory()) {
					List<AccessoryBase> accessorys = uploadProxy
							.getAccessorys(topEbb.getFid());
					if (accessorys != null && accessorys.size() > 0) {
						request.setAttribute("accessorys", accessorys);
					}
				}
			} else {
				// An empty result still sets an empty EbbBase so the view has an ebbBase attribute
				// to read.
				request.setAttribute("ebbBase", new EbbBase());
			}
			returnUrl = "noReadList";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 获取未読公告数目
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getNoReadEbbCount(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		// Writes the unread count as plain text, e.g. "3", and "0" when the list is null or empty.
		String userId = RequestUtil.getUserId(request);
		EbbProxy proxy = new EbbProxy();
		try
		{
			List<EbbBase> ebbs = proxy.findHasnotReadEbbs(userId);
			if(ebbs != null && ebbs.size() > 0)
			{
				ResponseUtil.write(response, String.valueOf(ebbs.size()));
			}
			else
			{
				ResponseUtil.write(response, "0");
			}
		} 
		catch (Exception e)
		{
			// On failure nothing is written to the response.
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// Returning null tells Struts the response is complete and no forward is needed.
		return null;
	}

	/**
	 * 查看公告详情
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward viewEbbDetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String ebbId = request.getParameter("ebbId");
		String userId = RequestUtil.getUserId(request);
		EbbProxy proxy = new EbbProxy();
		UploadProxy uploadProxy = new UploadProxy();
		try {
			EbbBase ebb = proxy.getEbbById(ebbId);
			// Only a non-deleted announcement with ftype 2 is shown; anything else gets the plain
			// text "cantSee" and no JSON.
			if (ebb.getIsDel()
					|| ebb.getFtype().intValue() != 2) {
				ResponseUtil.write(response, "cantSee");
				return null;
			} else {
				// Opening the detail marks the caller's receiver row as read, with no exception
				// for any user id.
				EbbReciever ebbReciever = proxy.getEbbReciever(userId, ebb
						.getFid());
				if (ebbReciever != null) {
					ebbReciever.setHasRead(true);
					ebbReciever.setReadDate(new Date());
					proxy.updateObject(ebbReciever);
				}
			}
			// Row template for attachment beans; each row carries the attachment id, logical file
			// name and size as strings.
			String propertyNames[] = { "fid", "fileName", "fileSize" };
			int propertyTypes[] = { 1, 1, 1, 1 };
			BeanWrapper ebbBeanWrapper = BeanWrapperUtil.buildBeanWrapper(
					propertyNames, propertyTypes);
			FormValue formValue = new FormValue();
			formValue.addValue("fid", ebb.getFid());
			formValue.addValue("fname", ebb.getFname());
			formValue.addValue("content", ebb.getContent());
			formValue.addValue("issueDate", ebb.getIssueDate());
			// The issue unit must resolve in HrCache, or the lookup throws and the catch writes a
			// failure.
			formValue.addValue("unitName",HrCache.getInstance().getUnit(ebb.getIssueUnit()).getFname());
			JsonResult jsResult = new JsonResult();
			// Asks the JSON output to render issueDate in the pattern shown, without zero padding,
			// e.g. 5 March.
			jsResult.addFormatValue("issueDate","yyyy年M月d日");
			jsResult.setFormValue(formValue);
			// The attachment table named "accessorys" is added only when hasAccessory is true;
			// otherwise the JSON holds only the form values.
			if (ebb.getHasAccessory()) {// 附件
				List<AccessoryBase> accessorys = uploadProxy.getAccessorys(ebb
						.getFid());
				List accessoryBeans = new ArrayList();
				for (AccessoryBase accessory : accessorys) {
					Bean bean = ebbBeanWrapper.getBean("ebbBase");
					bean.setString("fid",accessory.getFid());
					bean.setString("fileName",accessory.getLogicName());
					bean.setString("fileSize",accessory.getFsize());
					accessoryBeans.add(bean);
				}
				TableValue accessoryList = new TableValue();
				accessoryList.setDatasetName("accessorys");
				accessoryList.setTableDatas(accessoryBeans);
				jsResult.addTableValue(accessoryList);
			}
			ResponseUtil.write(response, jsResult.toJsonString());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * 公告终止
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward stopEbb(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 获取页面参数
		String fid = request.getParameter("fid");
		EbbProxy ebbProxy = new EbbProxy();
		EbbBase ebbBase = null;
		try {
			// Ends an announcement without deleting it: ftype becomes 3 and the object is updated,
			// which toSeeEbbDetail and ebbOperateCheck then report as ended.
			ebbBase = ebbProxy.getEbbById(fid);
			ebbBase.setFtype(3);
			ebbProxy.updateObject(ebbBase);
			if (ebbBase != null) {
				log.debug("准备删除公告全文检索内容：");
				log.debug("ebbId :" + ebbBase.getFid());
				log.debug("ebbName : " + ebbBase.getFname());
				log.debug("ebbAccessory : " + ebbBase.getHasAccessory());
				// Withdraws the search document with the same action-3 call used by deleteEbb, so
				// an ended announcement no longer turns up in full-text search.
				SearchDocInfo docInfo = new SearchDocInfo(
						"ebb", ebbBase.getFid(), false,
						3, null, null, null,
						null, new ArrayList<String>() {
						});
				try {
					docInfo.submit(); // 进行全文检索回调
				} catch (Exception e) {
					log.error("公告检索删除错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
			// Logged with the 终止 prefix, which separates this from deletion in the operation log.
			OperateLogManager.addOperation(request, "终止公告:"
					+ ebbBase.getFname(), true, 4);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			if (ebbBase != null) {
				OperateLogManager.addOperation(request, "终止公告:"
						+ ebbBase.getFname(), false, 4);
			}
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 公告阅读统计
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toEbbReadList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String ebbId = request.getParameter("ebbId");
		EbbProxy proxy = new EbbProxy();
		try {
			// Loads only the announcement itself; the reader rows are fetched separately by
			// searchEbbReadList.
			EbbBase ebb = proxy.getEbbById(ebbId);
			request.setAttribute("ebb",ebb);
			returnUrl = "toEbbReadList";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		return mapping.findForward(returnUrl);
	}

	public ActionForward searchEbbReadList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Returns the reader list of one announcement as JSON, paged 20 rows at a time and sorted
		// by userName ascending unless sortName is given.
		String ebbId = request.getParameter("ebbId");
		String sortName;
		String sortType;
		String page;
		int start = 0;
		sortName = request.getParameter("sortName");
		sortType = request.getParameter("sortType");
		page = request.getParameter("page");

		// Offset rule as elsewhere: page 4 gives (4 - 1) * 20 = 60.
		if (StringUtils.isNotBlank(page)) {
			start = (Integer.parseInt(page) - 1) * 20;
		}
		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("userName");
			sort.setSortType("asc");
		}
		int readCount = 0;
		int noReadCount = 0;
		List<EbbReciever> ebbRecieverList = null;
		try {
			EbbProxy proxy = new EbbProxy();
			// Read and unread counts are fetched separately; their sum is the pagination total,
			// e.g. 12 read and 8 unread give 20 rows in all.
			noReadCount = proxy.getEbbRecieverCount(ebbId, false);
			readCount = proxy.getEbbRecieverCount(ebbId, true);
			// Any proxy failure writes a failure response and returns at once, before any JSON is
			// built.
			ebbRecieverList = proxy.getEbbReciever(ebbId, start, sort);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		String property[] = { "ebbId", "userName", "readState", "readDate" };
		int propertyType[] = { 1, 1, 1, 1 };
		List<Bean> ebbRecievers = new ArrayList<Bean>();
		BeanWrapper ebbRecieverWrapper = BeanWrapperUtil.buildBeanWrapper(
				property, propertyType);
		if (ebbRecieverList != null && ebbRecieverList.size() > 0) {
			try {
				for (EbbReciever ebb : ebbRecieverList) {
					Bean bean = ebbRecieverWrapper.getBean("ebb");
					bean.setString("ebbId", ebb.getEbbId());
					HrUser user = HrCache.getInstance().getUser(ebb.getUserId());
					// A receiver whose user is no longer in HrCache is listed with an empty name
					// instead of failing the whole response.
					if(user != null)
					{
						bean.setString("userName", user.getFname());	
					}
					else
					{
						bean.setString("userName", "");
					}
					// The read flag is turned into display text, so clients receive 已阅读 or 未阅读
					// rather than a boolean.
					if (ebb.getHasRead()) {
						bean.setString("readState", "已阅读");
					} else {
						bean.setString("readState", "未阅读");
					}
					// The read date is formatted with the second pattern in
					// Constants.simpleDateFormate.
					bean.setString("readDate", CommonUtils
							.format(ebb.getReadDate(),
									Constants.simpleDateFormate[1]));
					ebbRecievers.add(bean);
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
		}
		// Pagination is computed after the rows are built, from the summed total and the raw page
		// string.
		PaginationInfo pageInfo = new PaginationInfo(request, readCount
				+ noReadCount, page);
		TableValue table = new TableValue();
		table.setDatasetName("ebbRecievers");
		table.setPageInfos(pageInfo);
		table.setSort(sort);
		table.setTableDatas(ebbRecievers);
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		// The page index and neighbour indexes are echoed back so the client can draw its pager.
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		// readCount is sent alongside the total so the client can show read against all receivers.
		formValue.addValue("readCount", readCount);
		formValue.addValue("allCount", pageInfo.getResultCount());
		JsonResult jsonResult = new JsonResult();
		jsonResult.addTableValue(table);
		jsonResult.setFormValue(formValue);
		jsonResult.addFormatValue("userId", "username");
		try {
			ResponseUtil.write(response, jsonResult.toJsonString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * ajax判断公告是否已经删除/终止
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward ebbOperateCheck(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		String ebbId = request.getParameter("ebbId");
		EbbProxy proxy = new EbbProxy();
		try
		{
			// Reports the state as text: "del" for a deleted record, "over" for ftype 3, otherwise
			// the standard success response.
			EbbBase ebbBase = proxy.getEbbById(ebbId);
			// The deleted check comes first, so a record that is both deleted and ended answers
			// "del".
			if(ebbBase.getIsDel())
			{
				ResponseUtil.write(response, "del");
			}
			else if(ebbBase.getFtype().intValue() == 3)
			{
				ResponseUtil.write(response, "over");
			}
			else
			{
				ResponseUtil.writeSuccess(response);
			}
		}
		catch(Exception e)
		{
			// A missing record or failed lookup ends here as a failure response.
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
}

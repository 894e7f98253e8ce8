/*
 * Struts dispatch action behind a calendar widget's data feed and edits, the home-page schedule
 * and note lists, note creation and search, and a day view of unfinished schedules. Calendar reads
 * and writes enter through actionDispatcher, which either lists events as XML or hands off to
 * createEvent, modifyEvent or deleteEvent according to the editor status posted for the event id;
 * those three answer with a one-element XML action document through updateCallBack. The other
 * entry points build HTML list fragments, JSON from wrapped beans, or a JavaScript-style object
 * string, and write them through ResponseUtil. Storage goes through ScheduleProxy, reminders
 * through AttentionProxy, user and unit names through HrCache, and calendar edits are also pushed
 * to full-text search with SearchDocInfo. The only instance state is the output encoding and one
 * shared date formatter, which is locked around every use because requests can reach the same
 * action instance concurrently.
 */
package com.e3.model.schedule;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.NotePaperBase;
import com.e3.orm.e3.ScheduleBase;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.SearchDocInfo;
import com.e3.pubsub.Tree;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ScheduleAction extends DispatchAction {
	private static final Log log = LogFactory.getLog(ScheduleAction.class);

	/**
	 * Charset written both into the Content-type header and into the XML prolog by
	 * outputScheduleDataAsXml and updateCallBack, so the two always agree.
	 */
	private String encoding = "utf-8";
	/**
	 * One pattern serves both directions: widget dates such as yyyy-MM-dd HH:mm are parsed with
	 * it, and stored dates are formatted back with it, so seconds never reach the widget.
	 */
	private SimpleDateFormat scheduleDateXmlFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * SimpleDateFormat keeps mutable parsing state and Struts reuses an action instance across
	 * requests, so the shared formatter is locked for the duration of each parse.
	 */
	private Date parseScheduleDate(String text) throws ParseException {
		synchronized (scheduleDateXmlFormat) {
			return scheduleDateXmlFormat.parse(text);
		}
	}

	/**
	 * Same lock as parseScheduleDate; both methods must synchronize on the same object, or a
	 * concurrent parse and format could corrupt each other's result.
	 */
	private String formatScheduleDate(Date date) {
		synchronized (scheduleDateXmlFormat) {
			return scheduleDateXmlFormat.format(date);
		}
	}

	/**
	 * request.getSession() creates a session when none exists, and the session manager then maps
	 * it to the logged-in user's id.
	 */
	protected String getCurrentUserId(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String currentUserId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		return currentUserId;
	}

	/**
	 * Any failure during the cache lookup, for example an id the cache does not know, is swallowed
	 * and leaves the empty string as the result.
	 */
	protected String getCurrentUserName(String userId) {
		String userName = "";
		try {
			userName = HrCache.getInstance().getUser(userId).getFname();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userName;
	}

	/**
	 * Makes text safe to place inside HTML attributes and element bodies built by the list methods
	 * below; null, empty or all-whitespace input is returned unchanged, and any exception returns
	 * the input untouched.
	 */
	public String processSpecialWordsInContent(String content) {
		String originalText = content;
		try {

			if (content == null || "".equals(content.trim())) {
				return content;
			}

			// 换行符\n|\r
			String enterStr = "[\\n\\r]";
			// 半角双引号"
			String doubleQuote = "\"";
			// 半角单引号'
			String singleQuote = "'";
			// 半角小于号<
			String leftQuote = "<";
			// 半角大于号>
			String rightQuote = ">";

			// Newlines are removed first, then the four markup characters become entities;
			// replaceAll takes regular expressions, and none of these four characters is special
			// in one. Example: a line break followed by say "hi" <b> becomes say &quot;hi&quot;
			// &lt;b&gt; on one line.
			return originalText.replaceAll(enterStr, "")
					.replaceAll(doubleQuote, "&quot;")
					.replaceAll(singleQuote, "&#039;")
					.replaceAll(leftQuote, "&lt;")
					.replaceAll(rightQuote, "&gt;");
		} catch (Exception e) {
			return originalText;
		}
	}

	/**
	 * Replies with the plain text "1" when a stored schedule with a non-null fid exists for the
	 * given id, otherwise "0"; a lookup error also answers "0".
	 */
	public ActionForward checkScheduleIsNew(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");
		try {
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			ScheduleBase scheduleBase = scheduleProxy.getScheduleBaseById(fid);
			if (scheduleBase != null && scheduleBase.getFid() != null) {
				// 编辑
				ResponseUtil.write(response, "1");
			} else {
				// 新增
				ResponseUtil.write(response, "0");
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.write(response, "0");
		}
		return mapping.findForward(null);
	}

	/**
	 * 该方法整合dhtmlXScheduler组件中,action请求事件的统一分发处理
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward actionDispatcher(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// An empty userid means the caller is looking at their own calendar.
		String userid = request.getParameter("userid");
		// 获取event/action/tid等参数
		String ids = request.getParameter("ids");
		String type = "";
		// 是否正在编辑过程中,即是否有event/action/tid数据
		String editingFlag = request.getParameter("editing");
		// Fallback answer used only when something below throws; ids is XML-escaped because it is
		// echoed into single-quoted attributes.
		String callBackData = "<data><action type='noModify' sid='" + StringEscapeUtils.escapeXml(ids)
				+ "' tid='" + StringEscapeUtils.escapeXml(ids) + "' ></action></data>";

		try {
			// 在我的日程管理页面，根据是否是个人登陆，来调整默认编辑修改的参数
			Boolean selfFlag = new Boolean(true);
            boolean editing = false;
            // The session user decides whether the calendar being shown is the caller's own.
            String currentLoginUserId = this.getCurrentUserId(request);
			// selfFlag stays true for an empty userid or one equal to the session user; any other
			// id sets it to false and is later passed to the listing query.
			if (StringUtils.isEmpty(userid)) {
				// 登录用户查看自己的日程信息
				userid = currentLoginUserId;
			} else {
				// 登录用户查看其他用户日程信息，该日程信息不可编辑
				if (userid.equals(currentLoginUserId)) {
					// 登录用户查看自己的日程信息
					userid = currentLoginUserId;
				} else {
					selfFlag = false;
				}
			}

            // Either an editing parameter (any value, even empty) or a non-empty ids marks this as
            // an edit request rather than a listing.
            if(request.getParameter("editing") != null || StringUtils.isNotEmpty(ids)) {
            	editing = true;
            	// The editor status arrives under a key built from the event id, so for ids=abc
            	// the status is read from abc_!nativeeditor_status.
            	type =request.getParameter(ids+"_!nativeeditor_status");
            }
        
			/*
			 * 两种情况: 1) 请求组件原始的日程数据 2) 编辑日程数据(包括新增,修改或删除)
			 */
			if (!editing) {
                // 2 - 参数获取
                String startTime =  request.getParameter("startTime");
                String endTime =    request.getParameter("endTime");
			    // Listing path: the helper reads its own startTime, endTime and ftypes parameters
			    // from the request and writes the XML itself.
			    showEventsCallBackData(userid, selfFlag, request, response);
			} else {

				// Only the three status values updated, inserted and deleted are dispatched; each
				// handler writes its own callback XML.
				if ("updated".equals(type)) {
					modifyEvent(request, response);
				} else if ("inserted".equals(type)) {
					createEvent(request, response);
				} else if ("deleted".equals(type)) {
					deleteEvent(request, response);
				}
			}

		} catch (Exception e) {
			// Errors escaping a handler are logged with the status that was being processed, and
			// the client receives the noModify fallback.
			OperateLogManager.addOperation(request, "日程数据处理,操作类型【"
					+ type + "】异常", false, 14);
			e.printStackTrace(LogUtil.getErrorStream(log));
			updateCallBack(callBackData, response);
		}

		return mapping.findForward(null);
	}

	/**
	 * (单独提取日程显示方法)把(自己指定量)日程数据提交服务器并显示到日程界面
	 * 
	 * @param userId
	 *            日程所属用户Id
	 * @param selfFlag
	 *            是否是用户自己的日程
	 * 
	 * @param request
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	private void showEventsCallBackData(String userId, Boolean selfFlag,
			HttpServletRequest request, HttpServletResponse response) {

		// 显示日程的开始时间与结束时间
		String startTime = request.getParameter("startTime");
		// These three values are passed straight to the listing query without checking.
		String endTime = request.getParameter("endTime");
		String ftypes = request.getParameter("ftypes");

		// Starts empty so that, even if every query fails, the widget still receives a valid empty
		// data document.
		List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		try {
			// A null result from the query keeps the empty list.
			List<ScheduleBase> scheduleBaseRecordList = scheduleProxy
					.getScheduleBaseList(userId, ftypes, startTime, endTime,
							selfFlag);
			if (scheduleBaseRecordList != null) {
				scheduleBaseList = scheduleBaseRecordList;
			}

			try {
				// Schedules of followed users are appended after the user's own; the outer try
				// means a failure getting the followed-user list still leaves the user's own
				// schedules in place.
				List<String> careUserIds = scheduleProxy
						.getCareUserIdList(userId);
				if (careUserIds != null && careUserIds.size() > 0) {
					for (int i = 0; i < careUserIds.size(); i++) {
						// Per-user try: a failure loading one followed user's schedules, or
						// resolving their name, skips that user and moves to the next.
						try {
							String careUserId = careUserIds.get(i);
							// Followed users are queried with no type filter, no date range and
							// selfFlag false, so the whole of that user's visible schedule list is
							// loaded.
							List<ScheduleBase> careUserScheduleList = scheduleProxy
									.getScheduleBaseList(careUserId, null,
											null, null, false);
							if (careUserScheduleList != null
									&& careUserScheduleList.size() > 0) {
								for (int j = 0; j < careUserScheduleList.size(); j++) {
									ScheduleBase careUserSchedule = careUserScheduleList
											.get(j);
									// Type 5 marks these as followed-user entries, which
									// createScheduleItemHTMLByRecord labels differently, and the
									// owner's name is prefixed to the title; an entry named Review
									// owned by X becomes 【X】Review.
									careUserSchedule.setFtype(5);
									careUserSchedule
											.setFname("【"
													+ HrCache
															.getInstance()
															.getUser(
																	careUserSchedule
																			.getUserId())
															.getFname() + "】"
													+ careUserSchedule
															.getFname());
									scheduleBaseList.add(careUserSchedule);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		try {
			// Always reached, so the widget receives at least an empty data element when loading
			// fails.
			String result = this.showScheduleDataToXml(scheduleBaseList);
			this.outputScheduleDataAsXml(result, response);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	/**
	 * 修改日程
	 * 
	 * @param request
	 * @param response
	 */
	private void modifyEvent(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// modify ,delete, inserted 日程事件唯一Id
		// modify 不能更换 fid,只能用此fid
		String scheduleFIdCreateByPage = request.getParameter("ids");
		// Escaped copy is only for echoing back in the callback XML; the raw id is still used for
		// parameter keys and the lookup.
		String sid = StringEscapeUtils.escapeXml(scheduleFIdCreateByPage);
		// All field parameters are keyed by the event id, e.g. abc_text and abc_start_date for
		// ids=abc.
		String fname = request.getParameter(scheduleFIdCreateByPage + "_text");
		String fmemo = request.getParameter(scheduleFIdCreateByPage
				+ "_details");
		// 日程开始,截止日期
		String startDate = request.getParameter(scheduleFIdCreateByPage
				+ "_start_date");
		String endDate = request.getParameter(scheduleFIdCreateByPage
				+ "_end_date");
		String isShared = request.getParameter(scheduleFIdCreateByPage
				+ "_isShared");
		String isFinished = request.getParameter(scheduleFIdCreateByPage
				+ "_isFinished");
		String hasAccessory = request.getParameter(scheduleFIdCreateByPage
				+ "_hasAccessory");
		// The session user is compared to the record's creator below and becomes the owner written
		// back.
		String currentLoginUserId = this.getCurrentUserId(request);
		
		// 此条日程信息是否是登录用户建立的，只有此用户才可修改和删除
		boolean isMySchedule = false;
		// 保存日程信息后，返回客户端组件的响应信息
		String callBackData = "<data><action type='noModify' sid='"
				+ sid + "' tid='" + sid
				+ "' ></action></data>";
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		try {
			// A blank title is replaced with the current time formatted with the pattern below, so
			// the stored name is never blank.
			if (StringUtils.isBlank(fname)) {
				// 默认日程标题为当前操作时间
				SimpleDateFormat fmt = new SimpleDateFormat(
						"yyyy天MM月dd日HH时mm分ss秒_保存日程");
				fname = fmt.format(new Date());
			}
			Integer getFtype = 3;
			// 默认是不共享的日程
			Boolean getIsShared = new Boolean(false);
			// new Boolean(String) is true only for "true" in any letter case, so a value such as
			// "1" or "yes" stores false.
			if (StringUtils.isNotEmpty(isShared)) {
				getIsShared = new Boolean(isShared);
			}

			// 默认是有附件的
			Boolean getHasAccessory = new Boolean(true);
			if (StringUtils.isNotEmpty(hasAccessory)) {
				getHasAccessory = new Boolean(hasAccessory);
			}

			// 默认日程状态都是未完成的
			Boolean getIsFinished = new Boolean(false);
			if (StringUtils.isNotEmpty(isFinished)) {
				getIsFinished = new Boolean(isFinished);
			}

			// 日程开始/截止时间默认为当前时间,如果页面有传递开始/截止时间,则以页面传递的时间为主,如果时间解析错误,还是以当前时间为标准
			Date schedule_startDate = new Date();
			Date schedule_endDate = new Date();
			// Both parses share one try: if the start text fails, the end is never parsed and both
			// stay at now; if only the end fails, the parsed start is kept.
			try {
				if (startDate != null) {
					schedule_startDate = parseScheduleDate(startDate);
				}
				if (endDate != null) {
					schedule_endDate = parseScheduleDate(endDate);
				}
			} catch (Exception e) {

			}

			// 寻找已存在的日程记录
			ScheduleBase modifyScheduleBase = scheduleProxy
					.getScheduleBaseById(scheduleFIdCreateByPage);
			// The stored record, not the posted data, decides ownership.
			if (modifyScheduleBase != null) {

				// The stored creator id is trimmed before comparison; a blank stored id leaves
				// isMySchedule false, so such a record is answered with noModify.
				String createUserId = modifyScheduleBase.getUserId();
				if(StringUtils.isNotEmpty(createUserId)){
					isMySchedule = createUserId.trim().equals(currentLoginUserId);
				}
				if(!isMySchedule){
					this.updateCallBack(callBackData, response);
					return;
				}				
				// All editable fields are overwritten from the request or their defaults, so a
				// field the client omits reverts to its default instead of keeping its stored
				// value.
				modifyScheduleBase.setStartDate(schedule_startDate);
				modifyScheduleBase.setEndDate(schedule_endDate);
				// The build date is reset to now on every modification, and it is this date that
				// goes to the search index.
				modifyScheduleBase.setBuildDate(new Date());
				modifyScheduleBase.setFname(fname);
				modifyScheduleBase.setFmemo(fmemo);

				modifyScheduleBase.setHasAccessory(getHasAccessory);
				modifyScheduleBase.setIsDel(false);
				modifyScheduleBase.setIsShared(getIsShared);
				// After the check above, this writes the session user's id, which equals the
				// stored id apart from surrounding spaces.
				modifyScheduleBase.setUserId(currentLoginUserId);
				modifyScheduleBase.setIsFinished(getIsFinished);

			}

			// Only a failure inside the update call turns the answer into an error; indexing
			// problems further down leave the updated answer in place.
			boolean successModify = false;
			try {
				scheduleProxy.updateScheduleBase(modifyScheduleBase);
				successModify = true;
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				callBackData = "<data><action type='error' sid='"
						+ sid + "' tid='"
						+ sid + "' ></action></data>";
			}

			if (successModify) {
				// The updated answer echoes the same id as sid and tid because a modified record
				// keeps its id.
				callBackData = "<data><action type='updated' sid='"
						+ sid + "' tid='"
						+ sid + "' userId='"
						+ currentLoginUserId + "'></action></data>";

				// 提交存放到全文检索的条目(单条日程)
				log.debug("准备提交全文检索内容：");
				log.debug("scheduleId :" + modifyScheduleBase.getFid());
				log.debug("scheduleName : " + modifyScheduleBase.getFname());
				log.debug("scheduleAccessory : "
						+ modifyScheduleBase.getHasAccessory());
				try {
					Boolean sharedFlag = modifyScheduleBase.getIsShared();
					// Indexes the record under the schedule category with code 2, where
					// createEvent passes 1 and deleteEvent 3; the author name is looked up from
					// the record's owner.
					SearchDocInfo docInfo = new SearchDocInfo("schedule",
							modifyScheduleBase.getFid(),
							sharedFlag.booleanValue(),
							2,
							modifyScheduleBase.getFname(), HrCache.getInstance()
									.getUser(modifyScheduleBase.getUserId())
									.getFname(),
							modifyScheduleBase.getBuildDate(),
							modifyScheduleBase.getFmemo(), new String[] { modifyScheduleBase.getUserId() });
					// 如果有附件，则附件也要加入全文检索
					if (modifyScheduleBase.getHasAccessory()) {
						// An attachment indexing failure is logged on its own, so the schedule
						// text is still submitted.
						try {
							docInfo.addAccessory(modifyScheduleBase.getFid());
						} catch (Exception e) {
							log.error("日程附件保存错误");
							e.printStackTrace(LogUtil.getErrorStream(log));
						}
					}
					docInfo.submit();
				} catch (Exception e) {
					log.error("日程检索建立错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}

			}

		} catch (Exception e) {
			// Any other failure, including date defaults and lookup, is recorded in the operation
			// log and answered as an error.
			OperateLogManager.addOperation(request, "【日程】修改数据异常", false,
					14);
			e.printStackTrace(LogUtil.getErrorStream(log));
			callBackData = "<data><action type='error' sid='"
					+ sid + "' tid='"
					+ sid + "' ></action></data>";
		}
		// Every path except the early noModify return reaches this single write, so exactly one
		// callback document is sent.
		this.updateCallBack(callBackData, response);
	}

	/****************** 快速输入日程功能 *********************/

	public ActionForward addScheduleItem(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// 1 - 声明变量
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		// 获取日程内容
		String fmemo = request.getParameter("fmemo");
		// Quick entry: only the memo text is posted, and nothing is saved when it is empty, though
		// success is still reported.
		try {
			// 2 - 参数获取
			// 日程内容,日程所属用户
			if (StringUtils.isNotEmpty(fmemo) && StringUtils.isNotEmpty(fmemo)) {
				// Quick entries start and end at the moment of saving.
				Date schedule_startDate = new Date();
				Date schedule_endDate = new Date();
				// 用来设置数据库唯一Id
				String newScheduleFid = UUID.randomUUID().toString();
				// 3- 保存实体对象
				ScheduleBase addScheduleBase = new ScheduleBase();
				addScheduleBase.setFid(newScheduleFid);
				addScheduleBase.setStartDate(schedule_startDate);
				addScheduleBase.setEndDate(schedule_endDate);
				addScheduleBase.setBuildDate(new Date());
				String fname = fmemo;
				// 取内容的开始部分作为日程标题
				if (fmemo.length() > 95) {
					// The title is the first 95 characters of the memo, which itself is stored
					// whole; a 120-character memo yields a 95-character title.
					fname = fmemo.substring(0, 95);
				}
				addScheduleBase.setFname(fname);
				addScheduleBase.setFmemo(fmemo);
				// Type 3 is the same value createEvent assigns and the one
				// createScheduleItemHTMLByRecord labels as personal.
				addScheduleBase.setFtype(3);
				// 无附件
				addScheduleBase.setHasAccessory(false);
				addScheduleBase.setIsDel(false);
				addScheduleBase.setIsShared(false);
				addScheduleBase.setUserId(ScheduleProxy
						.getCurrentUserId(request));
				addScheduleBase.setIsFinished(false);
				// This save is not pushed to the search index, unlike calendar edits made through
				// actionDispatcher.
				scheduleProxy.addScheduleBase(addScheduleBase);
			}
		} catch (Exception e) {
			// On failure the method returns null after writing the failed marker, so no forward is
			// followed.
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "【日程】添加异常", false,
					14);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		ResponseUtil.writeSuccess(response);
		OperateLogManager.addOperation(request, "【日程】添加成功", true,
				14);
		return null;
	}

	/**
	 * 增加日程事件
	 * 
	 * @param request
	 * @param response
	 */
	private void createEvent(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// modify ,delete, inserted 日程事件唯一Id
		// modify 不能更换 fid,只能用此fid
		String scheduleFIdCreateByPage = request.getParameter("ids");
		// Escaped for echoing into the callback XML; the raw id still builds the parameter keys.
		String sid = StringEscapeUtils.escapeXml(scheduleFIdCreateByPage);
		String fname = request.getParameter(scheduleFIdCreateByPage + "_text");
		String fmemo = request.getParameter(scheduleFIdCreateByPage
				+ "_details");
		String startDate = request.getParameter(scheduleFIdCreateByPage
				+ "_start_date");
		String endDate = request.getParameter(scheduleFIdCreateByPage
				+ "_end_date");
		String isShared = request.getParameter(scheduleFIdCreateByPage
				+ "_isShared");
		String isFinished = request.getParameter(scheduleFIdCreateByPage
				+ "_isFinished");
		String hasAccessory = request.getParameter(scheduleFIdCreateByPage
				+ "_hasAccessory");
		String currentLoginUserId = this.getCurrentUserId(request);

		ScheduleProxy scheduleProxy = new ScheduleProxy();
		// 保存之后新条目的唯一Id必须更换
		String callBackData = "<data><action type='error' sid='"
				+ sid + "' tid='" + sid
				+ "' ></action></data>";
		try {

			// The default title, attachment, sharing, completion and date rules are the same as in
			// modifyEvent.
			if (StringUtils.isBlank(fname)) {
				SimpleDateFormat fmt = new SimpleDateFormat(
						"yyyy天MM月dd日HH时mm分ss秒_保存日程");
				fname = fmt.format(new Date());
			}
			Integer getFtype = 3;
			// 默认是不共享的日程
			Boolean getIsShared = new Boolean(false);
			if (StringUtils.isNotEmpty(isShared)) {
				getIsShared = new Boolean(isShared);
			}

			// 默认是有附件的
			Boolean getHasAccessory = new Boolean(true);
			if (StringUtils.isNotEmpty(hasAccessory)) {
				getHasAccessory = new Boolean(hasAccessory);
			}

			Boolean getIsFinished = new Boolean(false);
			if (StringUtils.isNotEmpty(isFinished)) {
				getIsFinished = new Boolean(isFinished);
			}

			// 日程开始/截止时间默认为当前时间,如果页面有传递开始/截止时间,则以页面传递的时间为主,如果时间解析错误,还是以当前时间为标准
			Date schedule_startDate = new Date();
			Date schedule_endDate = new Date();
			// As in modifyEvent, a bad start text leaves both dates at now, while a bad end text
			// keeps the parsed start.
			try {
				if (startDate != null) {
					schedule_startDate = parseScheduleDate(startDate);
				}
				if (endDate != null) {
					schedule_endDate = parseScheduleDate(endDate);
				}
			} catch (Exception e) {

			}

			// 用来设置数据库唯一Id
			String newScheduleFid = UUID.randomUUID().toString();
			// new一个ScheduleBase实例,给予相应的值并且进行持久化
			ScheduleBase addScheduleBase = new ScheduleBase();
			// A fresh UUID becomes the stored id; the client-side id is only passed along to the
			// proxy with it.
			addScheduleBase.setFid(newScheduleFid);
			addScheduleBase.setStartDate(schedule_startDate);
			addScheduleBase.setEndDate(schedule_endDate);
			addScheduleBase.setBuildDate(new Date());
			addScheduleBase.setFname(fname);
			addScheduleBase.setFmemo(fmemo);
			addScheduleBase.setFtype(getFtype);

			addScheduleBase.setHasAccessory(getHasAccessory);
			addScheduleBase.setIsDel(false);
			addScheduleBase.setIsShared(getIsShared);
			addScheduleBase.setUserId(currentLoginUserId);
			addScheduleBase.setIsFinished(getIsFinished);

			boolean successAdd = false;
			try {
				// A failing insert is logged and leaves the error answer in place without reaching
				// the operation log.
				scheduleProxy.addScheduleBase(scheduleFIdCreateByPage,
						newScheduleFid, addScheduleBase);
				successAdd = true;
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			if (successAdd) {
				// tid carries the new stored id, so the widget can swap its temporary id (sid) for
				// the real one.
				callBackData = "<data><action type='inserted' sid='"
						+ sid + "' tid='" + newScheduleFid
						+ "' userId='" + currentLoginUserId
						+ "'></action></data>";
				// 提交存放到全文检索的条目(单条日程)
				log.debug("准备提交全文检索内容：");
				log.debug("scheduleId :" + addScheduleBase.getFid());
				log.debug("scheduleName : " + addScheduleBase.getFname());
				log.debug("scheduleAccessory : "
						+ addScheduleBase.getHasAccessory());
				try {
					Boolean sharedFlag = addScheduleBase.getIsShared();
					// Search submission for the new record with code 1; its failure is logged and
					// does not change the inserted answer.
					SearchDocInfo docInfo = new SearchDocInfo("schedule",
							addScheduleBase.getFid(), sharedFlag.booleanValue(),
							1, addScheduleBase.getFname(),
							HrCache.getInstance()
									.getUser(addScheduleBase.getUserId())
									.getFname(), addScheduleBase.getBuildDate(),
							addScheduleBase.getFmemo(),
							new String[] { addScheduleBase.getUserId() });
					// 如果有附件，则附件也要加入全文检索
					if (addScheduleBase.getHasAccessory()) {
						try {
							// Attachment indexing runs only when the attachment flag is true,
							// which is the default when the client sends nothing.
							docInfo.addAccessory(addScheduleBase.getFid());
						} catch (Exception e) {
							log.error("日程附件保存错误");
							e.printStackTrace(LogUtil.getErrorStream(log));
						}
					}
					docInfo.submit();
				} catch (Exception e) {
					log.error("日程检索建立错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}

		} catch (Exception e) {
			OperateLogManager.addOperation(request, "【日程】添加数据异常", false,
					14);
			e.printStackTrace(LogUtil.getErrorStream(log));
			callBackData = "<data><action type='error' sid='"
					+ sid + "' tid='"
					+ sid + "' ></action></data>";
		}
		this.updateCallBack(callBackData, response);
	}

	/**
	 * 删除日程
	 * 
	 * @param request
	 * @param response
	 */
	private void deleteEvent(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// modify ,delete, inserted 日程事件唯一Id
		// 修改状态时,不能更换 fid,只能用此fid
		String scheduleFIdCreateByPage = request.getParameter("ids");
		// Escaped copy for the callback XML; the raw id is used for lookup and deletion.
		String sid = StringEscapeUtils.escapeXml(scheduleFIdCreateByPage);
		String currentLoginUserId = this.getCurrentUserId(request);
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		// 此条日程信息是否是登录用户建立的，只有此用户才可修改和删除
		boolean isMySchedule = false;
		// noDelete is sent when the caller does not own the record.
		String callBackData = "<data><action type='noDelete' sid='"
				+ sid + "' tid='" + sid
				+ "' ></action></data>";
		try {
			boolean successDelete = false;
			try {
				// 寻找已存在的日程记录
				ScheduleBase existedScheduleBaseRecord = scheduleProxy
						.getScheduleBaseById(scheduleFIdCreateByPage);
				// When no record matches, no delete is issued, yet the flow still counts as
				// successful and answers deleted.
				if (existedScheduleBaseRecord != null) {
					String createUserId = existedScheduleBaseRecord
							.getUserId();
					// Ownership rule matches modifyEvent: the stored creator id, trimmed, must
					// equal the session user.
					if(StringUtils.isNotEmpty(createUserId)){
						isMySchedule = createUserId.trim().equals(currentLoginUserId);
					}
					if(!isMySchedule){
						this.updateCallBack(callBackData, response);
						return ;
					}					
					scheduleProxy.deleteScheduleBase(scheduleFIdCreateByPage);
				}
				// Reached only when the lookup and delete did not throw; an exception leaves this
				// false and the answer becomes error.
				successDelete = true;
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			if (successDelete) {
				callBackData = "<data><action type='deleted' sid='"
						+ sid + "' tid='"
						+ sid + "'></action></data>";
				// 提交存放到全文检索的条目(单条日程)
				log.debug("准备删除日程全文检索内容：");
				log.debug("scheduleId :" + scheduleFIdCreateByPage);
				try {
					// Removal notice for the index: code 3 with no title, author, date or memo,
					// and an empty user list.
					SearchDocInfo docInfo = new SearchDocInfo("schedule",
							scheduleFIdCreateByPage, false,
							3, null, null, null, null,
							new String[] {});
					docInfo.submit();
				} catch (Exception e) {
					log.error("日程检索删除错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			} else {
				callBackData = "<data><action type='error' sid='"
						+ sid + "' tid='"
						+ sid + "'></action></data>";
			}

		} catch (Exception e) {
			OperateLogManager.addOperation(request, "【日程】删除数据异常", false,
					14);
			e.printStackTrace(LogUtil.getErrorStream(log));
			callBackData = "<data><action type='error' sid='"
					+ sid + "' tid='"
					+ sid + "' ></action></data>";
		}

		this.updateCallBack(callBackData, response);
	}

	/**
	 * (核心方法)将scheduleBaseList转换为xml格式数据
	 * 
	 * @param scheduleBaseList
	 *            日程记录列表
	 * @return resultData日程记录的xml格式
	 */
	private String showScheduleDataToXml(List<ScheduleBase> scheduleBaseList) {

		// The widget expects a single data root with one event child per schedule; an empty or
		// null list yields just the empty data element.
		StringBuffer resultData = new StringBuffer();
		resultData.append("<data>");
		if (scheduleBaseList != null && scheduleBaseList.size() > 0) {

			Iterator<ScheduleBase> scheduleIter = scheduleBaseList.iterator();
			while (scheduleIter.hasNext()) {
				ScheduleBase scheduleBase = scheduleIter.next();
				// Per-record try: an exception skips the remaining appends for that record and
				// continues with the next one.
				try {
					// 获取单条日程记录的信息，填充至xml数据
					// startDateStr,endDateStr在格式化时可能出现异常，先初始化为""
					// 之后再做具体处理
					String startDateStr = "";
					String endDateStr = "";
					// A null date stays as an empty string inside its CDATA section.
					try {
						Date startDate = scheduleBase.getStartDate();
						Date endDate = scheduleBase.getEndDate();
						if (startDate != null) {
							startDateStr = formatScheduleDate(startDate);
						}
						if (endDate != null) {
							endDateStr = formatScheduleDate(endDate);
						}
					} catch (Exception e) {
					}

					resultData.append("<event ");
					// id非常关键,否则界面显示不出来
					resultData.append(" id='" + scheduleBase.getFid() + "'>");
					resultData.append("<start_date><![CDATA[" + startDateStr
							+ "]]></start_date>");
					resultData.append("<end_date><![CDATA[" + endDateStr
							+ "]]></end_date>");
					// Free text is wrapped in CDATA after passing through CommonUtils.cdataText.
					resultData.append("<text><![CDATA["
							+ CommonUtils.cdataText(scheduleBase.getFname()) + "]]></text>");
					resultData.append("<details><![CDATA["
							+ CommonUtils.cdataText(scheduleBase.getFmemo()) + "]]></details>");
					// Boolean and number fields are written with string concatenation, so a null
					// value appears as the text null.
					resultData.append("<isShared><![CDATA["
							+ scheduleBase.getIsShared() + "]]></isShared>");
					resultData.append("<hasAccessory><![CDATA["
							+ scheduleBase.getHasAccessory()
							+ "]]></hasAccessory>");
					resultData.append("<userId><![CDATA["
							+ scheduleBase.getUserId() + "]]></userId>");
					resultData.append("<isFinished><![CDATA["
							+ scheduleBase.getIsFinished() + "]]></isFinished>");
					resultData.append("<ftype><![CDATA["
							+ scheduleBase.getFtype() + "]]></ftype>");
					resultData.append("</event>");
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
		}
		// Closes the root whatever happened to individual records.
		resultData.append("</data>");
		return resultData.toString();
	}

	/**
	 * 将日程数据以格式为xml提交到页面
	 * 
	 * @param data
	 *            对ScheduleList封装处理后,提交至视图界面的数据描述(XML描述文件)
	 * @param response
	 *            因ajax调用而需要直接返回数据到视图拼装scheduler data
	 */
	protected void outputScheduleDataAsXml(String data,
			HttpServletResponse response) {
		// reset discards any buffered body and headers before the XML is written, so the prolog is
		// the first thing the client reads.
		response.reset();
		response.addHeader("Content-type", "text/xml;charset=" + this.encoding);
		response.setCharacterEncoding(this.encoding);
		try {
			Writer out = response.getWriter();
			// The prolog declares the same encoding as the header so the parser and the writer
			// agree.
			out.write("<?xml version='1.0' encoding='" + this.encoding + "' ?>");
			out.write(data);
			// Closing the writer finishes the response; an IOException here is only printed.
			out.close();
			response.flushBuffer();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * UpdateCallBack数据更新后的回调
	 * 
	 * @param data
	 * @param response
	 */
	protected void updateCallBack(String data, HttpServletResponse response) {
		// Same output steps as outputScheduleDataAsXml, plus the refresh header below.
		response.reset();
		response.addHeader("Content-type", "text/xml;charset=" + this.encoding);
		response.setCharacterEncoding(this.encoding);

		// 刷新时间
		response.setHeader("refresh", "5");
		try {
			Writer out = response.getWriter();
			out.write("<?xml version='1.0' encoding='" + this.encoding + "' ?>");
			out.write(data);
			out.close();
			response.flushBuffer();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/************ scheduler_index,首页的日程列表处理 **************/

	/**
	 * 提交请求该方法，实现在数据库内批量修改日程的isFinished属性
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward batchUpdateSchedule(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Comma-separated schedule ids; empty entries between commas are skipped.
		String fids = request.getParameter("fids");
		String action = request.getParameter("action");
		// 日程是否完成属性
		String isFinished = request.getParameter("isFinished");
		// 日程是否删除属性
		String isDel = request.getParameter("isDel");
		// Both flags come from new Boolean(String): anything other than "true" in any letter case,
		// including a missing parameter, becomes false.
		Boolean fineshedFlag = new Boolean(isFinished);
		Boolean deletedFlag = new Boolean(isDel);
		try {
			String currentLoginUserId = this.getCurrentUserId(request);
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			if (fids != null && !"".equals(fids)) {
				// "a,,b" splits into a, an empty string and b, and the empty string is skipped by
				// the check below.
				String[] fidArray = fids.split(",");
				for (int i = 0; i < fidArray.length; i++) {
					// Per-id try, so one failing id does not stop the rest.
					try {
						String fid = fidArray[i];
						if (StringUtils.isNotEmpty(fid)) {
							ScheduleBase scheduleBase = scheduleProxy
									.getScheduleBaseById(fid);
							// Only records whose stored creator, trimmed, equals the session user
							// are touched; others are silently skipped.
							if (scheduleBase != null
									&& scheduleBase.getFid() != null
									&& StringUtils.isNotEmpty(scheduleBase.getUserId())
									&& scheduleBase.getUserId().trim()
											.equals(currentLoginUserId)) {
								// Action deleted sets only isDel and finished only isFinished; any
								// other action value still writes the record back unchanged.
								if ("deleted".equals(action)) {
									scheduleBase.setIsDel(deletedFlag);
								}
								if ("finished".equals(action)) {
									scheduleBase.setIsFinished(fineshedFlag);
								}
								scheduleProxy.updateScheduleBase(scheduleBase);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The log message always reports the completion flag, even when the action was
			// deleted.
			OperateLogManager.addOperation(request, "更新日程[" + action + "]完成状态:"
					+ fineshedFlag, true, 14);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "更新日程[" + action + "]完成状态:"
					+ fineshedFlag, false, 14);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 创建首页日程事例的HTML 列表项
	 * 
	 * @param scheduleBase
	 * @return
	 */
	public String createScheduleItemHTMLByRecord(ScheduleBase scheduleBase) {

		// Builds one li for the home-page schedule list; any exception, such as a null type or
		// completion flag, is swallowed and returns whatever was built, normally an empty string.
		StringBuffer html = new StringBuffer("");
		try {

			SimpleDateFormat sf = new SimpleDateFormat("HH:mm");

			// A null record returns the empty string.
			if (scheduleBase != null) {
				// 日程类型1.会议2.计划3.个人4.便签5.关注
				int ftype = scheduleBase.getFtype();

				// 是否完成
				boolean isFinished = scheduleBase.getIsFinished();

				// 前缀
				String typeStr = "[个人]&nbsp;";
				// Types 1 to 5 each get a bracketed prefix; any other number falls back to the
				// same prefix as type 3.
				switch (ftype) {
				case 1:
					typeStr = "[会议]&nbsp;";
					break;
				case 2:
					typeStr = "[计划]&nbsp;";
					break;
				case 3:
					typeStr = "[个人]&nbsp;";
					break;
				case 4:
					typeStr = "[便签]&nbsp;";
					break;
				case 5:
					typeStr = "[关注]&nbsp;";
					break;
				default:
					typeStr = "[个人]&nbsp;";
					break;
				}

				String fid = scheduleBase.getFid();
				String fname = scheduleBase.getFname();
				String fmemo = scheduleBase.getFmemo();
				Date startDate = scheduleBase.getStartDate();
				String hourAndMinuteStr = "";
				try {
					// Escaping happens before shortening; a name longer than 6 characters keeps
					// its first 6 plus " ..", so Weekly meeting becomes Weekly ...
					if (fname != null && !"".equals(fname)) {
						fname = this.processSpecialWordsInContent(fname);
						if (fname.length() > 6) {
							fname = fname.substring(0, 6) + " ..";
						}
					}
				} catch (Exception e) {
					fname = "";
				}
				// 处理表达特殊符号
				try {
					if (fmemo != null && !"".equals(fmemo)) {
						fmemo = this.processSpecialWordsInContent(fmemo);
					}
				} catch (Exception e) {
					fmemo = "";
				}
				// The list shows only the start time as HH:mm.
				try {
					if (startDate != null) {
						String time = sf.format(startDate);
						hourAndMinuteStr = time;
					}
				} catch (Exception e) {
					hourAndMinuteStr = "";
				}
				// The separator is added even when there is no start date, leaving just &nbsp;.
				hourAndMinuteStr = "&nbsp;" + hourAndMinuteStr;

				// The edit icon opens the widget's lightbox for this fid.
				String editPic = "<img title=\"查看详细\" src='/schedule/img/edit.gif' border='0' onclick=\"scheduler.showLightbox('"
						+ fid
						+ "');\" style=\"width:14px;height:14px;vertical-align:middle;\"/>";
				// Unfinished items get an unchecked checkbox; finished ones use id current and a
				// checked box, both calling setScheduleItemFinished when clicked.
				if (!isFinished) {
					html.append("<li "
							+ " title=\"" + this.processSpecialWordsInContent(scheduleBase.getFname())
							+ "\"" + ">")
							.append("<input type='checkbox' ext='false' value='"
									+ fid
									+ "' onclick=\"scheduleindex.setScheduleItemFinished(this);\" title=\"::选中标记为已完成，取消标记为未完成::\"/>&nbsp;&nbsp;")
							.append(typeStr).append(fname).append(hourAndMinuteStr)
							.append(editPic).append("</li>");
				} else {
					// The title attribute carries the full escaped name, while the visible text is
					// the shortened one.
					html.append(
							"<li" + " title=\"" + this.processSpecialWordsInContent(scheduleBase.getFname())
									+ "\"" + " id=\"current\">")
							.append("<input type='checkbox' ext='false' value='"
									+ fid
									+ "' onclick=\"scheduleindex.setScheduleItemFinished(this);\" "
									+ " title=\"::取消标记为未完成，选中标记为已完成::\" checked/>&nbsp;&nbsp;")
							.append(typeStr).append(fname).append(hourAndMinuteStr)
							.append(editPic).append("</li>");
				}
			}
		} catch (Exception e) {
		}
		return html.toString();
	}

	/**
	 * 请求该方法，将查询出的指定数量的日程条目(列表HTML形式)返回给请求
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getTodayScheduleList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// 当前用户Id
		String userId = this.getCurrentUserId(request);
		// The ul is closed only on success; a failure writes the failed marker instead of partial
		// HTML.
		StringBuffer recordListHTML = new StringBuffer(
				" <ul class=\"article\">");
		// 默认显示5条日程
		int rows = 5;
		int existedRows = 0;
		try {
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			SimpleDateFormat comparedDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			// The same yyyy-MM-dd string is passed as both start and end, limiting the query to
			// today.
			String todayDateStr = comparedDateFormat.format(new Date());
			List<ScheduleBase> scheduleList = scheduleProxy
					.getScheduleBaseList(userId, null, todayDateStr,
							todayDateStr, true);

			// As in the calendar listing, followed users' schedules for today are appended and set
			// to type 5, but here their titles are not prefixed with the owner's name.
			try {
				List<String> careUserIds = scheduleProxy
						.getCareUserIdList(userId);
				if (careUserIds != null && careUserIds.size() > 0) {
					for (int i = 0; i < careUserIds.size(); i++) {
						try {
							String careUserId = careUserIds.get(i);
							List<ScheduleBase> careUserScheduleList = scheduleProxy
									.getScheduleBaseList(careUserId, null,
											todayDateStr, todayDateStr, false);
							if (careUserScheduleList != null
									&& careUserScheduleList.size() > 0) {
								for (int j = 0; j < careUserScheduleList.size(); j++) {
									ScheduleBase careUserSchedule = careUserScheduleList
											.get(j);
									careUserSchedule.setFtype(5);
									scheduleList.add(careUserSchedule);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			// Own schedules come first, then followed users' in the order those users were
			// returned.
			if (scheduleList != null && scheduleList.size() > 0) {
				existedRows = scheduleList.size();
				for (int i = 0; i < existedRows; i++) {
					ScheduleBase scheduleBase = scheduleList.get(i);
					recordListHTML.append(this
							.createScheduleItemHTMLByRecord(scheduleBase));
				}
			}
			// 不足以顶格
			if (existedRows < rows) {
				// With two schedules, three blank items are added so the list always shows at
				// least five rows.
				for (int i = 0; i < (rows - existedRows); i++) {
					String appendEmptyRows = "<li id=\"common\">&nbsp;</li>";
					recordListHTML.append(appendEmptyRows);
				}
			}
			recordListHTML.append("</ul>");
			ResponseUtil.write(response, recordListHTML.toString());

		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/************** 首页便签列表部分 **************/

	/**
	 * 新增便签,便签加入到数据库中
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward addNote(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 便签所属Id//便签接收者，可能是多个，因此要封装
		String fid = request.getParameter("fid");
		// Comma-separated receiver ids; each one gets its own copy of the note.
		String receiverid = request.getParameter("receiverid");

		String notedate = request.getParameter("notedate");
		String notefmemo = request.getParameter("notefmemo");

		try {
			// The sender is always the session user, and the name comes from the cache, empty if
			// the lookup fails.
			String senderId = this.getCurrentUserId(request);
			String senderName = this.getCurrentUserName(senderId);

			ScheduleProxy scheduleProxy = new ScheduleProxy();
			AttentionProxy attentionProxy = new AttentionProxy();

			// 先获取到所有的附件,要拷贝到接受者的收件箱中
			// 附件是在前台针对此条便签已经上传了的
			List<AccessoryBase> sendAccessorys = new ArrayList<AccessoryBase>();
			// Attachments were uploaded under the client's note id beforehand; if reading them
			// fails, the list stays empty and every copy is saved without attachments.
			try {
				// 根据便签Id获取到所有此便签的附件
				sendAccessorys = scheduleProxy.getAccessorysByRelateId(fid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The attachment flag is true exactly when at least one attachment was found.
			Boolean getHasAccessory = new Boolean(!sendAccessorys.isEmpty());

			// Without a note id or receivers nothing is saved, but success is still logged and
			// written.
			if (fid != null && !"".equals(fid) && (receiverid != null)
					&& !"".equals(receiverid)) {

				String[] receiveridArray = receiverid.split(",");
				// 对前台的提醒设置,共同针对每一个接受者，向附件表保存记录

				List<AttentionBase> attentions = new ArrayList<AttentionBase>();
				for (int i = 0; i < receiveridArray.length; i++) {
					// Every receiver gets a new UUID as note id, so no copy reuses the client's
					// id.
					String receiverId = receiveridArray[i];
					// 对每一个接受者，向便签表中保存记录,便签Id重新生产,不能与之前的便签Id相同
					String newNoteFid = UUID.randomUUID().toString();
					NotePaperBase notePaperBase = new NotePaperBase();
					notePaperBase.setFid(newNoteFid);
					notePaperBase.setBuildDate(new Date());
					// A missing or unparsable note date leaves the note date unset; the parse
					// exception is ignored.
					try {
						Date noteDate = parseScheduleDate(notedate);
						notePaperBase.setNoteDate(noteDate);
					} catch (Exception e) {

					}
					notePaperBase.setSenderId(senderId);
					notePaperBase.setSenderName(senderName);
					notePaperBase.setReceiverId(receiverId);
					notePaperBase.setFmemo(notefmemo);

					notePaperBase.setHasRead(false);
					notePaperBase.setHasAccessory(getHasAccessory);
					try {
						// A reminder is built only when a note date was posted.
						if ((notedate != null) && !"".equals(notedate)) {
							Date noteDate = parseScheduleDate(notedate);
							notePaperBase.setNoteDate(noteDate);

							try {
								AttentionBase attentionBase = new AttentionBase();
								attentionBase.setFid(UUID.randomUUID()
										.toString());
								attentionBase.setContent(notefmemo);
								// The reminder memo holds the first 200 characters;
								// StringUtils.substring returns null for null text instead of
								// throwing.
								attentionBase.setMemo(StringUtils.substring(
										notefmemo, 0, 200));
								attentionBase.setRelativeId(newNoteFid);
								attentionBase
										.setMessagetype("23");
								attentionBase.setSenddate(notePaperBase
										.getBuildDate());
								attentionBase.setSenderid(senderId);
								// 界面显示仅显示90个字符长度
								if (notefmemo.length() > 90) {
									// Titles keep the first 90 characters after the prefix, so a
									// 100-character note shows 90 of them.
									String title = notefmemo.substring(0, 90);
									attentionBase.setTitle("便签：" + title);
								} else {
									attentionBase.setTitle("便签：" + notefmemo);
								}
								attentionBase.setUrl("");
								attentionBase.setUserid(receiverId);
								attentions.add(attentionBase);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 便签表中的数据持久化,之后拷贝那条便签的附件
					try {
						// Each note is saved separately with the same attachment list; a failure
						// for one receiver is printed and the loop moves on.
						scheduleProxy.saveNoteItemAndCopyAccessorysOfNote(
								notePaperBase, sendAccessorys);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// Reminders for all receivers are sent in one batch after the loop; a failure is
				// still logged as a successful operation, with a different message.
				try {
					// 批量提交定时消息提醒保存到数据库
					attentionProxy.sendAttention(attentions);
					OperateLogManager.addOperation(request, "添加便签定时提醒",
							true, 14);
				} catch (Exception e) {
					e.printStackTrace();
					OperateLogManager.addOperation(request, "添加便签定时提醒异常", true,
							14);
				}
			}
			// Reached whenever no exception escaped, including when some receivers' saves failed.
			OperateLogManager.addOperation(request, "添加便签", true,
					14);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {

			OperateLogManager.addOperation(request, "添加便签", false,
					14);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 创建首页便签事例的HTML 列表项
	 * 
	 * @param notePaperBase
	 * @return
	 */
	public String createNoteItemHTMLByRecord(NotePaperBase notePaperBase,
			String dateFormat) {
		// Defaults to yyyy-MM-dd; an invalid caller pattern throws in the constructor and falls
		// back to the default.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			if (dateFormat != null && !"".equals(dateFormat)) {
				sf = new SimpleDateFormat(dateFormat);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sf = new SimpleDateFormat("yyyy-MM-dd");
		}

		// Any failure, such as a null read flag, is swallowed and returns what was built, normally
		// the empty string.
		StringBuffer html = new StringBuffer("");
		try {

			if (notePaperBase != null) {
				String fid = notePaperBase.getFid();
				String senderName = notePaperBase.getSenderName();
				String fmemo = notePaperBase.getFmemo();
				Boolean isRead = notePaperBase.getHasRead();
				String sendDateStr = "";
				String fullFmemo = "";
				Date buildDate = notePaperBase.getBuildDate();

				// 是否已读
				Boolean hasRead = notePaperBase.getHasRead();

				// fullFmemo holds the whole escaped text for the title attribute, while the
				// visible text is shortened.
				try {
					if (fmemo != null && !"".equals(fmemo)) {
						fmemo = this.processSpecialWordsInContent(fmemo);
						fullFmemo = fmemo;
						// Texts longer than 5 characters keep only their first 4 plus " ..": Hello
						// stays whole, Hello! becomes Hell ...
						if (fmemo.length() > 5) {
							fmemo = fmemo.substring(0, 4) + " ..";
						}
					}
				} catch (Exception e) {
					fmemo = "";
				}
				try {
					if (buildDate != null) {
						String time = sf.format(buildDate);
						sendDateStr = time;
					}
				} catch (Exception e) {
					sendDateStr = "";
				}
				// The comparison unboxes the Boolean, so a null read flag throws and produces an
				// empty result.
				if (isRead == false) {
					html.append(
							"<li fid=\"" + fid + "\" title=\"" + fullFmemo
									+ "\"" + " hasRead=\"" + hasRead
									+ "\""
									+ " ondblclick=\"scheduleindex.setNoteItemReaded(this)\">"
									+ "<span class=\"gray\">").append(sendDateStr)
							.append("&nbsp;</span>&nbsp;<strong>")
							.append(senderName).append("</strong>说：")
							.append(fmemo).append("</li>");
				} else {
					// Read notes add the noteReaded class; both forms mark the note read on double
					// click.
					html.append(
							"<li fid=\"" + fid + "\" title=\"" + fullFmemo
									+ "\"" + " class=\"noteReaded\" hasRead=\""
									+ hasRead + "\""
									+ " ondblclick=\"scheduleindex.setNoteItemReaded(this)\">"
									+ "<span class=\"gray\">").append(sendDateStr)
							.append("&nbsp;</span>&nbsp;<strong>")
							.append(senderName).append("</strong>说：")
							.append(fmemo).append("</li>");
				}
			}
		} catch (Exception e) {
		}
		return html.toString();
	}

	/**
	 * 批量更新便签阅读状态
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward batchUpdateNoteList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fids = request.getParameter("fids");
		String action = request.getParameter("action");
		String hasRead = request.getParameter("hasRead");
		// new Boolean(String) is true only for "true" in any letter case; missing or other values
		// mark notes unread.
		Boolean readFlag = new Boolean(hasRead);
		try {
			String currentLoginUserId = this.getCurrentUserId(request);
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			if (fids != null && !"".equals(fids)) {
				String[] fidArray = fids.split(",");
				for (int i = 0; i < fidArray.length; i++) {
					try {
						String fid = fidArray[i];
						if (StringUtils.isNotEmpty(fid)) {
							NotePaperBase notePaperBase = scheduleProxy
									.getNotePaperBaseById(fid);
							// Only the receiver of a note may change it; notes for others are
							// skipped.
							if (notePaperBase != null
									&& notePaperBase.getFid() != null
									&& StringUtils.equals(
											notePaperBase.getReceiverId(),
											currentLoginUserId)) {
								if ("deleted".equals(action)) {
								}
								// Only the readed action changes a field, but a note that passed
								// the check is written back for any action.
								if ("readed".equals(action)) {
									notePaperBase.setHasRead(readFlag);
								}
								scheduleProxy.updateNotePaperBase(notePaperBase);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			OperateLogManager.addOperation(request, "更新便签[" + action + "]完成状态:"
					+ hasRead, true, 14);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "更新便签[" + action + "]完成状态:"
					+ hasRead, false, 14);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 该方法由公用的ajax异步调用的请求方法提交到后台，获取最新的便签条目列表,并且填充到首页的便签显示列表中
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getLatestNoteList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Closed only on success; on failure the failed marker replaces the list.
		StringBuffer recordListHTML = new StringBuffer(
				" <ul class=\"article2\">");
		// 默认显示4条便签
		// 首页只显示四条
		int rows = 4;
		int existedRows = 0;
		try {
			// 只接受登录用户接受到的便签条目
			String receiverId = this.getCurrentUserId(request);
			// The query is limited to notes received by the session user, with 0 and rows as its
			// last two arguments.
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			// 设置查询条件，仅仅查询当前用户作为接受者的便签条目,并且读取默认条数
			List<NotePaperBase> noteList = scheduleProxy
					.getNoteList(null, receiverId, null, null, null, null,
							null, 0, rows);

			// Notes are rendered in the order returned, with dates formatted as yyyy-MM-dd.
			if (noteList != null && noteList.size() > 0) {
				existedRows = noteList.size();
				for (int i = 0; i < existedRows; i++) {
					NotePaperBase notePaperBase = noteList.get(i);
					recordListHTML.append(this.createNoteItemHTMLByRecord(
							notePaperBase, "yyyy-MM-dd"));
				}
			}
			// 不足以顶格
			if (existedRows < rows) {
				// Pads to four rows, so one note adds three blank items.
				for (int i = 0; i < (rows - existedRows); i++) {
					String appendEmptyRows = "<li id=\"common\">&nbsp;</li>";
					recordListHTML.append(appendEmptyRows);
				}
			}
			recordListHTML.append("</ul>");
			ResponseUtil.write(response, recordListHTML.toString());

		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}

		return mapping.findForward(null);
	}

	/******************* 便签列表带页面的记录返回 *****************************/

	/**
	 * 获取便签的完整数据(主要用于首页便签列表显示鼠标悬停时,便签的完整显示)
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getSingleNoteItemContent(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		SimpleDateFormat fullformat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// 便签Id
		String noteItemFid = request.getParameter("fid");
		try {
			// A missing or blank id returns null without writing anything.
			if (StringUtils.isEmpty(noteItemFid)
					|| StringUtils.isBlank(noteItemFid)) {
				// 便签Id不能为空
				return null;
			} else {
				ScheduleProxy scheduleProxy = new ScheduleProxy();
				NotePaperBase noteItem = scheduleProxy
						.getNotePaperBaseById(noteItemFid);

				// The bean wrapper fixes the five property names used for the JSON fields; the
				// single note is still sent as a one-element list.
				BeanWrapper wrapper = BeanWrapperUtil
						.buildBeanWrapper(new String[] { "fid", "buildDate",
								"senderName", "fmemo", "hasRead" });
				List<DynaBean> beanNotes = new ArrayList<DynaBean>(1);
				try {
					// A null note throws here, which writes the failed marker while the outer flow
					// still logs the query as successful.
					final Bean beanNote = wrapper.getBean("noteitem");
					beanNote.setString("fid", noteItem.getFid());
					// 最近发送时间
					Date buildDate = noteItem.getBuildDate();
					String sendDateStr = "";
					try {
						if (buildDate != null) {
							sendDateStr = fullformat.format(buildDate);
						}
					} catch (Exception e) {
					}
					beanNote.setString("buildDate", sendDateStr);
					beanNote.setString("senderName", noteItem.getSenderName());
					String fmemoStr = noteItem.getFmemo();
					if (StringUtils.isNotEmpty(fmemoStr)) {
						// Unlike the list variants, the whole escaped text is returned without
						// shortening, for the full hover display.
						fmemoStr = this.processSpecialWordsInContent(fmemoStr);
					}
					beanNote.setString("fmemo", fmemoStr);
					beanNote.setString("hasRead", "" + noteItem.getHasRead());
					beanNotes.add(beanNote.getEntity());
					// 使用原生方法进行处理并且提交数据
					ResponseUtil.write(response,
							BeanWrapperUtil.bean2Json(beanNotes, wrapper));
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					ResponseUtil.writeFailed(response);
				}
				// Logged as successful whenever the inner block ran, even if it wrote the failed
				// marker.
				OperateLogManager.addOperation(request, "查询便签记录条目", true,
						14);
			}
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "查询便签记录条目", false,
					14);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(null);
	}

	/**
	 * 返回三天前至三天后之间的便签记录条目
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getLatestWeekNoteList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		SimpleDateFormat fullformat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// 开始日期到截止日期
			// 查找从三天前,到三天后,七天内的记录情况
			GregorianCalendar todayCalendar = new GregorianCalendar();
			// Moves back 3 days and then forward 6, so the window runs from 3 days before today to
			// 3 days after; if today is the 10th the range is the 7th to the 13th.
			todayCalendar.add(GregorianCalendar.DATE, -3);
			Date startWeekDay = todayCalendar.getTime();
			todayCalendar.add(GregorianCalendar.DATE, 6);
			Date endWeekDay = todayCalendar.getTime();
			String startDateStr = dateformat.format(startWeekDay);
			String endDateStr = dateformat.format(endWeekDay);

			String receiverId = this.getCurrentUserId(request);
			// Only notes received by the session user are returned.
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			// 设置查询条件，仅仅查询当前用户作为接受者的便签条目
			List<NotePaperBase> noteList = scheduleProxy.getNoteList(null,
					receiverId, startDateStr, endDateStr, null, null, null);
			// A null list from the query throws here and reaches the outer catch, which only logs.
			List<DynaBean> beanNotes = new ArrayList<DynaBean>(noteList.size());
			// 根据实际属性填充即可
			BeanWrapper wrapper = BeanWrapperUtil
					.buildBeanWrapper(new String[] { "fid", "buildDate",
							"senderName", "fmemo", "hasRead" });
			try {
				for (NotePaperBase noteitem : noteList) {
					final Bean beanNote = wrapper.getBean("noteitem");
					beanNote.setString("fid", noteitem.getFid());
					// 最近发送时间
					Date buildDate = noteitem.getBuildDate();
					String sendDateStr = "";
					try {
						if (buildDate != null) {
							sendDateStr = fullformat.format(buildDate);
						}
					} catch (Exception e) {
					}
					beanNote.setString("buildDate", sendDateStr);
					beanNote.setString("senderName", noteitem.getSenderName());
					// 内容超过上限时,进行裁剪
					String fmemoStr = noteitem.getFmemo();
					if (StringUtils.isNotEmpty(fmemoStr)) {
						fmemoStr = this.processSpecialWordsInContent(fmemoStr);
						// Escaped texts longer than 60 characters keep their first 60 plus " ...".
						if (fmemoStr.length() > 60) {
							fmemoStr = fmemoStr.substring(0, 60) + " ...";
						}
					}
					beanNote.setString("fmemo", fmemoStr);
					beanNote.setString("hasRead", "" + noteitem.getHasRead());
					beanNotes.add(beanNote.getEntity());
				}
				// 使用原生方法进行处理并且提交数据
				ResponseUtil.write(response,
						BeanWrapperUtil.bean2Json(beanNotes, wrapper));
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
			OperateLogManager.addOperation(request, "查询一周内便签记录", true,
					14);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "查询一周内便签记录", false,
					14);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(null);
	}

	/**
	 * 转入历史便签查询页面
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showNoteHistory(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		// 构造部门树
		Tree tree = new Tree(request);
		// 获取根节点树
		List<HrUnit> unitTree = new ArrayList<HrUnit>();
		// The tree is rooted at the cached unit with id 0.
		unitTree.add(HrCache.getInstance().getUnit("0"));
		tree.setTreeNodes(unitTree);

		// 查询条件中默认显示当前用户所在的部门集合
		String userId = request.getSession().getAttribute("userId").toString();
		// The session attribute must be present; a user missing from the cache gets unit 0 as
		// default filter.
		HrUser user = HrCache.getInstance().getUser(userId);
		if (user != null) {
			Set<HrUnit> units = user.getUnits();
			StringBuffer unitIds = new StringBuffer();
			// Joins the user's unit ids with commas and no trailing comma, so units A and B give
			// A,B.
			int idx = 0;
			for (HrUnit unit : units) {
				unitIds.append(unit.getFid());
				if (++idx < units.size()) {
					unitIds.append(",");
				}
			}
			request.setAttribute("unitIds", unitIds);
		} else {
			request.setAttribute("unitIds", "0");
		}

		// Forwards to the history page, which receives the tree and the unit filter as request
		// attributes.
		return mapping.findForward("showNoteHistory");
	}
	
	/**
	 * 提交该方法根据查询的条件检索便签记录
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchNotesList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		// Sender ids collected from the chosen units; an empty result means no sender filter at
		// all.
		List<String> userIds = new ArrayList<String>();
		// 对传过来的部门集合进行处理，一般检索的发送人Id是单一的，但这里做了相应的替代
		try {
			// 部门集合，可能有多个
			String[] unitIds = null;
			String unitId = request.getParameter("unitId");
			if (StringUtils.isNotEmpty(unitId)
					&& StringUtils.isNotBlank(unitId)) {
				// Several units may be selected, separated by commas.
				unitIds = unitId.split(",");
			}
			if (unitIds != null && unitIds.length > 0) {
				String showAll = request.getParameter("showAll");
				// A HashSet drops users that HrUser's equals treats as the same when several units
				// share them.
				Set<HrUser> users = new HashSet<HrUser>();
				HrProxy hrProxy = new HrProxy();
				for (String unitIdTemp : unitIds) {
					// showAll equal to "0" takes only each unit's own users from the cache; any
					// other value, including missing, asks HrProxy for sub-unit users.
					if ("0".equals(showAll)) {
						HrUnit unit = HrCache.getInstance().getUnit(unitIdTemp);
						users.addAll(unit.getUsers());
					} else {
						// A failure for one unit is printed and the remaining units are still
						// processed.
						try {
							users.addAll(hrProxy.getSubUnitUser(unitIdTemp));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Only users whose state is true and whose id is not blank become sender filters.
				for (HrUser user : users) {
					String userFid = user.getFid();
					// 仅添加状态有效且Id不为空的用户
					if (user.getState() && StringUtils.isNotEmpty(userFid)
							&& StringUtils.isNotBlank(userFid)) {
						userIds.add(userFid);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
			return null;
		}
		// Stays null when no user qualified, so the query is not restricted by sender.
		String[] senderIdsArray = null;
		if (userIds.size() > 0) {
			senderIdsArray = new String[userIds.size()];
			userIds.toArray(senderIdsArray);
		}
		// 便签日期
		String noteDate = request.getParameter("noteDate");
		// 便签接受时间
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String hasRead = request.getParameter("hasRead");
		String fmemo = request.getParameter("fmemo");

		// Dates in this result include seconds, unlike the home-page list.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// 只接受登录用户接受到的便签条目
			String receiverId = this.getCurrentUserId(request);
			// The receiver is always the session user, whatever the other filters say.
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			// 设置查询条件，仅仅查询当前用户作为接受者的便签条目
			List<NotePaperBase> noteList = scheduleProxy.getNoteList(
					senderIdsArray, receiverId, startDate, endDate, noteDate,
					hasRead, fmemo);
			List<DynaBean> beanNotes = new ArrayList<DynaBean>(noteList.size());
			// 根据实际属性填充即可
			BeanWrapper wrapper = BeanWrapperUtil
					.buildBeanWrapper(new String[] { "fid", "buildDate",
							"senderName", "fmemo", "hasRead" });
			try {
				for (NotePaperBase noteitem : noteList) {
					final Bean beanNote = wrapper.getBean("noteitem");
					beanNote.setString("fid", noteitem.getFid());
					// 最近发送时间
					Date buildDate = noteitem.getBuildDate();
					String sendDateStr = "";
					try {
						if (buildDate != null) {
							sendDateStr = sf.format(buildDate);
						}
					} catch (Exception e) {
					}
					beanNote.setString("buildDate", sendDateStr);
					beanNote.setString("senderName", noteitem.getSenderName());
					// 内容超过上限时,进行裁剪
					String fmemoStr = noteitem.getFmemo();
					if (StringUtils.isNotEmpty(fmemoStr)) {
						fmemoStr = this.processSpecialWordsInContent(fmemoStr);
						// The same 60-character shortening as the weekly list.
						if (fmemoStr.length() > 60) {
							fmemoStr = fmemoStr.substring(0, 60) + " ...";
						}
					}
					beanNote.setString("fmemo", fmemoStr);
					beanNote.setString("hasRead", "" + noteitem.getHasRead());
					beanNotes.add(beanNote.getEntity());
				}
				// 使用原生方法进行处理并且提交数据
				ResponseUtil.write(response,
						BeanWrapperUtil.bean2Json(beanNotes, wrapper));
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
			OperateLogManager.addOperation(request, "按条件查询便签记录", true,
					14);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "按条件查询便签记录", false,
					14);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// The response is already written, so no forward is returned.
		return null;
	}

	/*********************** 日程管理模块(我的日程管理)业务方法 ****************************/
	/**
	 * 把传入的日程列表转化成js格式，并返回给页面
	 * 
	 * @param schedulebaseList
	 * @return
	 * @throws Exception
	 */
	private StringBuffer scheduleListToBeanListOnManagerPage(
			List<ScheduleBase> schedulebaseList) throws Exception {
		// Produces a JavaScript object literal with unquoted keys rather than strict JSON; an
		// empty or null list gives {schedules:[]}.
		StringBuffer schedulesList = new StringBuffer("{schedules:[");
		if (schedulebaseList != null && schedulebaseList.size() > 0) {
			int size = schedulebaseList.size();
			List<String> stepJsonStrArray = new ArrayList<String>();
			// One buffer is reused for every record and cleared before each use.
			StringBuffer stepJson = new StringBuffer();
			for (int i = 0; i < size; i++) {
				try {
					ScheduleBase scheduleBase = schedulebaseList.get(i);
					// 日程_编号
					String fid = scheduleBase.getFid();
					// 日程_性质名称
					String fname = ScheduleProxy
							.processSpecialWordsInContent(scheduleBase
									.getFname());
					// 日程_类型
					String ftype = scheduleBase.getFtype() + "";
					// 日程_完成状态
					String finished = scheduleBase.getIsFinished() + "";
					// 日程_开始时间
					String startDate = CommonUtils.format(
							scheduleBase.getStartDate(),
							Constants.simpleDateFormate[4]);
					// 日程_结束时间
					String endDate = CommonUtils.format(
							scheduleBase.getEndDate(),
							Constants.simpleDateFormate[4]);
					// Without clearing, each entry would repeat all the entries before it.
					stepJson.setLength(0);
					// One record becomes for example
					// {fid:"a1",ftype:"3",fname:"Plan",startDate:"…",endDate:"…",finished:"false"},
					// with dates formatted by the shared pattern at index 4.
					stepJson.append("{fid:\"").append(fid).append("\",")
							.append("ftype:\"").append(ftype).append("\",")
							.append("fname:\"").append(fname).append("\",")
							.append("startDate:\"").append(startDate)
							.append("\",").append("endDate:\"").append(endDate)
							.append("\",").append("finished:\"")
							.append(finished).append("\"").append("}");
					stepJsonStrArray.add(stepJson.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Entries are joined with commas; a record that threw is simply missing.
			String schedulesStr = StringUtils.join(stepJsonStrArray, ",");
			schedulesList.append(schedulesStr);
		}
		schedulesList.append("]}");
		return schedulesList;
	}

	/**
	 * 该方法载入指定日期内的日程记录情况
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward loadDaySchedule(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String employeeId = request.getParameter("userId");
		String date = request.getParameter("date");
		// A blank user id falls back to the id RequestUtil reads from the request.
		if (StringUtils.isBlank(employeeId)) {
			employeeId = RequestUtil.getUserId(request);
		}
		// A blank date falls back to today, formatted with the shared pattern at index 0.
		if (StringUtils.isBlank(date)) {
			date = CommonUtils.format(new java.util.Date(),
					Constants.simpleDateFormate[0]);
		}
		try {
			String dateStr = date;
			ScheduleProxy scheduleProxy = new ScheduleProxy();

			String currentUserId = ScheduleProxy.getCurrentUserId(request);
			Boolean isSelfFalg = false;

			// Viewing one's own day passes true to the query; anyone else's passes false.
			if (StringUtils.equals(currentUserId, employeeId)) {
				isSelfFalg = true;
			}
			// 根据传递的参数,获取到指定日期内未完成的日程
			List<ScheduleBase> schedules = scheduleProxy
					.getUnFinishedScheduleBaseList(employeeId, null, dateStr,
							dateStr, isSelfFalg);
			// The same date is used as start and end, so only that day's unfinished schedules are
			// listed.
			StringBuffer schedulesListJsonStr = this
					.scheduleListToBeanListOnManagerPage(schedules);
			ResponseUtil.write(response, schedulesListJsonStr.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	public ActionForward toIndex(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// 3 - 视图定位
		String returnUrl = "error";
		try {
			// 转发至首页
			returnUrl = "index";
		} catch (Exception e) {

			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// The try block cannot fail, so the index forward is always the one returned.
		return mapping.findForward(returnUrl);
	}

}

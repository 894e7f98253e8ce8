/*
 * Serves the meeting module's web requests: meeting rooms, meetings and their invitations, answers
 * to invitations, and meeting minutes with their tasks and replies. Each public handler reads
 * request parameters and creates its own MeetProxy for reads and writes. It then either puts
 * attributes on the request and returns a forward looked up by name in the mapping, or writes a
 * short text or JSON body through ResponseUtil and hands back no forward. The current user comes
 * from the E3Server session manager, or from RequestUtil.getUserId in two handlers, and display
 * names come from the HrCache singleton. Creating a meeting runs newMeetFirst, newMeetSecond and
 * saveMeet in turn; minutes run addMeetReport and saveMeetReport, then replyMeetReport and
 * saveAnswerReport.
 */
package com.e3.model.meet;

import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.schedule.ScheduleProxy;
import com.e3.orm.e3.FileBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.MeetBase;
import com.e3.orm.e3.MeetJoinUsers;
import com.e3.orm.e3.MeetReportBase;
import com.e3.orm.e3.MeetReportSendUsers;
import com.e3.orm.e3.MeetReportTask;
import com.e3.orm.e3.MeetRoomBase;
import com.e3.orm.e3.MeetSendUsers;
import com.e3.orm.e3.ScheduleBase;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

/**
 * Struts picks the handler method from a request parameter configured on the mapping; the URLs
 * built here use op, as in /meet.do?op=showMeet. The class keeps no per-request fields, so all
 * request data lives in locals. Only meetRoomOperate and deleteMeetRoomBase synchronize on the
 * instance.
 */
public class MeetAction extends DispatchAction {

	/**
	 * Shared by every handler. Stack traces reach it through LogUtil.getErrorStream, and the
	 * full-text index steps also write debug and error lines to it.
	 */
	private static final Log log = LogFactory
			.getLog(MeetAction.class);

	/**
	 * 获取所有会议室列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showMeetRoom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";

		List<MeetRoomBase> list = new ArrayList<MeetRoomBase>();
		MeetProxy proxy = new MeetProxy();

		try {
			// The true argument is also used by newMeetFirst, which builds the same room picker.
			// The list pages pass false when they build their room-id-to-room maps for name
			// lookups.
			list = proxy.getAllMeetRoomBase(true);
			request.setAttribute("meetroombases", list);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		// Set after the try block, so a failed lookup still renders the room page, only without
		// the meetroombases attribute.
		returnUrl = "showMeetRoom";

		return mapping.findForward(returnUrl);
	}

	/**
	 * 会议室新建编辑操作
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public synchronized ActionForward meetRoomOperate(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Only the values the duplicate check needs are read here; newMeetRoom and upDateMeetRoom
		// read the rest of the form from the same request.
		String findex = request.getParameter("findex");
		String fname = request.getParameter("fname");
		String fid = request.getParameter("fid");
		String state = request.getParameter("state");
		MeetProxy proxy = new MeetProxy();
		try {
			// A non-null result from checkRepeatRoom is sent to the client unchanged and nothing
			// is saved; null lets the save go on. Because the method is synchronized, two requests
			// on this action instance cannot both pass this check before either has saved.
			String isRepeate = proxy.checkRepeatRoom(fid, findex, fname);
			if (isRepeate != null) {
				ResponseUtil.write(response, isRepeate);
				return null;
			}
		} catch (Exception e) {
			// A failed check answers with the failure text, logs a failed room operation and skips
			// the save.
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "检查会议室信息失败！",
					false, 3);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		// Any state parameter, even an empty one, means a new room; its absence means an edit of
		// the room named by fid.
		if (state == null) {
			this.upDateMeetRoom(mapping, form, request, response);
		} else {
			this.newMeetRoom(mapping, form, request, response);
		}
		// Null tells Struts the response has already been written by the delegate.
		return null;
	}

	/**
	 * 进入编辑会议室页面
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward editMeetRoom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		String fid = request.getParameter("fid");
		MeetProxy proxy = new MeetProxy();

		try {
			MeetRoomBase meetRoomBase = proxy.getMeetRoomBase(fid);
			// A soft-deleted room answers with the plain text noexist instead of JSON, so the
			// client must check for that text before parsing.
			if (meetRoomBase != null && meetRoomBase.getIsDel()) {
				ResponseUtil.write(response, "noexist");
				return null;
			}
			// The wrapper fixes the JSON field names. An id that finds no room still produces
			// JSON, with an empty list, rather than an error.
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
					new String[] { "fid", "fname", "findex",
							"address", "memo", "seats" });
			List list = new ArrayList();
			if (meetRoomBase != null) {
				Bean bean = beanWrapper.getBean("meetroom");
				bean.setString("fid", meetRoomBase.getFid());
				bean.setString("fname", meetRoomBase.getFname());
				bean.setString("findex", meetRoomBase.getFindex());
				bean.setString("address", meetRoomBase.getAddress());
				// Memos are stored after CommonUtils.operationChar on save; reverseOperationChar
				// is applied here before the text goes back to the edit form.
				bean.setString("memo",
						CommonUtils.reverseOperationChar(meetRoomBase.getMemo()));
				// Seats is an int on the entity and is sent as text like every other field.
				bean.setString("seats", String.valueOf(meetRoomBase.getSeats()));
				list.add(bean.getEntity());
			}

			ResponseUtil.write(response,
					BeanWrapperUtil.bean2Json(list, beanWrapper));
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 新建会议室
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 */
	public void newMeetRoom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The id is made on the server, not by the client, and is written back as the whole
		// response body on success so the page can refer to the new room.
		String fid = UUID.randomUUID().toString();
		String fname = request.getParameter("fname");
		int seats = 0;
		// A blank or missing seats value stores 0.
		if (StringUtils.isNotBlank(request.getParameter("seats"))) {
			seats = Integer.valueOf(request.getParameter("seats"));
		}
		String address = request.getParameter("address");
		String memo = request.getParameter("memo");
		String findex = request.getParameter("findex");

		MeetRoomBase meetRoomBase = new MeetRoomBase();
		MeetProxy proxy = new MeetProxy();

		try {
			meetRoomBase.setFid(fid);
			meetRoomBase.setFname(fname);
			meetRoomBase.setAddress(address);
			meetRoomBase.setSeats(seats);
			meetRoomBase.setFindex(findex);
			meetRoomBase.setMemo(CommonUtils.operationChar(memo));
			// New rooms start not deleted; deleteMeetRoomBase later only flips this flag.
			meetRoomBase.setIsDel(false);
			proxy.saveRootBase(meetRoomBase);
			ResponseUtil.write(response, fid);
			// Room handlers log with category 3; the meeting and minutes handlers below use 8.
			OperateLogManager.addOperation(request, "新建会议室" + fname + "成功！",
					true, 3);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "新建会议室" + fname + "失败！",
					false, 3);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	/**
	 * 更新会议室
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 */
	public void upDateMeetRoom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		try {
			MeetProxy proxy = new MeetProxy();
			MeetRoomBase roomBase = proxy.getMeetRoomBase(fid);
			// Editing a soft-deleted room answers noexist. An id that finds no room passes this
			// test and is caught by the null check further down, which answers with the failure
			// text.
			if (roomBase != null && roomBase.getIsDel()) {
				ResponseUtil.write(response, "noexist");
				return;
			}
			int seats = 0;
			// Seats are not merged with the stored value: a blank field stores 0 over whatever was
			// there.
			if (StringUtils.isNotBlank(request.getParameter("seats"))) {
				seats = Integer.valueOf(request.getParameter("seats"));
			}
			String address = request.getParameter("address");
			String memo = request.getParameter("memo");
			String findex = request.getParameter("findex");

			MeetRoomBase meetRoomBase = proxy.getMeetRoomBase(fid);

			if (meetRoomBase == null) {
				ResponseUtil.writeFailed(response);
				return;
			}

			// Every editable field is overwritten from the request, so a missing parameter stores
			// null; the isDel flag is left as loaded.
			meetRoomBase.setAddress(address);
			meetRoomBase.setFindex(findex);
			meetRoomBase.setFname(fname);
			meetRoomBase.setMemo(CommonUtils.operationChar(memo));
			meetRoomBase.setSeats(seats);

			proxy.upDateMeetRoomBase(meetRoomBase);
			// Success is written before the operation log entry is added.
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "编辑会议室 " + fname + " 成功！",
					true, 3);

		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "编辑会议室 " + fname + " 失败！",
					false, 3);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	/**
	 * 删除会议室
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public synchronized ActionForward deleteMeetRoomBase(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");
		MeetProxy proxy = new MeetProxy();

		try {
			MeetRoomBase roomBase = proxy.getMeetRoomBase(fid);
			// Deletion is soft: the row stays and isDel is set to true. A missing room or one
			// already deleted counts as a failure, so deleting the same id twice answers failed
			// the second time.
			if (roomBase != null && !roomBase.getIsDel()) {
				roomBase.setIsDel(true);
				proxy.upDateMeetRoomBase(roomBase);
				ResponseUtil.writeSuccess(response);
				OperateLogManager.addOperation(request, "删除会议室 " + fid + " 成功！",
						true, 3);
			} else {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "删除会议室 " + fid + " 失败！",
						false, 3);
			}

		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除会议室 " + fid + " 失败！",
					false, 3);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;

	}

	/**
	 * 发布的会议列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		// The search filters carry a ___ prefix. The name filter is trimmed and never null, while
		// the two time bounds stay null when absent.
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String startTime = request
				.getParameter("___startTime");
		String endTime = request.getParameter("___endTime");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		// Pages hold 20 rows and are numbered from 1: page 3 gives startRow (3 - 1) * 20 = 40, and
		// a blank page gives 0.
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		// Without request values the list sorts by start date, newest first.
		if (StringUtils.isBlank(sortName)) {
			sortName = "startDate";
		}
		if (StringUtils.isBlank(sortType)) {
			sortType = "desc";
		}
		// The Sort object is built on the request, given the chosen name and type, and not used
		// again in this method.
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		List<MeetBase> meetList = new ArrayList<MeetBase>();
		MeetProxy proxy = new MeetProxy();
		Map<String, MeetRoomBase> roomMap = new HashMap<String, MeetRoomBase>();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "fname", "roomId",
						"roomName", "masterId", "masterName", "startDate",
						"endDate", "state", "hasAccessory", "ftype",
						"hasReport" });
		List list = new ArrayList();
		try {

			// Three queries run in order. An unfiltered one only checks whether the user has any
			// meetings at all and, if not, sends the page to noMeet with a title and a link back.
			// A filtered one gives the total row count, and a filtered, sorted, paged one gives
			// the rows shown.
			meetList = proxy.getAllMeetBase(userId, null, null, null);
			if (meetList.size() == 0) {
				request.setAttribute("target", "会议列表");
				request.setAttribute("targetUrl", "/meet.do?op=showMeet");
				return mapping.findForward("noMeet");
			}

			meetList = proxy.getAllMeetBase(userId, searchName, startTime,
					endTime);
			// Room id to room map, used to fill the roomName column without a lookup per row.
			for (MeetRoomBase meetRoomBase : proxy.getAllMeetRoomBase(false)) {
				roomMap.put(meetRoomBase.getFid(), meetRoomBase);
			}

			int resultCounts = 0;
			resultCounts = meetList.size();
			meetList = proxy.getAllMeetBase(userId, searchName, startTime,
					endTime, startRow, sortName, sortType);

			// Constructed only for its effect on the request; the object itself is not kept.
			new PaginationInfo(request, resultCounts, page);
			for (MeetBase meetBase : meetList) {
				Bean bean = beanWrapper.getBean("publishMeet");
				bean.setString("fid", meetBase.getFid());
				bean.setString("fname", meetBase.getFname());
				bean.setString("roomId", meetBase.getRoomId());
				bean.setString("roomName",
						roomMap.get(meetBase.getRoomId()).getFname());
				bean.setString("masterId", meetBase.getMasterId());

				HrUser masterUser = HrCache.getInstance().getUser(
						meetBase.getMasterId());
				// When HrCache has no such user, masterName stays unset for this row.
				if (masterUser != null) {
					bean.setString("masterName", masterUser.getFname());
				}
				bean.setString("startDate", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("endDate", CommonUtils.format(
						meetBase.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				// State comes from three separate tests against the current time: 0 once the
				// meeting has ended, 1 while it runs, 2 before it starts. Both bounds count as
				// running: with a start at 9:00 and an end at 10:00, a request at exactly 10:00
				// gives 1 and one a second later gives 0.
				if (Calendar.getInstance().getTime().getTime() > meetBase
						.getEndDate().getTime()) {
					bean.setString("state", "0"); // 显示结束标志
				}
				if ((Calendar.getInstance().getTime().getTime() <= meetBase
						.getEndDate().getTime())
						&& (Calendar.getInstance().getTime().getTime() >= meetBase
								.getStartDate().getTime())) {
					bean.setString("state", "1"); // 显示进行中
				}
				if (Calendar.getInstance().getTime().getTime() < meetBase
						.getStartDate().getTime()) {
					bean.setString("state", "2"); // 显示未进行
				}
				bean.setString("hasAccessory",
						String.valueOf(meetBase.isHasAccessory()));
				bean.setString("ftype", String.valueOf(meetBase.getFtype()));
				bean.setString("hasReport",
						String.valueOf(meetBase.isHasReport()));
				list.add(bean.getEntity());
			}
			// The rows are bean entities built from the wrapper; the forward is set only after all
			// of them are built, so any error leaves it at error.
			request.setAttribute("meets", list);
			returnUrl = "showMeet";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 检查会议是否已终止
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward resumeMeetCheck(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String meetId = request.getParameter("meetId");
		MeetProxy proxy = new MeetProxy();
		MeetBase meet = null;
		try {
			meet = proxy.getMeetBaseById(meetId);
			// Type 4 marks a meeting stopped by resumeMeet, and saveMeet and answerMyMeet refuse
			// such meetings. The body is resume when the meeting is already stopped and noResume
			// for any other type.
			if (meet.getFtype() == 4) {
				ResponseUtil.write(response, "resume");
			} else {
				ResponseUtil.write(response, "noResume");
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * 终止会议
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward resumeMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String meetId = request.getParameter("meetId");
		MeetProxy proxy = new MeetProxy();
		ScheduleProxy shproxy = new ScheduleProxy();
		MeetBase meetBase = new MeetBase();
		try {
			// A blank id answers failed before any lookup.
			if (StringUtils.isBlank(meetId)) {
				ResponseUtil.writeFailed(response);
				return null;
			}

			meetBase = proxy.getMeetBaseById(meetId);
			// Only the type changes, to 4; the meeting is not deleted. The schedule call runs
			// after the meeting row is updated and gets the meeting name and the memo with HTML
			// turned into plain text.
			meetBase.setFtype(4);
			proxy.upDateMeetBase(meetBase);
			shproxy.resumeOfSchedule(meetBase.getFname(), CommonUtils.getHtmlToText(meetBase.getMemo()));
			// Any failure, in the update or in the schedule step, answers with the failure text.
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 新建会议（第一步）
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward newMeetFirst(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		List<MeetRoomBase> roomList = new ArrayList<MeetRoomBase>();
		MeetProxy proxy = new MeetProxy();
		new Date();
		try {
			// Room list for the first step's picker; on failure the page still opens, with an
			// empty list.
			roomList = proxy.getAllMeetRoomBase(true);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		request.setAttribute("roomList", roomList);
		returnUrl = "newMeetFirst";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 根据日期查找会议
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkDateMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String startDate = request.getParameter("startDate");
		MeetProxy proxy = new MeetProxy();
		List<MeetBase> meetList = new ArrayList<MeetBase>();

		try {
			if (StringUtils.isBlank(startDate)) {
				// Without a date the query uses today, in yyyy-MM-dd form.
				startDate = CommonUtils.format(new Date(), "yyyy-MM-dd");
			}
			meetList = proxy.getMeetBaseByStartDate(startDate);
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
					new String[] { "roomId", "meetId", "startTime",
							"endTime", "meetType", "master", "title" });
			List list = new ArrayList();
			for (MeetBase meetBase : meetList) {
				Bean bean = beanWrapper.getBean("dateMeet");
				bean.setString("master",
						HrCache.getInstance().getUser(meetBase.getMasterId())
								.getFname());
				bean.setString("title", meetBase.getFname());
				bean.setString("roomId", meetBase.getRoomId());
				bean.setString("meetId", meetBase.getFid());
				// Only the hour of day is sent, from Date.getHours in the server's time zone: a
				// meeting from 9:30 to 11:15 gives startTime 9 and endTime 11.
				bean.setString("startTime",
						String.valueOf(meetBase.getStartDate().getHours()));
				bean.setString("endTime",
						String.valueOf(meetBase.getEndDate().getHours()));
				// 未进行中
				if (meetBase.getStartDate().after(new Date())) {
					bean.setString("meetType", "2");
				}
				// 进行中
				else {
					// A meeting that has started gets 1 while its end is not before now and 2 once
					// it has ended, so type 2 covers both meetings not yet begun and finished
					// ones. The end instant itself still counts as 1.
					if (!meetBase.getEndDate().before(new Date())) {
						bean.setString("meetType", "1");
					} else {
						bean.setString("meetType", "2");
					}
				}
				list.add(bean.getEntity());
			}
			// The whole day's meetings go out as one JSON text; any error writes the failure text
			// instead.
			String dateMeet = BeanWrapperUtil.bean2Json(list, beanWrapper);

			ResponseUtil.write(response, dateMeet);
			return null;
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 新建会议（第二步）
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward newMeetSecond(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String roomId = request.getParameter("roomId");
		String startTime = request.getParameter("startTime");
		String timeIndex = request.getParameter("timeIndex");
		MeetProxy proxy = new MeetProxy();
		// A fresh id for the meeting about to be created. The second-step page carries it and
		// saveMeet stores it as the meeting fid, so repeated draft saves from that page send the
		// same id.
		String meetId = UUID.randomUUID().toString();
		MeetRoomBase roomBase = null;
		try {
			roomBase = proxy.getMeetRoomBase(roomId);
			// startTime and timeIndex are passed through to the page unchanged, next to the chosen
			// room.
			request.setAttribute("startTime", startTime);
			request.setAttribute("timeIndex", timeIndex);
			request.setAttribute("roomBase", roomBase);
			request.setAttribute("meetId", meetId);
			returnUrl = "newMeetSecond";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 保存会议(发布会议、自动保存草稿、手工保存草稿)
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String roomId = request.getParameter("roomId");
		String masterId = request.getParameter("masterId");
		String userIds = request.getParameter("userIds");
		String fname = request.getParameter("fname");
		String startTime = request.getParameter("startTime");
		String endTime = request.getParameter("endTime");
		String memo = request.getParameter("memo");
		String ftype = request.getParameter("ftype");
		String hasAccessory = request.getParameter("hasAccessory");
		String hasOtherFile = request.getParameter("hasOtherFile");
		String fileIds = request.getParameter("fileIds");
		String fileNames = request.getParameter("fileNames");
		String fileTypes = request.getParameter("fileTypes");
		// Boolean.valueOf gives true only for the text true in any case; a missing parameter means
		// no SMS.
		Boolean isSendSms = Boolean.valueOf(request.getParameter("isSendSms"));
		String buildUserId = E3Server.getInstance().getSessionManager()
				.getSession(request.getSession()).getUserId();
		MeetProxy proxy = new MeetProxy();
		MeetBase meetBase = new MeetBase();

		try {
            // A null result means a new meeting and skips the stopped-meeting test.
            MeetBase bm = proxy.getMeetBaseById(fid);
            // 会议已终止时不再保存
            if (bm != null && bm.getFtype() == 4) {
                ResponseUtil.write(response, "该会议已经终止！");
                return null;
            }
			// 判断该时间段内会议室是否可用
			List<MeetBase> list = proxy.checkMeetBase(roomId, startTime,
					endTime);
			// An overlapping meeting in the room blocks the save unless it is the only one and has
			// this same fid, which happens when a meeting is saved again over its own time slot.
			// Two overlaps, or a single one with another id, answer failed and nothing is written.
			if (list != null && list.size() > 0) {
				if (list.size() == 1 && StringUtils.equals(fid, list.get(0).getFid())) {

				} else {
					ResponseUtil.writeFailed(response);
					return null;
				}

			}

		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		// Both times must include seconds in this pattern; a value that does not match fails to
		// parse inside the next try block and answers failed.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String logMessage = "";
		try {
			// A blank title becomes a draft name built from the current time in the pattern shown.
			if (StringUtils.isBlank(fname)) {
				SimpleDateFormat fmt = new SimpleDateFormat(
						"yyyy年MM月dd日HH时mm分ss秒_会议草稿");
				fname = fmt.format(new Date());
			}
			// ftype 1 is an automatic draft save, 2 a manual draft save and 3 a publish; any other
			// value leaves the log text empty.
			if (StringUtils.equals(ftype, "1")) {
				logMessage = "自动保存会议草稿：" + fname;
			}
			if (StringUtils.equals(ftype, "2")) {
				logMessage = "手工保存会议草稿：" + fname;
			}
			if (StringUtils.equals(ftype, "3")) {
				logMessage = "发布会议：" + fname;
			}
			meetBase.setBuildDate(new Date());
			meetBase.setBuildUserId(buildUserId);
			meetBase.setEndDate(sdf.parse(endTime));
			meetBase.setFid(fid);
			meetBase.setFname(fname);
			// A non-numeric ftype throws here, inside the try, and the request answers failed.
			meetBase.setFtype(Integer.parseInt(ftype));
			meetBase.setHasAccessory(StringUtils.equals(hasAccessory, "true"));
			meetBase.setHasOtherFile(StringUtils.equals(hasOtherFile, "true"));
			meetBase.setIsDel(false);
			meetBase.setMasterId(masterId);
			meetBase.setMemo(memo);
			meetBase.setRoomId(roomId);
			meetBase.setStartDate(sdf.parse(startTime));
			// The stored userIds is the list as sent, before the master is added below; only the
			// invitation rows include the master.
			meetBase.setUserIds(userIds);
			Set<MeetSendUsers> set = new HashSet<MeetSendUsers>();
			// The invitation rows always cover the master: a blank list becomes just the master,
			// and a list whose text does not contain masterId gets it appended, so u1,u2 with
			// master m gives u1,u2,m. The test is a substring search in the joined text.
			if (StringUtils.isBlank(userIds)) {
				userIds = StringUtils.defaultString(masterId);
			} else if (userIds.indexOf(masterId) < 0) {
				userIds = userIds + "," + masterId;
			}
			String[] sendUser = userIds.split(",");
			// Each invitee gets a new row with a random id, not yet opened and with isReturn
			// false.
			for (int i = 0; i < sendUser.length; i++) {
				MeetSendUsers obj = new MeetSendUsers();
				obj.setFid(UUID.randomUUID().toString());
				obj.setIsOpen(false);
				obj.setIsReturn(false);
				obj.setMeetId(fid);
				obj.setUserId(sendUser[i]);
				set.add(obj);
			}
			// The three file lists are parallel by position and the loop runs over the ids: entry
			// i of names and types belongs to id i, and each type must parse as an int. The file
			// rows point at the meeting through refid.
			if (StringUtils.equals(hasOtherFile, "true")) {
				Set<FileBase> fileSet = new HashSet<FileBase>();
				String[] names = fileNames.split(",");
				String[] types = fileTypes.split(",");
				String[] ids = fileIds.split(",");
				for (int i = 0; i < ids.length; i++) {
					FileBase fileBase = new FileBase();
					fileBase.setFid(UUID.randomUUID().toString());
					fileBase.setFileId(ids[i]);
					fileBase.setFileName(names[i]);
					fileBase.setFileType(Integer.parseInt(types[i]));
					fileBase.setRefid(fid);
					fileSet.add(fileBase);
				}
				meetBase.setFileSet(fileSet);
			}
			// The invitation set replaces whatever set the new MeetBase object had; the saved
			// meeting carries exactly these rows.
			meetBase.setMeetsendUsers(set);

			// 提交全文检索
			if (meetBase.getFtype() == 3) {
				// Only a publish is sent to the full-text index, and that happens before the
				// meeting is saved. Any error in building or submitting the entry is logged and
				// caught here, so indexing does not stop the save.
				log.debug("准备提交全文检索内容：");
				log.debug("meetId :" + meetBase.getFid());
				log.debug("meetName : " + meetBase.getFname());
				try {
					SearchDocInfo docInfo = new SearchDocInfo("meet",
							meetBase.getFid(), false, 2, meetBase.getFname(),
							HrCache.getInstance()
									.getUser(meetBase.getBuildUserId())
									.getFname(), meetBase.getStartDate(),
							meetBase.getMemo(), meetBase.getUserIds().split(
									","));
					docInfo.submit();
				} catch (Exception e) {
				 log.error("协作检索建立错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}

			}
			// The meeting is saved first, then sendAttention runs only on publish, with the SMS
			// flag. Any failure from here on answers failed and logs the operation as failed with
			// the prepared message.
			proxy.saveOrUpdateMeet(meetBase);
			if(StringUtils.equals(ftype, "3")){
				proxy.sendAttention(meetBase, isSendSms);
			}
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, logMessage, true, 8);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, logMessage, false, 8);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * 检查某会议室某时间段是否可用
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkRoomTimeMeet(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String roomId = request.getParameter("roomId");
		String startTime = request.getParameter("startTime");
		String endTime = request.getParameter("endTime");
		String meetId = request.getParameter("meetId");
		// A blank meetId becomes empty text before the self-match test below.
		if(StringUtils.isBlank(meetId)){
			meetId = "";
		}
		MeetProxy proxy = new MeetProxy();
		try {
			List<MeetBase> list = proxy
					.checkMeetBase(roomId, startTime, endTime);
			// The body answers whether the slot is taken: true when another meeting overlaps,
			// false when nothing overlaps or the only overlap is the meeting being edited.
			// saveMeet applies the same test before it saves.
			if (list != null && list.size() > 0) {
				if(list.size() == 1 && StringUtils.equals(meetId, list.get(0).getFid())){
					ResponseUtil.write(response, "false");
					return null;
				}
				ResponseUtil.write(response, "true");
			} else {
				ResponseUtil.write(response, "false");
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * 编辑会议方法
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward editMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String meetId = request.getParameter("meetId");
		MeetBase meetBase = new MeetBase();
		MeetProxy proxy = new MeetProxy();
		try {
			meetBase = proxy.getMeetBaseById(meetId);
			// A missing meeting leaves the forward at error.
			if (meetBase != null) {
				MeetRoomBase roomBase = proxy.getMeetRoomBase(meetBase
						.getRoomId());
				HrUser masterUser = HrCache.getInstance().getUser(
						meetBase.getMasterId());
				// Invitee names come from the stored userIds, which saveMeet records without the
				// appended master.
				String userNames = getMeetUsers(meetBase.getUserIds());
				// Only when the meeting is flagged with other files: fileIds gets fileId_fileType
				// pairs and fileNames the names, both comma-joined by getFilesInfo.
				if(meetBase.isHasOtherFile()){
					String[] fileinfos = getFilesInfo(meetBase.getFileSet());
					request.setAttribute("fileIds", fileinfos[0]);
					request.setAttribute("fileNames", fileinfos[1]);
				}
				// The edit form gets start and end times in minutes, without seconds.
				request.setAttribute("startMeetDay", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd HH:mm"));
				request.setAttribute("endMeetDay", CommonUtils.format(
						meetBase.getEndDate(), "yyyy-MM-dd HH:mm"));
				request.setAttribute("roomBase", roomBase);
				request.setAttribute("meetBase", meetBase);
				request.setAttribute("masterName",
						masterUser == null ? "" : masterUser.getFname());
				request.setAttribute("userNames", userNames);
				returnUrl = "editMeet";
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 获取参与会议人员ID
	 * @param meetBase
	 * @return
	 */
	private String getMeetSendUsers(MeetBase meetBase) {
		// Joins the user ids of the meeting's invitation rows with commas, in set iteration order;
		// a null meeting gives empty text. The counter is compared with size - 1 so no comma
		// follows the last id: rows for a and b give a,b.
		StringBuffer userIds = new StringBuffer("");
		if (meetBase == null) {
			return userIds.toString();
		} else {
			int i = 0;
			for (MeetSendUsers meetSend : meetBase.getMeetsendUsers()) {
				userIds.append(meetSend.getUserId());
				if (i < meetBase.getMeetsendUsers().size() - 1) {
					userIds.append(",");
				}
				i++;
			}
			return userIds.toString();
		}
	}

	/**
	 * 获取会议人员姓名
	 * @param userIds
	 * @return
	 * @throws Exception
	 */
	private String getMeetUsers(String userIds) throws Exception{
		// Maps a comma list of user ids to names in the same positions. A blank entry adds no name
		// but keeps its comma, so a,,b gives NameA,,NameB, and split drops trailing empty entries,
		// so a,b, gives NameA,NameB.
		String[] users = userIds.split(",");
		StringBuffer sb = new StringBuffer("");
		for(int i= 0;i<users.length;i++){
			if(StringUtils.isNotBlank(users[i])){
				sb.append(HrCache.getInstance().getUser(users[i]).getFname());
			}
			if(i < users.length - 1){
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * 获取附件的基本信息
	 * @param set
	 * @return
	 * @throws Exception
	 */
	private String[] getFilesInfo(Set<FileBase> set) throws Exception{
		// Returns three slots: index 0 holds fileId_fileType pairs, index 1 the file names, and
		// index 2 stays empty. For file f1 of type 1 named a.doc and f2 of type 2 named b.pdf the
		// result is f1_1,f2_2 and a.doc,b.pdf in set order; an empty set gives empty texts.
		String[] infos = new String[]{"","",""};
		StringBuffer ids = new StringBuffer("");
		StringBuffer names = new StringBuffer("");
		int i = 0;
		for(FileBase fileBase : set){
			ids.append(fileBase.getFileId()).append("_").append(fileBase.getFileType());
			names.append(fileBase.getFileName());
			if( i < set.size() - 1){
				ids.append(",");
				names.append(",");
			}
			i++;
		}
		infos[0] = ids.toString();
		infos[1] = names.toString();
		return infos;
	}
	/**
	 * 查看发布会议详细内容
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward lookMeetDetail(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String meetId = request.getParameter("meetId");
		
		MeetBase meetBase = new MeetBase();
		MeetProxy proxy = new MeetProxy();
		MeetSendUsers meetSendUser = null;
		MeetReportBase meetReportBase = new MeetReportBase();
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		try {
			meetBase = proxy.getMeetBaseById(meetId);
			// The viewer's own invitation row, if any, is marked opened with the current time on
			// the first view only; later views keep the first open time.
			meetSendUser = proxy.getMyMeetSendUsers(meetId, userId);
			meetReportBase = proxy.getReportByMeetId(meetId);
			if (meetSendUser != null && !meetSendUser.getIsOpen()) {
				meetSendUser.setIsOpen(true);
				meetSendUser.setOpenDate(new Date());
				proxy.updateMeetSendUser(meetSendUser);
			}
			if (meetBase != null) {
				MeetRoomBase roomBase = proxy.getMeetRoomBase(meetBase
						.getRoomId());
				HrUser masterUser = HrCache.getInstance().getUser(
						meetBase.getMasterId());
				// The invitee names are built from the stored userIds list, as in editMeet.
				String userNames = getMeetUsers(meetBase.getUserIds());
				request.setAttribute("meetDay", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd"));
				request.setAttribute("roomBase", roomBase);
				request.setAttribute("meetBase", meetBase);
				if (masterUser != null) {
					request.setAttribute("masterName", masterUser.getFname());
				}
				request.setAttribute("userNames", userNames);
			}
			// When the meeting has minutes, the sorted task list and, if flagged, the minutes'
			// file names are added.
			if(meetReportBase !=null){
				getReportTasks(meetReportBase,request);
				request.setAttribute("meetReportBase", meetReportBase);
				if(meetReportBase.isHasFile()){
					String[] fileinfos = getFilesInfo(meetReportBase.getFileSet());
					request.setAttribute("reportfileNames", fileinfos[1]);
				}
			}
			
			// Set outside the null checks, so the detail page opens even when the meeting is not
			// found.
			returnUrl = "lookMeetDetail";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 获取草稿会议列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showDraftMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String startTime = request
				.getParameter("___startTime");
		String endTime = request.getParameter("___endTime");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		if (StringUtils.isBlank(sortName)) {
			sortName = "startDate";
		}
		if (StringUtils.isBlank(sortType)) {
			sortType = "desc";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		List<MeetBase> meetList = new ArrayList<MeetBase>();
		MeetProxy proxy = new MeetProxy();
		Map<String, MeetRoomBase> roomMap = new HashMap<String, MeetRoomBase>();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "fname", "roomId",
						"roomName", "masterId", "masterName", "startDate",
						"endDate", "hasAccessory", "ftype" });
		List list = new ArrayList();
		try {

			// Same three-query pattern as showMeet, over this user's drafts: an unfiltered check
			// for any draft at all, a filtered count, then the sorted page.
			meetList = proxy.getAllDraftMeetBase(userId, null, null, null);
			if (meetList.size() == 0) {
				request.setAttribute("target", "会议草稿");
				request.setAttribute("targetUrl", "/meet.do?op=showDraftMeet");
				return mapping.findForward("noMeet");
			}
			meetList = proxy.getAllDraftMeetBase(userId, searchName, startTime,
					endTime);
			for (MeetRoomBase meetRoomBase : proxy.getAllMeetRoomBase(false)) {
				roomMap.put(meetRoomBase.getFid(), meetRoomBase);
			}

			int resultCounts = 0;
			resultCounts = meetList.size();
			meetList = proxy.getAllDraftMeetBase(userId, searchName, startTime,
					endTime, startRow, sortName, sortType);

			new PaginationInfo(request, resultCounts, page);
			for (MeetBase meetBase : meetList) {
				Bean bean = beanWrapper.getBean("publishMeet");
				bean.setString("fid", meetBase.getFid());
				bean.setString("fname", meetBase.getFname());
				bean.setString("roomId", meetBase.getRoomId());
				bean.setString("roomName",
						roomMap.get(meetBase.getRoomId()).getFname());
				bean.setString("masterId", meetBase.getMasterId());
				// A blank master id gives an empty name without a cache lookup.
				if (StringUtils.isNotBlank(meetBase.getMasterId())) {
					bean.setString("masterName", HrCache.getInstance()
							.getUser(meetBase.getMasterId()).getFname());
				} else {
					bean.setString("masterName", "");
				}
				bean.setString("startDate", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("endDate", CommonUtils.format(
						meetBase.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("hasAccessory",
						String.valueOf(meetBase.isHasAccessory()));
				bean.setString("ftype", String.valueOf(meetBase.getFtype()));
				list.add(bean.getEntity());
			}
			// No running state is computed for drafts; the row carries the type instead.
			request.setAttribute("meets", list);
			returnUrl = "showDraftMeet";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 我的会议列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showMyMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String startTime = request
				.getParameter("___startTime");
		String endTime = request.getParameter("___endTime");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		if (StringUtils.isBlank(sortName)) {
			sortName = "startDate";
		}
		if (StringUtils.isBlank(sortType)) {
			sortType = "desc";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		List<MeetBase> meetList = new ArrayList<MeetBase>();
		MeetProxy proxy = new MeetProxy();
		Map<String, MeetRoomBase> roomMap = new HashMap<String, MeetRoomBase>();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "fname", "roomId",
						"roomName", "masterId", "masterName", "startDate",
						"endDate", "state", "hasAccessory", "ftype",
						"hasReturn" });
		List list = new ArrayList();
		try {

			// There is no noMeet redirect here; an empty result renders the list page. The first
			// query gives the total count and the second the page.
			meetList = proxy.getMyMeetBase(userId, searchName, startTime,
					endTime);
			for (MeetRoomBase meetRoomBase : proxy.getAllMeetRoomBase(false)) {
				roomMap.put(meetRoomBase.getFid(), meetRoomBase);
			}

			int resultCounts = 0;
			resultCounts = meetList.size();
			meetList = proxy.getMyMeetBase(userId, searchName, startTime,
					endTime, startRow, sortName, sortType);

			new PaginationInfo(request, resultCounts, page);
			for (MeetBase meetBase : meetList) {
				Bean bean = beanWrapper.getBean("publishMeet");
				bean.setString("fid", meetBase.getFid());
				bean.setString("fname", meetBase.getFname());
				bean.setString("roomId", meetBase.getRoomId());
				bean.setString("roomName",
						roomMap.get(meetBase.getRoomId()).getFname());
				bean.setString("masterId", meetBase.getMasterId());

				if (StringUtils.isNotBlank(meetBase.getMasterId())) {
					bean.setString("masterName", HrCache.getInstance()
							.getUser(meetBase.getMasterId()).getFname());
				} else {
					bean.setString("masterName", "");
				}

				// Same state rule as showMeet: 0 ended, 1 running with both bounds included, 2 not
				// started.
				if (Calendar.getInstance().getTime().getTime() > meetBase
						.getEndDate().getTime()) {
					bean.setString("state", "0"); // 显示结束标志
				}
				if ((Calendar.getInstance().getTime().getTime() <= meetBase
						.getEndDate().getTime())
						&& (Calendar.getInstance().getTime().getTime() >= meetBase
								.getStartDate().getTime())) {
					bean.setString("state", "1"); // 显示进行中
				}
				if (Calendar.getInstance().getTime().getTime() < meetBase
						.getStartDate().getTime()) {
					bean.setString("state", "2"); // 显示未进行
				}

				// hasReturn reflects the current user's rows among the invitations: false while
				// unanswered, true once answered. A user can hold more than one row for a meeting,
				// since answerMyMeet adds rows for forwarded users, and then the last matching row
				// in set order decides. With no row for the user, hasReturn stays unset.
				for (MeetSendUsers meetSendUsers : meetBase.getMeetsendUsers()) {

					if (StringUtils.equals(userId, meetSendUsers.getUserId())
							&& meetSendUsers.getAnswerDate() == null) {
						bean.setString("hasReturn", "false"); // 未回复
					}
					if (StringUtils.equals(userId, meetSendUsers.getUserId())
							&& meetSendUsers.getAnswerDate() != null) {
						bean.setString("hasReturn", "true"); // 已批复
					}

				}

				bean.setString("startDate", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("endDate", CommonUtils.format(
						meetBase.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				bean.setString("hasAccessory",
						String.valueOf(meetBase.isHasAccessory()));
				bean.setString("ftype", String.valueOf(meetBase.getFtype()));
				list.add(bean.getEntity());
			}
			request.setAttribute("meets", list);
			returnUrl = "showMyMeet";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 回复我的会议
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward replyMyMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String meetId = request.getParameter("meetId");
		MeetBase meetBase = new MeetBase();
		MeetProxy proxy = new MeetProxy();
		List<MeetSendUsers> sendList = new ArrayList<MeetSendUsers>();
		MeetSendUsers sendMe = null;
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		try {
			meetBase = proxy.getMeetBaseById(meetId);
			sendList = proxy.getMeetSendUsersByMeetId(meetId);
			// The viewer's own row decides onlyReturn below.
			sendMe = proxy.getMyMeetSendUsers(meetId, userId);
			if (meetBase != null) {
				MeetRoomBase roomBase = proxy.getMeetRoomBase(meetBase
						.getRoomId());
				HrUser masterUser = HrCache.getInstance().getUser(
						meetBase.getMasterId());
				// Names come from the stored userIds, in the same positions as the ids.
				String userNames = getMeetUsers(meetBase.getUserIds());
				request.setAttribute("meetDay", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd"));
				request.setAttribute("roomBase", roomBase);
				request.setAttribute("meetBase", meetBase);
				request.setAttribute("masterName",
						masterUser == null ? "" : masterUser.getFname());
				request.setAttribute("userNames", userNames);
				// onlyReturn is true once the viewer's row has an answer date and false otherwise,
				// including when the viewer has no row.
				if (sendMe != null && sendMe.getAnswerDate() != null) {
					request.setAttribute("onlyReturn", "true");
				} else {
					request.setAttribute("onlyReturn", "false");
				}
				returnUrl = "replyMyMeet";
			}
			// Set even when the meeting is missing, in which case the forward stays error.
			request.setAttribute("sendUsers", sendList);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 保存回复我的会议
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward answerMyMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String meetId = request.getParameter("meetId");
		String isAgree = request.getParameter("isAgree");
		String answercontent = request.getParameter("answercontent");
		String isReturn = request.getParameter("isReturn");
		String returnIds = request.getParameter("returnIds");
		String returnContent = request.getParameter("returnContent");
		Boolean isSendSms = Boolean.valueOf(request.getParameter("isSendSms"));
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		MeetProxy proxy = new MeetProxy();
		MeetSendUsers meetSendUser = null;
		List<MeetSendUsers> returnList = new ArrayList<MeetSendUsers>();
		try {
			// 会议已终止时不再批复
            MeetBase bm = proxy.getMeetBaseById(meetId);
            // A stopped meeting answers with a plain message instead of the failure text and
            // nothing changes.
            if (bm != null && bm.getFtype() == 4) {
                ResponseUtil.write(response, "会议已经终止！");
                return null;
            }
			// An answer is recorded once: a row that already has an answer date is left untouched,
			// yet the forwarding below still runs and the request still answers success.
			meetSendUser = proxy.getMyMeetSendUsers(meetId, userId);
			if (meetSendUser != null && meetSendUser.getAnswerDate() == null) {
				// Agreement is the text 1; any other value, including a missing one, records a
				// refusal.
				meetSendUser.setIsAgree(StringUtils.equals(isAgree, "1"));
				meetSendUser.setAnswer(CommonUtils.operationChar(answercontent));
				meetSendUser.setAnswerDate(new Date());
				proxy.updateMeetSendUser(meetSendUser);
				
				// The reply notice is sent only after the row is updated.
				proxy.replySendAttention(meetSendUser);
				try {
					// The meeting is read again for the schedule entry. Errors in this block are
					// logged as a failed schedule operation but do not fail the request, because
					// the answer is already saved.
					MeetBase currentMeet = proxy.getMeetBaseById(meetId);  //会议信息
					Date meetEndDate = currentMeet.getEndDate();  //会议结束时间
					Date meetStartDate = currentMeet.getStartDate();  //会议开始时间
					String meetMemo = StringUtils.isEmpty(
							currentMeet.getMemo()) ? "" : currentMeet.getMemo();
					String meetName = StringUtils.isEmpty(
							currentMeet.getFname()) ? "" : currentMeet.getFname();
					boolean isAgreeFlag = StringUtils.equals(isAgree, "1");
					// Only an agreement adds a schedule entry, owned by the current user, spanning
					// the meeting's start and end, with the memo as plain text and type 1.
					if(isAgreeFlag) { //同意参加会议发送日程提醒
						ScheduleProxy scheduleProxy = new ScheduleProxy();
						ScheduleBase meetScheduleBase = new ScheduleBase();//会议日程
						meetScheduleBase.setFid(UUID.randomUUID().toString());
						meetScheduleBase.setBuildDate(new Date());
						meetScheduleBase.setStartDate(meetStartDate);
						meetScheduleBase.setEndDate(meetEndDate);
						String meetMemoText = CommonUtils.getHtmlToText(meetMemo);
						meetScheduleBase.setFmemo(meetMemoText);
						meetScheduleBase.setFname("会议提醒:" + meetName);
						meetScheduleBase.setFtype(1);//会议日程
						meetScheduleBase.setHasAccessory(true);//设为有附件
						meetScheduleBase.setIsDel(false);
						meetScheduleBase.setIsFinished(false);
						meetScheduleBase.setIsShared(false);
						meetScheduleBase.setUserId(userId);
						scheduleProxy.addScheduleBase(meetScheduleBase);
					}
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					OperateLogManager.addOperation(request, "向同意参加会议人员发送日程提醒", false, 8);
				}
			}
			String[] array = null;
			// returnIds lists users to forward the meeting to. Each gets a new invitation row
			// naming the current user as forwarder, with isReturn true only when isReturn is 1 and
			// the encoded text as memo.
			if (StringUtils.isNotBlank(returnIds)) {
				array = returnIds.split(",");
				for (int i = 0; i < array.length; i++) {
					MeetSendUsers sendUser = new MeetSendUsers();
					sendUser.setFid(UUID.randomUUID().toString());
					sendUser.setMeetId(meetId);
					sendUser.setUserId(array[i]);
					sendUser.setIsReturn(StringUtils.equals(isReturn, "1"));
					sendUser.setReturnUserId(userId);
					sendUser.setReturnMemo(CommonUtils
							.operationChar(returnContent));
					returnList.add(sendUser);
				}
			}
			if (returnList.size() > 0) {
				// The forwarded rows are saved and notified together, and only when there is at
				// least one.
				proxy.saveMeetSendUsers(returnList);
				proxy.sendAttention(returnList, isSendSms);
			}
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "会议批复", true, 8);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "会议批复", false, 8);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 检查是否有会议纪要
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkMeetReport(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String result = "noReport";
		String meetId = request.getParameter("meetId");
		String userId = RequestUtil.getUserId(request);

		MeetProxy proxy = new MeetProxy();
		MeetReportBase meetReportBase = null;
		try {
			// A lookup failure answers failed instead of a result.
			meetReportBase = proxy.getReportByMeetId(meetId);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}

		// 若现有一个与当前用户不等的会议纪要（即有其他人的会议纪要），则不能再写了
		if (meetReportBase != null) {
			// The ids are compared ignoring case. The author of the existing minutes gets noReport
			// and may keep writing, and a meeting without minutes also gets noReport.
			if (!StringUtils.equalsIgnoreCase(meetReportBase.getUserId(),
					userId)) {
				result = "hasReport";
			}
		}
		ResponseUtil.write(response, result);
		return null;
	}

	/**
	 * 添加会议记要
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward addMeetReport(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String meetId = request.getParameter("meetId");
		// Each opening of the form makes a new minutes id; saveMeetReport stores the minutes under
		// whatever id the form sends back.
		String reportId = UUID.randomUUID().toString();
		MeetBase meetBase = new MeetBase();
		MeetProxy proxy = new MeetProxy();
		List<MeetSendUsers> sendList = new ArrayList<MeetSendUsers>();
		try {
			meetBase = proxy.getMeetBaseById(meetId);
			// The meeting's invitation rows are passed to the page as sendUsers.
			sendList = proxy.getMeetSendUsersByMeetId(meetId);
			if (meetBase != null) {
				MeetRoomBase roomBase = proxy.getMeetRoomBase(meetBase
						.getRoomId());
				HrUser masterUser = HrCache.getInstance().getUser(
						meetBase.getMasterId());
				String userNames = getMeetUsers(meetBase.getUserIds());
				request.setAttribute("meetDay", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd"));
				request.setAttribute("roomBase", roomBase);
				request.setAttribute("meetBase", meetBase);
				request.setAttribute("masterName", masterUser.getFname());
				request.setAttribute("userNames", userNames);
			}
			// These two are set even when the meeting is missing, and the forward is addMeetReport
			// either way.
			request.setAttribute("reportId", reportId);
			request.setAttribute("sendUsers", sendList);
			returnUrl = "addMeetReport";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 保存会议纪要
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveMeetReport(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String reportId = request.getParameter("reportId");
		String meetId = request.getParameter("meetId");
		String content = request.getParameter("content");
		String hasAccessory = request.getParameter("hasAccessory");
		String hasFile = request.getParameter("hasFile");
		String joinedUser = request.getParameter("joinedUser");
		String notJoinedUser = request.getParameter("notJoinedUser");
		String otherUser = request.getParameter("otherUser");
		String taskValue = request.getParameter("taskValue");
		String state = request.getParameter("state");
		String fileIds = request.getParameter("fileIds");
		String fileNames = request.getParameter("fileNames");
		String fileTypes = request.getParameter("fileTypes");
		Boolean isSendSms = Boolean.valueOf(request.getParameter("isSendSms"));
		// A blank state means 3, and only state 3 sends notices to the recipients after saving.
		if (StringUtils.isBlank(state)) {
			state = "3";
		}

		List<MeetJoinUsers> joinList = new ArrayList<MeetJoinUsers>();

		Set<MeetReportSendUsers> reportSet = new HashSet<MeetReportSendUsers>();
		Set<MeetReportTask> taskSet = new HashSet<MeetReportTask>();
		MeetReportBase reportBase = new MeetReportBase();
		MeetProxy proxy = new MeetProxy();

		try {
			// The meeting is flagged as having minutes before the minutes themselves are saved;
			// deleteReport clears the flag again.
			MeetBase meetBase = proxy.getMeetBaseById(meetId);
			meetBase.setHasReport(true);
			proxy.upDateMeetBase(meetBase);

			reportBase.setFid(reportId);
			reportBase.setContent(content);
			// hasAccessory and hasFile must both be sent; each flag is true only for the exact
			// text true.
			reportBase.setHasAccessory(hasAccessory.equals("true"));
			reportBase.setHasFile(hasFile.equals("true"));
			reportBase.setMeetId(meetId);
			reportBase.setSendDate(new Date());
			// The author is the current session user, the id that checkMeetReport later compares
			// against.
			reportBase.setUserId(E3Server.getInstance().getSessionManager()
					.getSession(request.getSession()).getUserId());
			reportBase.setFtype(Integer.parseInt(state));
			reportBase.setIsdel(false);

			// Three comma lists from the form: joinedUser and otherUser become join rows with
			// isJoined true and types 1 and 2, and notJoinedUser rows get isJoined false and type
			// 1. Every non-blank id in any list also becomes a recipient of the minutes; blank
			// entries are skipped. editMeetReport later splits the rows by these types.
			String[] joinedArray = joinedUser.split(",");
			String[] notJoinedArray = notJoinedUser.split(",");
			String[] otherArray = otherUser.split(",");

			for (int i = 0; i < joinedArray.length; i++) {
				if (!StringUtils.isBlank(joinedArray[i])) {
					MeetJoinUsers meetJoinUsers = new MeetJoinUsers();
					meetJoinUsers.setFid(UUID.randomUUID().toString());
					meetJoinUsers.setIsJoined(true);
					meetJoinUsers.setMeetId(meetId);
					meetJoinUsers.setUserId(joinedArray[i]);
					meetJoinUsers.setFtype(1);
					joinList.add(meetJoinUsers);

					MeetReportSendUsers reportSendUsers = new MeetReportSendUsers();
					reportSendUsers.setFid(UUID.randomUUID().toString());
					reportSendUsers.setMeetId(meetId);
					reportSendUsers.setReportId(reportId);
					reportSendUsers.setUserId(joinedArray[i]);

					reportSet.add(reportSendUsers);
				}
			}

			for (int i = 0; i < otherArray.length; i++) {
				if (!StringUtils.isBlank(otherArray[i])) {
					MeetJoinUsers meetJoinUsers = new MeetJoinUsers();
					meetJoinUsers.setFid(UUID.randomUUID().toString());
					meetJoinUsers.setIsJoined(true);
					meetJoinUsers.setMeetId(meetId);
					meetJoinUsers.setUserId(otherArray[i]);
					meetJoinUsers.setFtype(2);
					joinList.add(meetJoinUsers);

					MeetReportSendUsers reportSendUsers = new MeetReportSendUsers();
					reportSendUsers.setFid(UUID.randomUUID().toString());
					reportSendUsers.setMeetId(meetId);
					reportSendUsers.setReportId(reportId);
					reportSendUsers.setUserId(otherArray[i]);

					reportSet.add(reportSendUsers);
				}
			}

			for (int i = 0; i < notJoinedArray.length; i++) {
				if (!StringUtils.isBlank(notJoinedArray[i])) {
					MeetJoinUsers meetJoinUsers = new MeetJoinUsers();
					meetJoinUsers.setFid(UUID.randomUUID().toString());
					meetJoinUsers.setIsJoined(false);
					meetJoinUsers.setMeetId(meetId);
					meetJoinUsers.setUserId(notJoinedArray[i]);
					meetJoinUsers.setFtype(1);
					joinList.add(meetJoinUsers);

					MeetReportSendUsers reportSendUsers = new MeetReportSendUsers();
					reportSendUsers.setFid(UUID.randomUUID().toString());
					reportSendUsers.setMeetId(meetId);
					reportSendUsers.setReportId(reportId);
					reportSendUsers.setUserId(notJoinedArray[i]);

					reportSet.add(reportSendUsers);
				}
			}
			if (StringUtils.isNotBlank(taskValue)) {
				// Tasks arrive packed in one text: tasks are separated by /1 and a task's fields
				// by /0, in the order name, start date, end date, user id, memo, with dates in
				// yyyy-MM-dd. For example name/0start/0end/0u7/0note/1Review gives two tasks, the
				// first with all five fields and the second with a name only.
				String[] tasks = taskValue.split("/1");
				for (int i = 0; i < tasks.length; i++) {
					if (StringUtils.isNotBlank(tasks[i])) {
						MeetReportTask task = new MeetReportTask();
						String[] _task = tasks[i].split("/0");
						// split drops trailing empty fields, so Plan/0/0 has length 1 and sets
						// only the name. Empty fields in the middle stay and are skipped by the
						// blank tests, but the user id at index 3 is stored even when blank. A
						// task with more than five fields sets none of them.
						int length = _task.length;
						if (length == 1 && StringUtils.isNotBlank(_task[0])) {
							task.setFname(_task[0]);
						}
						if (length == 2) {
							if (StringUtils.isNotBlank(_task[0])) {
								task.setFname(_task[0]);
							}
							if (StringUtils.isNotBlank(_task[1])) {
								task.setStartDate(CommonUtils.string2Date(
										_task[1], "yyyy-MM-dd"));
							}
						}
						if (length == 3) {
							if (StringUtils.isNotBlank(_task[0])) {
								task.setFname(_task[0]);
							}
							if (StringUtils.isNotBlank(_task[1])) {
								task.setStartDate(CommonUtils.string2Date(
										_task[1], "yyyy-MM-dd"));
							}
							if (StringUtils.isNotBlank(_task[2])) {
								task.setEndDate(CommonUtils.string2Date(
										_task[2], "yyyy-MM-dd"));
							}
						}
						if (length == 4) {
							if (StringUtils.isNotBlank(_task[0])) {
								task.setFname(_task[0]);
							}
							if (StringUtils.isNotBlank(_task[1])) {
								task.setStartDate(CommonUtils.string2Date(
										_task[1], "yyyy-MM-dd"));
							}
							if (StringUtils.isNotBlank(_task[2])) {
								task.setEndDate(CommonUtils.string2Date(
										_task[2], "yyyy-MM-dd"));
							}
							task.setTaskUserId(_task[3]);
						}
						if (length == 5) {
							if (StringUtils.isNotBlank(_task[0])) {
								task.setFname(_task[0]);
							}
							if (StringUtils.isNotBlank(_task[1])) {
								task.setStartDate(CommonUtils.string2Date(
										_task[1], "yyyy-MM-dd"));
							}
							if (StringUtils.isNotBlank(_task[2])) {
								task.setEndDate(CommonUtils.string2Date(
										_task[2], "yyyy-MM-dd"));
							}
							task.setTaskUserId(_task[3]);
							if (StringUtils.isNotBlank(_task[4])) {
								task.setMemo(CommonUtils
										.operationChar(_task[4]));
							}
						}
						task.setFid(UUID.randomUUID().toString());
						// findex is the task's position in the /1 split, counting blank entries,
						// so skipped blanks leave gaps; getReportTasks sorts by it.
						task.setFindex(i);
						task.setMeetId(meetId);
						task.setReportId(reportId);
						taskSet.add(task);
					}
				}
			}
			// Same parallel id, name and type lists as in saveMeet, but these file rows point at
			// the minutes id.
			if (StringUtils.equals(hasFile, "true")) {
				Set<FileBase> fileSet = new HashSet<FileBase>();
				String[] names = fileNames.split(",");
				String[] types = fileTypes.split(",");
				String[] ids = fileIds.split(",");
				for (int i = 0; i < ids.length; i++) {
					FileBase fileBase = new FileBase();
					fileBase.setFid(UUID.randomUUID().toString());
					fileBase.setFileId(ids[i]);
					fileBase.setFileName(names[i]);
					fileBase.setFileType(Integer.parseInt(types[i]));
					fileBase.setRefid(reportId);
					fileSet.add(fileBase);
				}
				reportBase.setFileSet(fileSet);
			}
			// The recipient and task sets replace those of the new MeetReportBase object, which
			// has no earlier content.
			reportBase.setMeetReportsendUsers(reportSet);
			reportBase.setMeetTasks(taskSet);
			// The minutes with their recipient, task and file sets are saved first, then the join
			// rows, then the notices when publishing.
			proxy.saveOrUpdateReportBase(reportBase, meetId, reportId);
			proxy.saveJoinUsers(joinList);
			if ("3".equals(state)) {
				proxy.reportSendAttention(reportSet, content, isSendSms);
			}
			// 提交全文检索
			log.debug("准备提交全文检索内容：");
			log.debug("meetId :" + meetBase.getFid());
			log.debug("meetName : " + meetBase.getFname());
			// Indexed on every save, drafts included, with the meeting memo and the minutes
			// content joined as the text. Errors are logged and the request still answers success.
			try {
				SearchDocInfo docInfo = new SearchDocInfo("meet",
						meetBase.getFid(), false, 1, meetBase.getFname(),
						HrCache.getInstance()
								.getUser(meetBase.getBuildUserId()).getFname(),
						meetBase.getStartDate(),
						meetBase.getMemo() + reportBase.getContent(),
						meetBase.getUserIds().split(","));
				docInfo.submit();
			} catch (Exception e) {
			 log.error("会议检索建立错误");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "添加会议纪要", true, 8);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "添加会议纪要", false, 8);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 获取会议纪要草稿列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showDraftMeetReport(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String startTime = request
				.getParameter("___startTime");
		String endTime = request.getParameter("___endTime");
		// Fixed filter value handed to the proxy for the drafts list; showMyMeetReport and
		// showReplyMeetReport pass public.
		String ftype = "draft";
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		if (StringUtils.isBlank(sortName)) {
			// Minutes lists default to the send date, newest first.
			sortName = "sendDate";
		}
		if (StringUtils.isBlank(sortType)) {
			sortType = "desc";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		Map<String, MeetBase> meetMap = new HashMap<String, MeetBase>();
		List<MeetReportBase> reportList = new ArrayList<MeetReportBase>();
		MeetProxy proxy = new MeetProxy();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "meetId", "meetName",
						"userName", "userId", "sendDate", "ftype",
						"hasAccessory", "content" });
		List list = new ArrayList();
		try {

			// This user's meetings, keyed by id, supply the meeting name for each row.
			for (MeetBase meetBase : proxy.getAllMeetBase(userId, null, null,
					null)) {
				meetMap.put(meetBase.getFid(), meetBase);
			}
			reportList = proxy.getMyMeetReport(userId, searchName, startTime,
					endTime, ftype);

			int resultCounts = 0;
			// Same count-then-page order as the meeting lists, 20 rows per page.
			resultCounts = reportList.size();
			reportList = proxy.getMyMeetReport(userId, searchName, startTime,
					endTime, ftype, startRow, sortName, sortType);

			new PaginationInfo(request, resultCounts, page);
			for (MeetReportBase reportBase : reportList) {
				Bean bean = beanWrapper.getBean("draftreport");
				bean.setString("fid", reportBase.getFid());
				bean.setString("meetName",
						meetMap.get(reportBase.getMeetId()).getFname());
				bean.setString("meetId", reportBase.getMeetId());
				// A blank author or the id admin shows the name admin without a cache lookup.
				if (StringUtils.isNotBlank(reportBase.getUserId())
						&& !StringUtils.equals("admin", reportBase.getUserId())) {
					bean.setString("userName", HrCache.getInstance()
							.getUser(reportBase.getUserId()).getFname());
				} else {
					bean.setString("userName", "admin");
				}

				bean.setString("sendDate", CommonUtils.format(
						reportBase.getSendDate(), "yyyy-MM-dd"));
				bean.setString("userId", reportBase.getUserId());
				bean.setString("ftype", String.valueOf(reportBase.getFtype()));
				bean.setString("hasAccessory",
						String.valueOf(reportBase.isHasAccessory()));
				// The content goes back through reverseOperationChar before display.
				bean.setString("content",
						CommonUtils.reverseOperationChar(reportBase
								.getContent()));
				list.add(bean.getEntity());
			}
			request.setAttribute("reports", list);
			returnUrl = "showDraftMeetReport";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 删除会议纪要草稿
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteReport(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String reportId = request.getParameter("reportId");
		MeetProxy proxy = new MeetProxy();
		MeetReportBase meetReportBase = new MeetReportBase();
		MeetBase meetBase = new MeetBase();
		try {
			// The minutes row is flagged deleted rather than removed and saved under its own id;
			// then the hasReport flag that saveMeetReport set on the meeting is cleared.
			meetReportBase = proxy.getReportById(reportId);
			meetBase = proxy.getMeetBaseById(meetReportBase.getMeetId());
			if (meetReportBase != null) {
				meetReportBase.setIsdel(true);
				proxy.saveOrUpdateReportBase(meetReportBase,
						meetReportBase.getFid(), reportId);
			}
			if (meetBase != null) {
				meetBase.setHasReport(false);
				proxy.updateMeet(meetBase);
			}
			// 删除全文检索内容
			try {
				// Index errors are logged here and do not stop the delete.
				log.debug("准备删除会议全文检索内容：");
				log.debug("mailid :" + meetBase.getFid());

				SearchDocInfo docInfo = new SearchDocInfo("meet",
						meetBase.getFid(), false, 3, null, null, null, null,
						new String[] {});
				docInfo.submit();
			} catch (Exception e) {
			 log.error("会议检索删除错误");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			// Join rows are removed by the meeting id, not the minutes id.
			proxy.deleteMeetJoinUsers(meetReportBase.getMeetId());
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "删除会议纪要草稿", true, 8);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除会议纪要草稿", false, 8);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 编辑会议纪要
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward editMeetReport(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String reportId = request.getParameter("reportId");
		MeetProxy proxy = new MeetProxy();
		MeetReportBase meetReportBase = null;
		MeetBase meetBase = null;
		List<MeetJoinUsers> joinList = new ArrayList<MeetJoinUsers>();
		List<MeetJoinUsers> sendJoinList = new ArrayList<MeetJoinUsers>();
		List<MeetJoinUsers> otherJoinList = new ArrayList<MeetJoinUsers>();
		StringBuffer otherUserIds = new StringBuffer("");
		StringBuffer otherUserNames = new StringBuffer("");
		try {
			meetReportBase = proxy.getReportById(reportId);
			// The meeting is found through the minutes' meeting id, and the join rows are read by
			// the same meeting id.
			meetBase = proxy.getMeetBaseById(meetReportBase.getMeetId());
			// 区分参会人员与其它人员ID、姓名
			joinList = proxy.getMeetJoinUsers(meetReportBase.getMeetId());
			for (MeetJoinUsers meetJoinUsers : joinList) {
				// Type 1 rows go to sendUsers. Type 2 rows, from the otherUser list in
				// saveMeetReport, become comma texts with a trailing comma, such as u1,u2,. Ids
				// are appended for every type 2 row but names only for non-blank ids.
				if (meetJoinUsers.getFtype() == 1) {
					sendJoinList.add(meetJoinUsers);
				}
				if (meetJoinUsers.getFtype() == 2) {
					otherJoinList.add(meetJoinUsers);
					otherUserIds.append(meetJoinUsers.getUserId()).append(",");
					if (StringUtils.isNotBlank(meetJoinUsers.getUserId())) {
						otherUserNames.append(
								HrCache.getInstance().getUser(
										meetJoinUsers.getUserId()).getFname())
								.append(",");
					}

				}
			}
			// Tasks are loaded before the meeting attributes. The minutes' files below give both
			// id pairs and names for the edit form, while the meeting's own files give names only.
			if (meetReportBase != null) {
				getReportTasks(meetReportBase, request);

			}
			if (meetBase != null) {
				MeetRoomBase roomBase = proxy.getMeetRoomBase(meetBase
						.getRoomId());
				HrUser masterUser = HrCache.getInstance().getUser(
						meetBase.getMasterId());
				String userNames = getMeetUsers(meetBase.getUserIds());
				request.setAttribute("meetDay", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd"));
				request.setAttribute("roomBase", roomBase);
				request.setAttribute("meetBase", meetBase);
				request.setAttribute("masterName", masterUser.getFname());
				request.setAttribute("userNames", userNames);
				if (meetBase.isHasOtherFile()) {
					String[] fileinfos = getFilesInfo(meetBase.getFileSet());
					request.setAttribute("meetfileNames", fileinfos[1]);
				}
			}
			if (meetReportBase.isHasFile()) {
				String[] fileinfos = getFilesInfo(meetReportBase.getFileSet());
				request.setAttribute("fileIds", fileinfos[0]);
				request.setAttribute("fileNames", fileinfos[1]);
			}
			request.setAttribute("otherUserIds", otherUserIds.toString());
			request.setAttribute("otherUserNames", otherUserNames.toString());
			request.setAttribute("reportbase", meetReportBase);
			request.setAttribute("sendUsers", sendJoinList);
			request.setAttribute("reportId", reportId);
			returnUrl = "editMeetReport";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * Builds the task beans for one minutes record and stores them on the request as tasklist,
	 * sorted by findex through Sort.sort. memo carries the text after reverseOperationChar and
	 * fmemo the stored text, and findex is sent as text. A blank task user id skips the name
	 * lookup and leaves taskUserName unset.
	 */
	private void getReportTasks(MeetReportBase meetReportBase,
			HttpServletRequest request) throws Exception {
		List taskList = new ArrayList();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "fname", "startDate", "endDate",
						"taskUserId", "taskUserName", "memo", "findex","fmemo" });
		for (MeetReportTask meetReportTask : meetReportBase.getMeetTasks()) {
			String userId = meetReportTask.getTaskUserId();
			Bean bean = beanWrapper.getBean("taskbean");
			bean.setString("fid", meetReportTask.getFid());
			bean.setString("fname", meetReportTask.getFname());
			bean.setString("startDate", CommonUtils.format(
					meetReportTask.getStartDate(), "yyyy-MM-dd"));
			bean.setString("endDate", CommonUtils.format(
					meetReportTask.getEndDate(), "yyyy-MM-dd"));
			bean.setString("taskUserId", meetReportTask.getTaskUserId());
			if (StringUtils.isNotBlank(userId)) {
				bean.setString("taskUserName",
						HrCache.getInstance().getUser(userId).getFname());
			}
			bean.setString("memo", CommonUtils.reverseOperationChar(meetReportTask.getMemo()));
			bean.setString("fmemo", meetReportTask.getMemo());
			bean.setString("findex", meetReportTask.getFindex() + "");
			taskList.add(bean.getEntity());
		}
		request.setAttribute("tasklist", Sort.sort(taskList, "findex"));
	}

	/**
	 * 获取我发布的会议纪要
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showMyMeetReport(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String startTime = request
				.getParameter("___startTime");
		String endTime = request.getParameter("___endTime");
		// Lists this user's published minutes; the meeting map below covers the same user's
		// meetings.
		String ftype = "public";
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		if (StringUtils.isBlank(sortName)) {
			sortName = "sendDate";
		}
		if (StringUtils.isBlank(sortType)) {
			sortType = "desc";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		Map<String, MeetBase> meetMap = new HashMap<String, MeetBase>();
		List<MeetReportBase> reportList = new ArrayList<MeetReportBase>();
		MeetProxy proxy = new MeetProxy();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "meetId", "meetName",
						"userName", "userId", "sendDate", "ftype",
						"hasAccessory", "content" });
		List list = new ArrayList();
		try {

			List<MeetBase> meetList = proxy.getAllMeetBase(userId, null, null,
					null);
			for (MeetBase meetBase : meetList) {
				meetMap.put(meetBase.getFid(), meetBase);
			}
			reportList = proxy.getMyMeetReport(userId, searchName, startTime,
					endTime, ftype);
			// The unpaged result size is the total count passed to PaginationInfo.
			int resultCounts = 0;
			resultCounts = reportList.size();
			reportList = proxy.getMyMeetReport(userId, searchName, startTime,
					endTime, ftype, startRow, sortName, sortType);

			new PaginationInfo(request, resultCounts, page);
			for (MeetReportBase reportBase : reportList) {
				Bean bean = beanWrapper.getBean("draftreport");
				bean.setString("fid", reportBase.getFid());
				bean.setString("meetName",
						meetMap.get(reportBase.getMeetId()).getFname());
				bean.setString("meetId", reportBase.getMeetId());
				if (StringUtils.isNotBlank(reportBase.getUserId())
						&& !StringUtils.equals("admin", reportBase.getUserId())) {
					bean.setString("userName", HrCache.getInstance()
							.getUser(reportBase.getUserId()).getFname());
				} else {
					bean.setString("userName", "admin");
				}
				bean.setString("sendDate", CommonUtils.format(
						reportBase.getSendDate(), "yyyy-MM-dd"));
				bean.setString("userId", reportBase.getUserId());
				bean.setString("ftype", String.valueOf(reportBase.getFtype()));
				bean.setString("hasAccessory",
						String.valueOf(reportBase.isHasAccessory()));
				bean.setString("content", CommonUtils
						.reverseOperationChar(reportBase.getContent()));
				list.add(bean.getEntity());
			}
			request.setAttribute("reports", list);
			returnUrl = "showMyMeetReport";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 获取我能回复的会议纪要列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showReplyMeetReport(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		RequestUtil.findPresistParam(request);
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("___searchName"));
		String startTime = request
				.getParameter("___startTime");
		String endTime = request.getParameter("___endTime");
		String ftype = "public";
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		if (StringUtils.isBlank(sortName)) {
			sortName = "sendDate";
		}
		if (StringUtils.isBlank(sortType)) {
			sortType = "desc";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		Map<String, MeetBase> meetMap = new HashMap<String, MeetBase>();
		Map<String, MeetReportSendUsers> sendUserMap = new HashMap<String, MeetReportSendUsers>();
		List<MeetReportBase> reportList = new ArrayList<MeetReportBase>();
		MeetProxy proxy = new MeetProxy();
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "meetId", "meetName",
						"userName", "userId", "sendDate", "ftype",
						"hasAccessory", "content" ,"hasReply"});
		List list = new ArrayList();
		try {

			// Called with a null user id, unlike the other minutes lists, to fill the meeting-name
			// map.
			List<MeetBase> meetList = proxy.getAllMeetBase(null, null,null,null);
			for (MeetBase meetBase : meetList) {
				meetMap.put(meetBase.getFid(), meetBase);
			}
			// The current user's recipient rows keyed by minutes id; when two rows share an id,
			// the later one in the list replaces the earlier.
			for(MeetReportSendUsers meetReportSendUsers : proxy.getReportSendUser(userId)){
				sendUserMap.put(meetReportSendUsers.getReportId(), meetReportSendUsers);
			}
			reportList = proxy.getReplyMeetReport(userId, searchName, startTime,
					endTime, ftype);
			int resultCounts = 0;
			resultCounts = reportList.size();
			reportList = proxy.getReplyMeetReport(userId, searchName, startTime,
					endTime, ftype, startRow, sortName, sortType);

			new PaginationInfo(request, resultCounts, page);
			for (MeetReportBase reportBase : reportList) {
				Bean bean = beanWrapper.getBean("draftreport");
				bean.setString("fid", reportBase.getFid());
				bean.setString("meetName",
						meetMap.get(reportBase.getMeetId()).getFname());
				bean.setString("meetId", reportBase.getMeetId());
				if (StringUtils.isNotBlank(reportBase.getUserId())
						&& !StringUtils.equals("admin", reportBase.getUserId())) {
					bean.setString("userName", HrCache.getInstance()
							.getUser(reportBase.getUserId()).getFname());
				} else {
					bean.setString("userName", "admin");
				}
				bean.setString("sendDate", CommonUtils.format(
						reportBase.getSendDate(), "yyyy-MM-dd"));
				bean.setString("userId", reportBase.getUserId());
				bean.setString("ftype", String.valueOf(reportBase.getFtype()));
				bean.setString("hasAccessory",
						String.valueOf(reportBase.isHasAccessory()));
				bean.setString("content", CommonUtils
						.reverseOperationChar(reportBase.getContent()));
				// hasReply is false while the user's row for these minutes has no answer date and
				// true once saveAnswerReport has set one.
				if(sendUserMap.get(reportBase.getFid()).getAnswerDate() == null){
					bean.setString("hasReply", "false");
				}else{
					bean.setString("hasReply", "true");
				}
				
				list.add(bean.getEntity());
			}
			request.setAttribute("reports", list);
			returnUrl = "showReplyMeetReport";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 回复会议纪要
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward replyMeetReport(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String reportId = request.getParameter("reportId");
		String meetId = request.getParameter("meetId");
		MeetBase meetBase = new MeetBase();
		MeetProxy proxy = new MeetProxy();
		MeetReportSendUsers reportSendUser = null;
		MeetReportBase meetReportBase = new MeetReportBase();
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(session).getUserId();
		try {
			meetBase = proxy.getMeetBaseById(meetId);
			// Finds the current user's recipient row for these minutes by matching minutes id,
			// meeting id and user id; the first match ends the scan.
			for (MeetReportSendUsers senduser : proxy
					.getReportSendUser(userId)) {
				if (StringUtils.equals(reportId, senduser.getReportId())
						&& StringUtils.equals(meetId, senduser.getMeetId())
						&& StringUtils.equals(userId, senduser.getUserId())) {
					reportSendUser = senduser;
					break;
				}
			}
			// The minutes are loaded by meeting id, not by the reportId parameter.
			meetReportBase = proxy.getReportByMeetId(meetId);
			// The row is marked opened, with the current time, on the first view only.
			if (reportSendUser != null && !reportSendUser.getIsOpen()) {
				reportSendUser.setIsOpen(true);
				reportSendUser.setOpenDate(new Date());
				proxy.update(reportSendUser);
			}
			if (meetBase != null) {
				MeetRoomBase roomBase = proxy.getMeetRoomBase(meetBase
						.getRoomId());
				HrUser masterUser = HrCache.getInstance().getUser(
						meetBase.getMasterId());
				String userNames = getMeetUsers(meetBase.getUserIds());
				request.setAttribute("meetDay", CommonUtils.format(
						meetBase.getStartDate(), "yyyy-MM-dd"));
				request.setAttribute("roomBase", roomBase);
				request.setAttribute("meetBase", meetBase);
				request.setAttribute("masterName", masterUser.getFname());
				request.setAttribute("userNames", userNames);
			}
			if(meetReportBase != null){
				getReportTasks(meetReportBase, request);
				request.setAttribute("meetReportBase", meetReportBase);
			}
			// fromurl is set to empty text and curuserId to the viewer's id for the page.
			request.setAttribute("fromurl","");
			request.setAttribute("curuserId", userId);
			returnUrl = "replyMeetReport";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * 保存会议纪要回复
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveAnswerReport(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String reportId = request.getParameter("reportId");
		String meetId = request.getParameter("meetId");
		String answercontent = request.getParameter("answercontent");
		Boolean isSendSms = Boolean.valueOf(request.getParameter("isSendSms"));
		String userId = E3Server.getInstance().getSessionManager()
				.getSession(request.getSession()).getUserId();
		MeetProxy proxy = new MeetProxy();
		MeetReportSendUsers reportSendUser = null;
		try {
			// Without a recipient row for this user, meeting and minutes, the request answers
			// failed and nothing else runs.
			reportSendUser = proxy.getMeetReportSendUsers(reportId, meetId,
					userId);
			if (reportSendUser != null) {
				// Each call overwrites the answer and its time; unlike answerMyMeet, an earlier
				// answer does not block a new one.
				reportSendUser.setAnswer(CommonUtils
						.operationChar(answercontent));
				reportSendUser.setAnswerDate(new Date());
				proxy.update(reportSendUser);
				// Success is written before the reply notice and the index step run.
				ResponseUtil.writeSuccess(response);
				OperateLogManager.addOperation(request, "添加会议纪要", true, 8);
			} else {
				ResponseUtil.writeFailed(response);
				return null;
			}
			// The notice gets the raw answer text, while the stored answer went through
			// operationChar.
			proxy.replyReportSendAttention(answercontent, userId, meetId,
					reportId, isSendSms);
			// 提交全文检索
			log.debug("准备提交全文检索内容：");
			log.debug("meetId :" + reportSendUser.getFid());
			// The index entry uses the meeting id as its document id and the answer as its text;
			// errors are logged only.
			try {
				SearchDocInfo docInfo = new SearchDocInfo("meet", reportSendUser
						.getMeetId(), false, 1, reportSendUser.getMeetId(),
						HrCache.getInstance().getUser(
								reportSendUser.getUserId()).getFname(),
						reportSendUser.getAnswerDate(), reportSendUser
								.getAnswer(), new String[0]);
				docInfo.submit();
			} catch (Exception e) {
			 log.error("会议纪要检索建立错误");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "添加会议纪要", false, 8);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 检查该会议室是否可以删除
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkRoom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String roomId = request.getParameter("roomId");
		MeetProxy proxy = new MeetProxy();
		List<MeetBase> meetList = null;
		boolean canDel = false;
		try {
			// Asks for the room's meetings relative to the current time, formatted with seconds.
			// The body is true when none come back, meaning the room may be deleted, and false
			// otherwise.
			meetList = proxy.checkRoomMeetBase(roomId, CommonUtils.format(
					new Date(), "yyyy-MM-dd HH:mm:ss"));
			if (meetList != null && meetList.size() > 0) {
				canDel = false;
			} else {
				canDel = true;
			}
			ResponseUtil.write(response, String.valueOf(canDel));
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 根据ID删除会议
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteMeet(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String meetId = request.getParameter("meetId");
		MeetProxy proxy = new MeetProxy();
		MeetBase meetBase = null;
		try {
			meetBase = proxy.getMeetBaseById(meetId);
			// Only the user who built the meeting may delete it; a missing meeting or any other
			// user answers failed.
			if (meetBase == null || !StringUtils.equals(meetBase.getBuildUserId(),
					RequestUtil.getUserId(request))) {
				ResponseUtil.writeFailed(response);
				return null;
			}
			// Soft delete through the same save call as saveMeet, followed by an index submission
			// whose errors are only logged.
			meetBase.setIsDel(true);
			proxy.saveOrUpdateMeet(meetBase);
			// 提交全文检索
			log.debug("准备提交会议全文检索内容：");
			log.debug("meetId :" + meetBase.getFid());
			log.debug("meetName : " + meetBase.getFname());
			try {
				SearchDocInfo docInfo = new SearchDocInfo("meet",
						meetBase.getFid(), false, 3, meetBase.getFname(),
						HrCache.getInstance()
								.getUser(meetBase.getBuildUserId()).getFname(),
						meetBase.getBuildDate(), meetBase.getMemo(),
						new String[] {});
				docInfo.submit();
			} catch (Exception e) {
			 log.error("会议检索建立错误");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "删除会议草稿", true, 8);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除会议草稿", false, 8);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 检查会议室是否存在
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkRoomExit(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String meetId = request.getParameter("meetId");
		MeetProxy proxy = new MeetProxy();
		MeetBase meetBase = null;
		MeetRoomBase meetRoomBase = null;
		boolean isExit = false;
		try {
			meetBase = proxy.getMeetBaseById(meetId);
			// The body is true only when the meeting's room exists and is not soft-deleted; any
			// lookup error answers failed.
			meetRoomBase = proxy.getMeetRoomBase(meetBase.getRoomId());
			if (meetRoomBase != null && !meetRoomBase.getIsDel()) {
				isExit = true;
			}
			ResponseUtil.write(response, String.valueOf(isExit));
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;

	}
}

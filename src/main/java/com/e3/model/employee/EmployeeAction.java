/*
 * A Struts dispatch action behind an employee profile page. It forwards to the profile view,
 * writes a person's details as a JavaScript object literal, and adds or removes a follow record
 * between the session user and another employee. It also returns day and month schedule data,
 * lists relation summaries and prepares a compose-mail form. Most handlers read employeeId from
 * the request and the viewer's id from the session manager, then delegate to EmployeeProxy or
 * ScheduleProxy. They write the result straight to the response and return a null forward, so no
 * view is rendered for them.
 */
package com.e3.model.employee;

import com.e3.E3Server;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.schedule.ScheduleProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.CareUserBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserExt;
import com.e3.orm.e3.ScheduleBase;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class EmployeeAction extends DispatchAction {

	/**
	 * 打开人员信息页面
	 */
	public ActionForward goEmployeeInfo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		// The "fid" parameter names the profile to show.
		String employeeId = request.getParameter("fid");
		// A missing or empty fid falls back to the logged-in user, so the page opens on one's own
		// profile.
		if (StringUtils.isEmpty(employeeId))
			employeeId = RequestUtil.getUserId(request);
		request.setAttribute("employee", employeeId);
		return mapping.findForward("employee");
	}

	/**
	 * 根据员工ID获取该员工的信息
	 */
	public ActionForward getEmployeeInfo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String employeeId = request.getParameter("employeeId");
		// If the cache yields null, getEmployeeInfoJson dereferences it inside the try block
		// below, and the request ends in writeFailed.
		HrUser user = HrCache.getInstance().getUser(employeeId);
		HrUserExt userExt = null;
		UserSetProxy usProxy = new UserSetProxy();
		// A failed image lookup is only printed; userExt stays null and img_src is written as an
		// empty string.
		try {
			userExt = usProxy.getHrUserExtById(employeeId); //获取用户图像
		} catch (Exception e1) {
			userExt = null;
			e1.printStackTrace();
		}
		HttpSession session = request.getSession();
		// The session user is the follower side of the care check below, and employeeId is the
		// followed side.
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();

		try {
			EmployeeProxy eProxy = new EmployeeProxy();
			StringBuffer sb = new StringBuffer();
			sb.append("{employeeinfo:{");
			sb.append(eProxy.getEmployeeInfoJson(user));
			sb.append(",");
			sb.append("care:'");
			// The Boolean prints as true or false inside the quotes; a lookup error inside the
			// proxy also shows as 'false'.
			sb.append(eProxy.getCareByUserId(userId, employeeId));
			sb.append("',");
			sb.append("img_src:");
			if (userExt != null) {
				if (userExt.getImageUrl() != null) {
					String imgstr = userExt.getImageUrl();
					imgstr = request.getScheme() + "://"
							+ request.getServerName() + ":"
							+ request.getServerPort() + imgstr;
					//转义反斜杠、引号等字符  \ ---> \\
					sb.append("'" + StringEscapeUtils.escapeJavaScript(imgstr) + "'");
				} else {
					sb.append("''");
				}
			} else {
				sb.append("''");
			}
			// These two braces close employeeinfo and then the outer object.
			sb.append("}}");

			ResponseUtil.write(response, sb.toString());
			OperateLogManager.addOperation(request, "获取员工信息", true, 15);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "获取员工信息", false, 15);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		// The body is already written, so a null forward leaves the response as it is.
		return mapping.findForward(null);
	}

	/**
	 * 添加关注
	 */
	public ActionForward addCareUser(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String employeeId = request.getParameter("employeeId");
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		// Each follow gets a fresh random UUID as its key, and this method does not look for an
		// existing follow of the same employee.
		String fid = UUID.randomUUID().toString();
		CareUserBase careUserBase = new CareUserBase();
		careUserBase.setFid(fid);
		careUserBase.setUserId(userId);
		careUserBase.setCareUserId(employeeId);
		EmployeeProxy eProxy = new EmployeeProxy();

		try {
			// saveCareUser rethrows any failure, which routes to the failure log entry and
			// writeFailed.
			eProxy.saveCareUser(careUserBase);
			OperateLogManager.addOperation(request, "增加关注", true, 15);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "增加关注：", false, 15);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 取消关注
	 */
	public ActionForward delCareUser(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession();
		String employeeId = request.getParameter("employeeId");
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		EmployeeProxy eProxy = new EmployeeProxy();
		try {
			// This call commits or rolls back and closes its own session, and reports failure as
			// false rather than by throwing; that result is not inspected here.
			eProxy.delCareUserByUserId(userId, employeeId);
			OperateLogManager.addOperation(request, "取消关注", true, 15);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "取消关注：", false, 15);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 将日志列表转换为日志对象json字符串
	 */
	private StringBuffer scheduleListToBeanListOnManagerPage(
			List<ScheduleBase> schedulebaseList) throws Exception {
		// Produces {schedules:[...]} with one object per schedule; a null or empty list yields
		// {schedules:[]}.
		StringBuffer schedulesList = new StringBuffer("{schedules:[");
		if (schedulebaseList != null && schedulebaseList.size() > 0) {
			int size = schedulebaseList.size();
			List<String> stepJsonStrArray = new ArrayList<String>();
			StringBuffer stepJson = new StringBuffer();
			for (int i = 0; i < size; i++) {
				try {
					ScheduleBase scheduleBase = schedulebaseList.get(i);

					String fid = scheduleBase.getFid();
					// Only the name passes through processSpecialWordsInContent; fid, type and
					// finished flag go between the double quotes as they are.
					String fname = ScheduleProxy
							.processSpecialWordsInContent(scheduleBase
									.getFname());
					// String concatenation turns these values into text, and a null becomes
					// "null".
					String ftype = scheduleBase.getFtype() + "";
					String finished = scheduleBase.getIsFinished() + "";

					// One buffer is reused for every item, so it must be cleared before each entry
					// is built.
					stepJson.setLength(0);
					// An entry looks like {fid:"a1",ftype:"3",fname:"Report",finished:"1"}.
					stepJson.append("{fid:\"").append(fid).append("\",")
							.append("ftype:\"").append(ftype).append("\",")
							.append("fname:\"").append(fname).append("\",")
							.append("finished:\"").append(finished).append("\"")
							.append("}");
					stepJsonStrArray.add(stepJson.toString());
				} catch (Exception e) {
					// An item that throws is skipped and the remaining items are still emitted.
					e.printStackTrace();
				}
			}
			// Entries are comma-joined, so the array has no trailing comma.
			String schedulesStr = StringUtils.join(stepJsonStrArray, ",");
			schedulesList.append(schedulesStr);
		}
		schedulesList.append("]}");
		return schedulesList;
	}

	/**
	 * 显示员工某一天的日志
	 */
	public ActionForward loadDaySchedule(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String employeeId = request.getParameter("employeeId");
		String date = request.getParameter("date");

		try {
			// The same date is passed as both start and end to ask for a single day.
			String dateStr = date;
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			String currentUserId = ScheduleProxy.getCurrentUserId(request);
			Boolean isSelfFalg = false;
			// The flag is true only when the viewer is the employee whose schedule is requested.
			if (StringUtils.equals(currentUserId, employeeId)) {
				isSelfFalg = true;
			}
			List<ScheduleBase> schedules = scheduleProxy.getScheduleBaseList(
					employeeId, null, dateStr, dateStr, isSelfFalg);
			StringBuffer schedulesListJsonStr = scheduleListToBeanListOnManagerPage(schedules);
			ResponseUtil.write(response, schedulesListJsonStr.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 加载某年某月日志
	 */
	@SuppressWarnings("unused")
	public ActionForward loadSchedule(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String employeeId = request.getParameter("employeeId");
		String year = request.getParameter("year");
		String month = request.getParameter("month");
		// Pads single-digit months, e.g. "3" becomes "03"; a missing month parameter throws here,
		// outside the try block.
		if (month.length() == 1) {
			month = "0" + month;
		}
		try {
			// Stays empty when no days are highlighted, so the client receives an empty body.
			String daysList = "";
			// The range starts at midnight on the 1st, e.g. Y-03-01 00:00:00.
			String firstDayOfMonth = year + "-" + month + "-" + "01 00:00:00";
			// The last day comes from parsing Y-MM-01, so for February in a leap year the end is
			// Y-02-29 23:59:59.
			String lastDayOfMonth = CommonUtils.format(CommonUtils.getLastDayOfMonth(CommonUtils.string2Date(year
					+ "-" + month + "-01", "yyyy-MM-dd")), "yyyy-MM-dd") + " 23:59:59";
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			String currentUserId = ScheduleProxy.getCurrentUserId(request);
			List<ScheduleBase> scheduleBaseList = scheduleProxy
					.getMonthSchedule(employeeId, firstDayOfMonth,
							lastDayOfMonth);
			// The viewer's id, not employeeId, is passed when turning the month's schedules into
			// the day string.
			String hilightDaysList = scheduleProxy.getScheduleDateStrByList(
					currentUserId, scheduleBaseList);
			if (StringUtils.isNotEmpty(hilightDaysList)) {
				daysList = hilightDaysList;
			}
			ResponseUtil.write(response, daysList);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 获取与该员工的相关关系
	 */
	public ActionForward getRelation(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String employeeId = request.getParameter("employeeId");
		HttpSession session = request.getSession();
		String userId = E3Server.getInstance().getSessionManager().getSession(
				session).getUserId();
		List<String> relations = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		try {
			EmployeeProxy eProxy = new EmployeeProxy();
			// This replaces the empty list above with eight entries in a fixed order.
			relations = eProxy.getRelationByCareUserId(userId, employeeId);
			OperateLogManager.addOperation(request, "取相关联系：", true, 15);
			for (int i = 0; i < relations.size(); i++) {
				// Entries may be null, since three of the proxy's eight sources return null; the
				// rest are HTML links concatenated with no separator.
				if (relations.get(i) != null) {
					sb.append(relations.get(i));
				}
			}
			ResponseUtil.write(response, sb.toString());
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "取相关联系：", false, 15);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	/**
	 * 撰写站内邮件
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public ActionForward toNewInMail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		// The userId parameter names the mail recipient, not the sender.
		String userId = request.getParameter("userId");
		// A new id is generated for the draft and passed to the form as "fid".
		String fid = UUID.randomUUID().toString();
		HrUser currUser = HrCache.getInstance().getUser(userId);
		// An unknown recipient sends the request to the "error" forward.
		if (currUser == null)
			return mapping.findForward(returnUrl);

		request.setAttribute("recieverId", currUser.getFid());
		request.setAttribute("recieverName", currUser.getFname());

		request.setAttribute("fid", fid);
		returnUrl = "toNewInMail";
		return mapping.findForward(returnUrl);
	}

}

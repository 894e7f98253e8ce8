/*
 * Mobile endpoints for a user's calendar entries, chosen by Struts method name. event lists the
 * caller's entries for today with paging. eventdetail returns one entry with its attachment string
 * if the caller owns it or it is shared. eventadd creates an entry from request parameters. Each
 * method checks the mobile request and the server_nonce user before calling ScheduleProxy, builds
 * Beans with BeanWrapperUtil, serializes them with JsonUtil, and wraps the result with
 * MobileUtils.opSuccess or opFailed; each writes the response itself and returns null.
 */
package com.e3.mobile.schedule;

import com.e3.mobile.MobileUtils;
import com.e3.model.manager.UploadProxy;
import com.e3.model.schedule.ScheduleProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.ScheduleBase;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ScheduleAction extends DispatchAction {
	
	public ActionForward event(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		final String userId = request.getParameter("server_nonce");
		final String start = request.getParameter("start");
		final String number = request.getParameter("number");

		// 构造分页查询参数
		int istart = 0;
		// The defaults ask for the first page of 10 rows.
		int inumber = 10;

		try {
			// Both values fall back together: with start "5" and number "x", istart is parsed as 5
			// and then reset to 0. A missing parameter is null, which parseInt rejects, so it also
			// falls back.
			istart = Integer.parseInt(start);
			inumber = Integer.parseInt(number);
		} catch (Exception e) {
			istart = 0;
			inumber = 10;
		}

		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(userId, response)) return null;
		
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		
		// 注意跨日日程中间的时候
		SimpleDateFormat comparedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Today's date, formatted in the server's default time zone, is passed as both ends of the
		// range to the proxy, together with the caller's id and the paging values.
		String todayDateStr = comparedDateFormat.format(new Date()); // 当天日期
		try {
			List<ScheduleBase> scheduleList = scheduleProxy.getScheduleBaseList(
					userId, // 个人
					null,
					todayDateStr, // 当天
					todayDateStr, // 当天
					true,
					istart, inumber);
			
			final String[] propertyNames = { "fid", "fname", "status",
					"startDate", "endDate" };
			BeanWrapper beanWrapper = BeanWrapperUtil
					.buildBeanWrapper(propertyNames);
			Bean bean = null;
			List resultList = new ArrayList();
			
			for (ScheduleBase scheduleBase : scheduleList) {
				try {
					// If one bean cannot be created, the whole request fails and any rows already
					// built are dropped.
					bean = beanWrapper.getBean("bean");
				} catch (Exception e) {
					ResponseUtil.write(response, MobileUtils.opFailed("event", "查看日程列表失败"));
					return null;
				}
				bean.setString("fid", scheduleBase.getFid());
				bean.setString("fname", scheduleBase.getFname());
				// The finished flag is sent as a display label (已完成 or 未完成), not as a boolean.
				if (scheduleBase.getIsFinished()) {
					bean.setString("status", "已完成");
				} else {
					bean.setString("status", "未完成");
				}
				bean.setString("startDate",
						CommonUtils.format(scheduleBase.getStartDate(),
								"yyyy-MM-dd HH:mm:ss"));
				bean.setString("endDate", CommonUtils.format(
						scheduleBase.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
				// The list holds each bean's entity, which is serialized afterwards with the same
				// wrapper so the property names match.
				resultList.add(bean.getEntity());
			}
			String strBody;
			try {
				strBody = JsonUtil.listToJson(resultList, null, beanWrapper);
				ResponseUtil.write(response, MobileUtils.opSuccess("event",
						"", strBody));
			} catch (Exception e) {
				ResponseUtil.write(response, MobileUtils.opFailed("event", "查看日程列表失败"));
			}
		} catch (Exception e) {
			ResponseUtil.write(response, MobileUtils.opFailed("event", "查看日程列表失败"));
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 查看日程详情
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward eventdetail(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		final String userId = request.getParameter("server_nonce");

		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(userId, response)) return null;
		String fid = request.getParameter("fid");
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		ScheduleBase scheduleBase = new ScheduleBase();
		try {
			scheduleBase = scheduleProxy.getScheduleBaseById(fid);
			// The owner may always view. Other users may view only when isShared is exactly
			// Boolean.TRUE, so a null flag counts as private.
			if (!userId.equals(scheduleBase.getUserId())
					&& !Boolean.TRUE.equals(scheduleBase.getIsShared())) {
				ResponseUtil.write(response, MobileUtils.opFailed(
						"event_detail", "查看日程失败"));
				return null;
			}
			String strAttach = "";
			
			UploadProxy attachProxy = new UploadProxy();
			// Attachments are looked up by the entry's fid; a null list leaves attach as an empty
			// string.
			List<AccessoryBase> accessorys = attachProxy.getAccessorys(fid);
			if (accessorys != null) {
				strAttach = MobileUtils.buildAttachString(accessorys);
			}
			
			final String[] propertyNames = { "fid", "fname", "fmemo",
					"status", "public", "startDate", "endDate", "attach" };
			BeanWrapper beanWrapper = BeanWrapperUtil
					.buildBeanWrapper(propertyNames);
			Bean bean = null;
			
			try {
				bean = beanWrapper.getBean("bean");
			} catch (Exception e) {
				ResponseUtil.write(response, MobileUtils.opFailed(
						"event_detail", "查看日程失败"));
				return null;
			}
			bean.setString("fid", scheduleBase.getFid());
			bean.setString("fname", scheduleBase.getFname());
			bean.setString("fmemo", SysUtil.formatString(scheduleBase.getFmemo()));
			// The detail view always sends an empty status, unlike the list view's finished
			// labels.
			bean.setString("status","");
			// The share flag goes out under the key "public" as text such as "true" or "false".
			bean.setString("public", String.valueOf(scheduleBase.getIsShared()));
			bean.setString("startDate", CommonUtils.format(
					scheduleBase.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
			bean.setString("endDate", CommonUtils.format(
					scheduleBase.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
			bean.setString("attach", strAttach);

			List resultList = new ArrayList();
			resultList.add(bean.getEntity());
			try {
				String strBody = JsonUtil.listToJson(resultList, null,
						beanWrapper);
				ResponseUtil.write(response, MobileUtils.opSuccess(
						"event_detail", "", strBody));
			} catch (Exception e) {
				ResponseUtil.write(response, MobileUtils.opFailed(
						"event_detail", "查看日程失败"));
			}
		} catch (Exception e) {
			ResponseUtil.write(response, MobileUtils.opFailed("event_detail",
					"查看日程失败"));
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 新建日程
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward eventadd(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		final String userId = request.getParameter("server_nonce");
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(userId, response)) return null;
		
		// A missing title becomes 无标题, while a missing fmemo stays null.
		String fname = (request.getParameter("fname") == null ? "无标题" : request
				.getParameter("fname"));
		String fmemo = request.getParameter("fmemo"); // 可以为空

		String ispublic = request.getParameter("public") == null ? "false"
				: request.getParameter("public");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		// Only missing dates are rejected here; their format is left to CommonUtils.string2Date.
		if (startDate == null || endDate == null) {
			ResponseUtil.write(response, MobileUtils.opFailed("event_add",
					"新建日程失败"));
			return null;
		}
		
		// The client may use "|" between the date and time parts, and it is turned into the space
		// that the parse pattern expects.
		startDate = StringUtils.replace(startDate, "|", " ");
		endDate = StringUtils.replace(endDate, "|", " ");
		
		// 如果只有年月日，手机没有正确补齐
		if((startDate.length() == 8) || (startDate.length() == 10)) {
			startDate += " 00:00:00";
		} 
		if((endDate.length() == 8) || (endDate.length() == 10)) {
			endDate += " 23:59:59";
		}
		Date dateStart = CommonUtils.string2Date(startDate,
				"yyyy-MM-dd HH:mm:ss");
		Date dateEnd = CommonUtils.string2Date(endDate, "yyyy-MM-dd HH:mm:ss");
		boolean isShare = false;
		try {
			// new Boolean(String) is true only for "true", ignoring case; any other text, such as
			// "1" or "yes", gives false.
			isShare = new Boolean(ispublic);
		} catch (Exception e) {
			isShare = false;
		}
		
		// 新建并设置ScheduleBase的值
		String newScheduleFid = UUID.randomUUID().toString();
		ScheduleBase addScheduleBase = new ScheduleBase();
		addScheduleBase.setFid(newScheduleFid);
		addScheduleBase.setStartDate(dateStart);
		addScheduleBase.setEndDate(dateEnd);
		addScheduleBase.setBuildDate(new Date());
		addScheduleBase.setFname(fname);
		addScheduleBase.setFmemo(fmemo);
		// Entries created from mobile get ftype 3 and start with no attachment, not deleted and
		// not finished, owned by the nonce user.
		addScheduleBase.setFtype(3);
		addScheduleBase.setHasAccessory(false);
		addScheduleBase.setIsDel(false);
		addScheduleBase.setIsShared(isShare);
		addScheduleBase.setUserId(userId);
		addScheduleBase.setIsFinished(false);
		ScheduleProxy scheduleProxy = new ScheduleProxy();
		try {
			// Success and failure each write exactly one response; a failure is also printed to
			// standard error.
			scheduleProxy.addScheduleBase(addScheduleBase);
			ResponseUtil.write(response, MobileUtils.opSuccess("event_add",
					"新建日程成功"));
		} catch (Exception e) {
			ResponseUtil.write(response, MobileUtils.opFailed("event_add",
					"新建日程失败"));
			e.printStackTrace();
		}
		return null;
	}
}

/*
 * Serves one week plan to a mobile client as JSON. searchWeekPlanByFid checks the mobile request
 * and the server_nonce user, loads the plan header through WeekPlanProxy, and turns its items into
 * Beans through the two commonToBean overloads. It then checks whether the caller may view the
 * plan, picks a dataset name from the plan's ftype with getDateSetName, and writes the rows as a
 * TableValue and the header fields as a FormValue in one JsonResult. Each exit writes its own
 * response and returns null, so Struts never forwards.
 */
package com.e3.mobile.plan;

import com.e3.Constants;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.mobile.MobileUtils;
import com.e3.model.hr.HrCache;
import com.e3.model.weekplan.WeekPlanProxy;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WeekPlanBase;
import com.e3.orm.e3.WeekPlanList;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class PlanAction extends DispatchAction {
	
	/**
	 * Labels are looked up by using the plan's ftype as the index, so their order must follow the
	 * ftype codes: 0 gives the first label and 5 the last.
	 */
	private static final String[] WEEKPLAN_TYPE = { "计划被退回", "计划未提交", "计划未确认",
			"计划执行中", "汇报未批复", "计划已结束" };
	
	public ActionForward searchWeekPlanByFid(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		final String fid = request.getParameter("fid");
		// The server_nonce parameter is the caller's user id, used both for the nonce check and
		// for the view permission test below.
		final String userId = request.getParameter("server_nonce");

		// Each check writes its own failure response, so returning null here only stops
		// processing.
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(userId, response)) return null;
		
		WeekPlanProxy proxy = new WeekPlanProxy();
		WeekPlanBase weekPlanBase = null;
		List<Bean> resultList = new ArrayList<Bean>();
		
		try {
			weekPlanBase = proxy.getWeekPlanBaseById(fid);
			if(weekPlanBase == null) {
				ResponseUtil.writeFailed(response);
				return null;
			}
			// Items are converted before the permission test because collaborator ids are stored
			// on each item; if access is denied, the built list is discarded.
			resultList = commonToBean(weekPlanBase);
			// 只有计划人、汇报对象、共享人和协作人可以查看
			boolean mayView = StringUtils.equals(userId, weekPlanBase.getUserId())
					|| StringUtils.equals(weekPlanBase.getReporteder(), userId)
					|| ArrayUtils.contains(StringUtils.split(weekPlanBase.getSharedUserIds(), ","), userId);
			// The |= keeps access once it is granted, so a user named as collaborator on any one
			// item may view the whole plan. A null id string splits to null, which
			// ArrayUtils.contains treats as not found.
			for (Bean item : resultList)
				mayView |= ArrayUtils.contains(StringUtils.split((String) item.get("ministrantIds"), ","), userId);
			if (!mayView) {
				ResponseUtil.writeFailed(response);
				return null;
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		// weekPlanBase is non-null here because the missing-plan and denied paths both return
		// early.
		String dateSetName = getDateSetName(weekPlanBase.getFtype());
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName(dateSetName);
		weekPlanListValue.setTableDatas(resultList);

		FormValue formValue = new FormValue();
		// ftype picks both the status label and the dataset name: for example, ftype 3 gives 计划执行中
		// and inHandWeekPlanList.
		formValue.addValue("status", WEEKPLAN_TYPE[weekPlanBase.getFtype()]);
		formValue.addValue("ftype", weekPlanBase.getFtype());
		formValue.addValue("startDate", weekPlanBase.getStartDate());
		formValue.addValue("endDate", weekPlanBase.getEndDate());
		formValue.addValue("planId", StringUtils.trimToEmpty(weekPlanBase.getFid()));
		HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
		if (user != null)
			formValue.addValue("userName", user.getFname());

		JsonResult jsResult = new JsonResult();

		// These format hints tell JsonResult how to render the header dates and the summary answer
		// user field in the output.
		jsResult.addFormatValue("startDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("endDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("summaryAnswerUserId", "username");

		jsResult.addTableValue(weekPlanListValue);
		jsResult.setFormValue(formValue);
		// A serialization failure still produces a failure response, and the stack trace goes to
		// the action's error log stream.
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
	 * Maps ftype to the dataset name the client expects. null gives weekPlanList, 2 gives
	 * noPassWeekPlanList, 4 gives summaryNoPassWeekPlanList and 5 gives endWeekPlanList. 3 and
	 * every other value, including 0 and 1, give inHandWeekPlanList.
	 */
	private String getDateSetName(Integer ftype) {
		String dataSetName = "weekPlanList";
		if (ftype == null) {
			return dataSetName;
		}
		switch (ftype) {
		case 2:
			dataSetName = "noPassWeekPlanList";
			break;
		case 3:
			dataSetName = "inHandWeekPlanList";
			break;
		case 4:
			dataSetName = "summaryNoPassWeekPlanList";
			break;
		case 5:
			dataSetName = "endWeekPlanList";
			break;
		default:
			dataSetName = "inHandWeekPlanList";
			break;
		}
		return dataSetName;
	}
	
	/**
	 * Loads the plan's items by the header's fid and hands them to the converting overload; proxy
	 * exceptions propagate, and the caller turns them into a failure response.
	 */
	private List<Bean> commonToBean(WeekPlanBase weekPlanBase) throws Exception {
		WeekPlanProxy proxy = new WeekPlanProxy();
		List<WeekPlanList> weekPlanLists = proxy.searchMyWeekPlanList(weekPlanBase.getFid());
		return commonToBean(weekPlanBase, weekPlanLists);
	}
	
	private List<Bean> commonToBean(WeekPlanBase weekPlanBase,
			List<WeekPlanList> weekPlanLists) throws Exception {
		List<Bean> resultList = new ArrayList<Bean>();
		// These names define the bean layout, and every key written with setString below is listed
		// here, including the resolved userName and summaryAnswerUser.
		String[] propertyNames = { "fid", "planId", "workContent", "workResult",
				"startDate", "endDate", "ministrantIds", "ministrantNames",
				"process", "hasFinish", "isExtra", "finishMemo", "otherMemo",
				"isPass", "userId", "userName", "ftype", "reporteder",
				"sendDate", "planAnswerDate", "summaryDate", "summaryAnswerDate",
				"summaryAnswerType", "summaryAnswer", "summaryAnswerUser",
				"summaryAnswerValue", "sharedUserIds", "sharedUserNames",
				"summaryMemo", "isFinished", "periods" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		// Each item yields one bean. Header-level fields such as owner, reviewer, header dates and
		// the summary answer are copied into every bean, so each row repeats them. An empty item
		// list gives an empty result.
		for (WeekPlanList weekPlan : weekPlanLists) {	
			// 数据解析
			Bean bean = null;
			try {
				bean = beanWrapper.getBean("WeekPlanList");
			} catch (Exception e) {
				throw e;
			}
			// Item dates and header dates all use the first pattern of
			// Constants.simpleDateFormate, the same pattern the JSON format hints use.
			String startDate = CommonUtils.format(weekPlan.getStartDate(),
					Constants.simpleDateFormate[0]);
			String endDate = CommonUtils.format(weekPlan.getEndDate(),
					Constants.simpleDateFormate[0]);
			String sendDate = CommonUtils.format(weekPlanBase.getSendDate(),
					Constants.simpleDateFormate[0]);
			String planAnswerDate = CommonUtils.format(
					weekPlanBase.getPlanAnswerDate(), Constants.simpleDateFormate[0]);
			String summaryDate = CommonUtils.format(
					weekPlanBase.getSummaryDate(), Constants.simpleDateFormate[0]);
			String summaryAnswerDate = CommonUtils.format(
					weekPlanBase.getSummaryAnswerDate(),
					Constants.simpleDateFormate[0]);
			
			// userId转userName			
			HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
			// Names come from the HR cache; an id that is not cached leaves userName unset rather
			// than failing the request.
			if (user != null) {
				String userName = user.getFname();
				bean.setString("userName", userName);
			}
			HrUser SummaryAnswerUser = HrCache.getInstance().getUser(
					weekPlanBase.getSummaryAnswerUserId());
			// The same cache lookup resolves the summary reviewer's name; the id itself is not
			// copied into the bean.
			if (SummaryAnswerUser != null) {
				String userName = SummaryAnswerUser.getFname();
				bean.setString("summaryAnswerUser", userName);
			}	

			bean.setString("fid", weekPlan.getFid());// base-id list-fid
			bean.setString("planId", weekPlan.getPlanId()); // base-id key
			bean.setString("workContent", weekPlan.getWorkContent());
			bean.setString("workResult", weekPlan.getWorkResult());
			bean.setString("startDate", startDate);
			bean.setString("endDate", endDate);
			bean.setString("ministrantIds", weekPlan.getMinistrantIds());
			bean.setString("ministrantNames", weekPlan.getMinistrantNames());
			// Non-string values are sent as text through String.valueOf, so a null wrapper value
			// arrives as the text "null" rather than as an empty field.
			bean.setString("hasFinish", String.valueOf(weekPlan.getHasFinish()));
			bean.setString("isExtra", String.valueOf(weekPlan.getIsExtra()));
			bean.setString("finishMemo", weekPlan.getFinishMemo());
			bean.setString("otherMemo", weekPlan.getOtherMemo());
			bean.setString("isPass", String.valueOf(weekPlan.getIsPass()));
			bean.setString("userId", weekPlanBase.getUserId());
			bean.setString("ftype", String.valueOf(weekPlanBase.getFtype()));
			bean.setString("reporteder", weekPlanBase.getReporteder());
			bean.setString("sendDate", sendDate);
			bean.setString("process", String.valueOf(weekPlan.getProcess()));
			bean.setString("planAnswerDate", planAnswerDate);
			bean.setString("summaryDate", summaryDate);
			bean.setString("summaryAnswerDate", summaryAnswerDate);
			bean.setString("summaryAnswerValue",
					String.valueOf(weekPlanBase.getSummaryAnswerValue()));
			bean.setString("summaryAnswerType",
					String.valueOf(weekPlanBase.getSummaryAnswerType()));
			bean.setString("summaryAnswer", weekPlanBase.getSummaryAnswer());
			bean.setString("sharedUserIds", weekPlanBase.getSharedUserIds());
			bean.setString("sharedUserNames", weekPlanBase.getSharedUserNames());
			bean.setString("summaryMemo", weekPlanBase.getSummaryMemo());
			bean.setString("isFinished", String.valueOf(weekPlanBase.getIsFinished()));
			bean.setString("periods", String.valueOf(weekPlan.getPeriods()));
			
			resultList.add(bean);

		}
		
		return resultList;
	}
	
}

/*
 * Serves the weekly-plan screens and JSON calls of a Struts DispatchAction, where the mapping's
 * dispatch parameter picks which public method runs. Read methods load WeekPlanBase headers and
 * their WeekPlanList items through WeekPlanProxy and flatten them into Bean rows with the private
 * builders. They then write a JsonResult of named tables and form values straight to the response
 * and return null, so Struts forwards nowhere; the page methods instead set request attributes and
 * return a named forward. Write methods decode the posted item strings, set the status code ftype
 * (0 or 1 on save, 2 on send, 5 once a summary is answered), persist through the proxy, notify
 * with sendAttention or replySendAttention, and add an operation-log entry. The status code ties
 * the class together: it indexes WEEKPLAN_TYPE, chooses forward pages and dataset names, and
 * decides which item query feeds a view.
 */
package com.e3.model.weekplan;

import com.e3.Constants;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WeekPlanBase;
import com.e3.orm.e3.WeekPlanList;
import com.e3.orm.e3.WeekPlanOption;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Tree;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

import java.util.Base64;

/**
 * Keeps only static final fields, so requests share no mutable state through the action itself;
 * each method creates its own proxies.
 */
public class WeekPlanAction extends DispatchAction
{
	/**
	 * Receives the stack traces that every handler prints through LogUtil.getErrorStream.
	 */
	private static final Log log = LogFactory.getLog(WeekPlanAction.class);

	/**
	 * Status labels indexed directly by ftype, so ftype must be non-null and within 0..5 wherever
	 * WEEKPLAN_TYPE[ftype] is read; the order matches cases 0 to 5 in toWeekPlanAdapter.
	 */
	private static final String[] WEEKPLAN_TYPE =
	{ "计划被退回", "计划未提交", "计划未确认", "计划执行中", "汇报未批复", "计划已结束" };
	/**
	 * These equal the literal "0" and "1" that saveOrSendWeekPlan compares its type parameter
	 * against: "0" keeps the plan unsent, anything else sends it.
	 */
	private static final String SENDTYPE_SAVE = "0";
	private static final String SENDTYPE_SEND = "1";

	/**
	 * Loads the plan's items with searchMyWeekPlanList, keyed by the header fid, and hands them to
	 * the two-argument builder; used for statuses above 2 and for views opened by id.
	 */
	private List<Bean> commonToBean(WeekPlanBase weekPlanBase)
		throws Exception
	{
		WeekPlanProxy proxy = new WeekPlanProxy();
		List<WeekPlanList> weekPlanLists = proxy.searchMyWeekPlanList(weekPlanBase.getFid());

		return commonToBean(weekPlanBase, weekPlanLists);
	}

	/**
	 * Differs from commonToBean only in loading items with searchMyWeekPlanAllList; searchWeekPlan
	 * and searchWeekPlanToCheck choose it when ftype is 2 or lower.
	 */
	private List<Bean> commonToBean2(WeekPlanBase weekPlanBase)
		throws Exception
	{
		WeekPlanProxy proxy = new WeekPlanProxy();
		List<WeekPlanList> weekPlanLists = proxy.searchMyWeekPlanAllList(weekPlanBase.getFid());

		return commonToBean(weekPlanBase, weekPlanLists);
	}

	/**
	 * Builds one Bean per item and copies the header's fields into every row, so each row carries
	 * the full plan header next to its own item values. An empty item list gives an empty result.
	 * propertyNames defines the bean's properties and each setString below uses one of them, so a
	 * new column must be added in both places.
	 */
	private List<Bean> commonToBean(WeekPlanBase weekPlanBase, List<WeekPlanList> weekPlanLists)
		throws Exception
	{
		List<Bean> resultList = new ArrayList<Bean>();
		String[] propertyNames =
			new String[]
			{ "fid", "planId", "workContent", "workResult", "startDate", "endDate", "ministrantIds", "ministrantNames",
				"process", "hasFinish", "isExtra", "finishMemo", "otherMemo", "isPass", "userId", "userName", "ftype",
				"reporteder", "sendDate", "planAnswerDate", "summaryDate", "summaryAnswerDate", "summaryAnswerType",
				"summaryAnswer", "summaryAnswerUser", "summaryAnswerValue", "sharedUserIds", "sharedUserNames",
				"summaryMemo", "isFinished", "periods" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		for (WeekPlanList weekPlan : weekPlanLists)
		{
			Bean bean = null;
			try
			{
				bean = beanWrapper.getBean("WeekPlanList");
			}
			catch (Exception e)
			{
				throw e;
			}
			// Every date uses the first pattern in Constants.simpleDateFormate; the four header
			// dates are the same for every row of one plan.
			String startDate = CommonUtils.format(weekPlan.getStartDate(), Constants.simpleDateFormate[0]);
			String endDate = CommonUtils.format(weekPlan.getEndDate(), Constants.simpleDateFormate[0]);
			String sendDate = CommonUtils.format(weekPlanBase.getSendDate(), Constants.simpleDateFormate[0]);
			String planAnswerDate =
				CommonUtils.format(weekPlanBase.getPlanAnswerDate(), Constants.simpleDateFormate[0]);
			String summaryDate = CommonUtils.format(weekPlanBase.getSummaryDate(), Constants.simpleDateFormate[0]);
			String summaryAnswerDate =
				CommonUtils.format(weekPlanBase.getSummaryAnswerDate(), Constants.simpleDateFormate[0]);

			// userName and summaryAnswerUser are left unset when the id is not found in HrCache,
			// for example on a plan that has not been answered yet.
			HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
			if (user != null)
			{
				String userName = user.getFname();
				bean.setString("userName", userName);
			}

			HrUser SummaryAnswerUser = HrCache.getInstance().getUser(weekPlanBase.getSummaryAnswerUserId());
			if (SummaryAnswerUser != null)
			{
				String userName = SummaryAnswerUser.getFname();
				bean.setString("summaryAnswerUser", userName);
			}

			bean.setString("fid", weekPlan.getFid());
			bean.setString("planId", weekPlan.getPlanId());
			bean.setString("workContent", weekPlan.getWorkContent());
			bean.setString("workResult", weekPlan.getWorkResult());
			bean.setString("startDate", startDate);
			bean.setString("endDate", endDate);
			bean.setString("ministrantIds", weekPlan.getMinistrantIds());
			bean.setString("ministrantNames", weekPlan.getMinistrantNames());
			// String.valueOf on a null Boolean or Integer yields the text "null", which is what
			// the blank placeholder rows built in searchWeekPlan carry for these flags.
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
			bean.setString("summaryAnswerValue", String.valueOf(weekPlanBase.getSummaryAnswerValue()));
			bean.setString("summaryAnswerType", String.valueOf(weekPlanBase.getSummaryAnswerType()));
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

	/**
	 * A null list gives null, not an empty list; weekPlanCollect passes that result straight into
	 * setTableDatas. Only the user's fname is copied into each bean.
	 */
	private List<Bean> userToBean(List<HrUser> users)
		throws Exception
	{
		if (users == null)
		{
			return null;
		}
		String[] propertyNames = new String[]
		{ "fname" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		List<Bean> resultList = new ArrayList<Bean>();
		for (HrUser user : users)
		{
			Bean bean = null;
			try
			{
				bean = beanWrapper.getBean("hrUser");
			}
			catch (Exception e)
			{
				throw e;
			}
			bean.setString("fname", user.getFname());
			resultList.add(bean);
		}
		return resultList;
	}

	/**
	 * Builds rows for items the user helps with: for each item it looks up the owning plan header
	 * to get the owner and ftype, and lists the other participants' names.
	 */
	private List<Bean> commonToMyHelpPlanBean(List<WeekPlanList> weekPlanList, String userId)
		throws Exception
	{
		WeekPlanProxy proxy = new WeekPlanProxy();
		List<Bean> resultList = new ArrayList<Bean>();
		String[] propertyNames =
			new String[]
			{ "fid", "planId", "workContent", "workResult", "attendNames", "startDate", "endDate", "userId",
				"userName", "ftype" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		for (WeekPlanList weekPlan : weekPlanList)
		{
			Bean bean = null;
			try
			{
				bean = beanWrapper.getBean("WeekPlanList");
			}
			catch (Exception e)
			{
				throw e;
			}
			// Runs one header lookup per item, so the cost grows with the number of help items
			// returned.
			WeekPlanBase weekPlanBase = (WeekPlanBase) proxy.getObjectById(WeekPlanBase.class, weekPlan.getPlanId());
			String startDate = CommonUtils.format(weekPlan.getStartDate(), Constants.simpleDateFormate[0]);
			String endDate = CommonUtils.format(weekPlan.getEndDate(), Constants.simpleDateFormate[0]);
			HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
			if (user != null)
			{
				String userName = user.getFname();
				bean.setString("userName", userName);
			}
			// Collects the names of every ministrant except the current user, each followed by a
			// full-width semicolon. For example, ministrantIds "a,b,c" with userId "b" gives the
			// names of a and c, as in "NameA；NameC；"; the id match ignores case.
			StringBuffer attendNames = new StringBuffer("");
			for (String ministrantId : StringUtils.split(weekPlan.getMinistrantIds(), ","))
			{
				if (!StringUtils.equalsIgnoreCase(userId, ministrantId))
				{
					HrUser ministrantUser = HrCache.getInstance().getUser(ministrantId);
					attendNames.append(ministrantUser.getFname()).append("；");
				}
			}
			bean.setString("fid", weekPlan.getFid());
			bean.setString("planId", weekPlan.getPlanId());
			bean.setString("workContent", weekPlan.getWorkContent());
			bean.setString("workResult", weekPlan.getWorkResult());
			bean.setString("startDate", startDate);
			bean.setString("endDate", endDate);
			bean.setString("userId", weekPlanBase.getUserId());
			bean.setString("attendNames", attendNames.toString());
			bean.setString("ftype", weekPlanBase.getFtype().toString());
			resultList.add(bean);
		}
		return resultList;
	}

	/**
	 * Maps the owner's plan status to the forward name of the matching page: codes 0..5 each have
	 * their own page, and any other value falls back to toMyWeekPlan. ftype must be non-null
	 * because the switch unboxes it.
	 */
	private String toWeekPlanAdapter(Integer ftype)
	{
		String pageName = "";
		switch (ftype)
		{
			case 0:
				pageName = "toMyWeekPlanReturn";
				break;
			case 1:
				pageName = "toMyWeekPlanNoSend";
				break;
			case 2:
				pageName = "toMyWeekPlanNoPass";
				break;
			case 3:
				pageName = "toMyWeekPlanInHand";
				break;
			case 4:
				pageName = "toMyWeekPlanSummaryNoPass";
				break;
			case 5:
				pageName = "toMyWeekPlanEnd";
				break;
			default:
				pageName = "toMyWeekPlan";
				break;
		}
		return pageName;
	}

	/**
	 * Same mapping as toWeekPlanAdapter but for the checker's view. Only codes 2..5 are listed; 4
	 * and 5 reuse the owner's summary and end pages, and 0, 1 or any other value go to
	 * toMyWeekPlan.
	 */
	private String toWeekPlanCheckAdapter(Integer ftype)
	{
		String pageName = "";
		switch (ftype)
		{
			case 2:
				pageName = "toWeekPlanCheckNoPass";
				break;
			case 3:
				pageName = "toWeekPlanCheckInHand";
				break;
			case 4:
				pageName = "toMyWeekPlanSummaryNoPass";
				break;
			case 5:
				pageName = "toMyWeekPlanEnd";
				break;
			default:
				pageName = "toMyWeekPlan";
				break;
		}
		return pageName;
	}

	/**
	 * Chooses the table dataset name the client binds to. null gives weekPlanList; codes 2..5 get
	 * their own names, and every other value, including 0 and 1, shares inHandWeekPlanList.
	 */
	private String getDateSetName(Integer ftype)
	{
		String dataSetName = "weekPlanList";
		if (ftype == null)
		{
			return dataSetName;
		}
		switch (ftype)
		{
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
	 * Finds whom a user reports to in a unit. An ordinary member reports to the unit's master. The
	 * master reports to the master of the unit named by reportUnitId, and gets null when that id
	 * is blank. Both units must exist in HrCache, since their getters are called without a null
	 * check.
	 */
	private String getReporteder(String unitId, String userId)
		throws Exception
	{
		HrUnit unit = HrCache.getInstance().getUnit(unitId);

		if (StringUtils.equalsIgnoreCase(unit.getMasterUserId(), userId))
		{
			if (StringUtils.isBlank(unit.getReportUnitId()))
			{
				return null;
			}
			unit = HrCache.getInstance().getUnit(unit.getReportUnitId());
			return unit.getMasterUserId();
		}
		else
		{
			return unit.getMasterUserId();
		}
	}

	/**
	 * Appends the fid of every unit below rootUnit to unitIds, depth first: each child is added,
	 * then its own children before the next sibling. The root itself is not added, and a null root
	 * adds nothing. A child with children is queried twice, once for the size check and once
	 * inside the recursive call.
	 */
	private void searchChildUnit(HrUnit rootUnit, List<String> unitIds, HrProxy proxy)
		throws Exception
	{
		if (rootUnit == null)
		{
			return;
		}
		List<HrUnit> currChildUnits = proxy.getChildUnitByParentId(rootUnit.getFid());
		if (currChildUnits != null && currChildUnits.size() > 0)
		{
			for (HrUnit currUnit : currChildUnits)
			{
				unitIds.add(currUnit.getFid());
				List<HrUnit> childUnits = proxy.getChildUnitByParentId(currUnit.getFid());
				if (childUnits != null && childUnits.size() > 0)
				{
					searchChildUnit(currUnit, unitIds, proxy);
				}
			}
		}
	}

	/**
	 * Delegates by name to toMyWeekPlan through DispatchAction.dispatchMethod, so renaming that
	 * method breaks this entry; any exception from the call becomes the error forward.
	 */
	public ActionForward toMyWeekPlanByIndex(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String returnUrl = "error";
		ActionForward actionForward = null;
		try
		{
			actionForward = dispatchMethod(mapping, form, request, response, "toMyWeekPlan");
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}

		return actionForward;
	}

	/**
	 * Opens the owner's weekly-plan page. It gathers the user's units, finds that week's plan for
	 * the chosen unit, and forwards to the page that matches the plan's status.
	 */
	public ActionForward toMyWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		String unitId = request.getParameter("unitId");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		// Missing dates default to the current week's first and last day as strings from
		// CommonUtils.
		if (StringUtils.isEmpty(startDate))
		{
			startDate = CommonUtils.getFirstDayOfWeek();
		}
		if (StringUtils.isEmpty(endDate))
		{
			endDate = CommonUtils.getLastDayOfWeek();
		}
		WeekPlanProxy proxy = new WeekPlanProxy();
		HrProxy hrProxy = new HrProxy();
		Set<HrUnit> units = new HashSet<HrUnit>();
		try
		{
			// Units are the union of those the user is master of and those the user belongs to;
			// the HashSet drops duplicates only as far as HrUnit equality allows.
			List<HrUnit> masterUnits = hrProxy.getUnitByMasterUserId(userId);
			if (masterUnits != null && masterUnits.size() > 0)
			{
				for (HrUnit hrUnit : masterUnits)
				{
					units.add(hrUnit);
				}
			}
			List<HrUnitUser> unitUsers = hrProxy.getHrUnitUserByUserId(userId);
			for (HrUnitUser unitUser : unitUsers)
			{
				HrUnit unit = HrCache.getInstance().getUnit(unitUser.getUnitId());
				units.add(unit);
			}
			request.setAttribute("units", units);

		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}

		List<WeekPlanBase> weekPlanBaseList = null;

		try
		{
			// Without a unitId, the first unit from the HashSet iterator is used, and a HashSet
			// has no defined order. With neither a unitId nor any units, the list stays null and
			// the page becomes toMyWeekPlanNoSend.
			if (StringUtils.isBlank(unitId) && units.size() > 0)
			{
				weekPlanBaseList =
					proxy.searchWeekPlanBase(units.iterator().next().getFid(), userId, startDate, endDate);
			}

			else if (StringUtils.isNotBlank(unitId))
			{
				weekPlanBaseList = proxy.searchWeekPlanBase(unitId, userId, startDate, endDate);
				// The unitId attribute is set only when the request supplied it.
				request.setAttribute("unitId", unitId);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}

		if (weekPlanBaseList != null && weekPlanBaseList.size() > 0)
		{
			// Only the first matching header counts; its ftype picks the forward through
			// toWeekPlanAdapter.
			WeekPlanBase weekPlanBase = weekPlanBaseList.get(0);
			request.setAttribute("weekPlanBase", weekPlanBase);
			returnUrl = toWeekPlanAdapter(weekPlanBase.getFtype());
		}
		else
		{
			returnUrl = "toMyWeekPlanNoSend";
		}
		request.setAttribute("startDate", startDate);
		request.setAttribute("endDate", endDate);
		return mapping.findForward(returnUrl);
	}

	/**
	 * Returns one user's plan for a week as JSON for editing. The user, unit and dates default to
	 * the session user, that user's first unit membership and the current week.
	 */
	public ActionForward searchWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String userId = request.getParameter("userId");

		String unitId = request.getParameter("unitId");
		if (StringUtils.isBlank(userId))
		{
			userId = RequestUtil.getUserId(request);
		}
		if (StringUtils.isBlank(unitId))
		{
			HrProxy hrProxy = new HrProxy();
			List<HrUnitUser> unitUsers = new ArrayList<HrUnitUser>();
			// Starting from an empty list means a proxy failure also ends in the writeFailed
			// branch below rather than a null dereference.
			try
			{
				unitUsers = hrProxy.getHrUnitUserByUserId(userId);
			}
			catch (Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			if (unitUsers.size() <= 0)
			{

				ResponseUtil.writeFailed(response);
				return null;
			}
			else
			{
				unitId = unitUsers.get(0).getUnitId();
			}
		}

		if (StringUtils.isEmpty(startDate))
		{
			startDate = CommonUtils.getFirstDayOfWeek();
		}
		if (StringUtils.isEmpty(endDate))
		{
			endDate = CommonUtils.getLastDayOfWeek();
		}
		WeekPlanProxy proxy = new WeekPlanProxy();

		List<Bean> resultList = new ArrayList<Bean>();
		WeekPlanBase weekPlanBase = null;
		try
		{
			List<WeekPlanBase> weekPlanBaseList = proxy.searchWeekPlanBase(unitId, userId, startDate, endDate);

			if (weekPlanBaseList != null && weekPlanBaseList.size() > 0)
			{
				weekPlanBase = weekPlanBaseList.get(0);
				// Plans still at status 0..2 load items with the All query through commonToBean2;
				// later statuses use commonToBean.
				if (weekPlanBase.getFtype() <= 2)
				{
					resultList = commonToBean2(weekPlanBase);
				}
				else
				{
					resultList = commonToBean(weekPlanBase);
				}

			}
			else
			{
				// With no stored plan, a placeholder header is built with ftype 1 and the current
				// week's dates, plus three empty items. The client then gets three blank rows and
				// no planId; the placeholder's dates come from new Date(), not from the request
				// dates.
				weekPlanBase = new WeekPlanBase();
				weekPlanBase.setIsFinished(false);
				weekPlanBase.setStartDate(CommonUtils.getFirstDayOfWeek(new Date()));
				weekPlanBase.setEndDate(CommonUtils.getLastDayOfWeek(new Date()));
				weekPlanBase.setFtype(1);
				List<WeekPlanList> weekPlanList = new ArrayList<WeekPlanList>();
				WeekPlanList weekPlan = new WeekPlanList();
				weekPlanList.add(weekPlan);
				weekPlan = new WeekPlanList();
				weekPlanList.add(weekPlan);
				weekPlan = new WeekPlanList();
				weekPlanList.add(weekPlan);
				resultList = commonToBean(weekPlanBase, weekPlanList);

			}
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName("weekPlanList");
		weekPlanListValue.setTableDatas(resultList);
		FormValue formValue = new FormValue();
		// The form carries the status label, the raw code, the request's date strings and a planId
		// that is empty rather than null for the placeholder.
		formValue.addValue("status", WEEKPLAN_TYPE[(weekPlanBase.getFtype())]);
		formValue.addValue("ftype", weekPlanBase.getFtype());
		formValue.addValue("startDate", startDate);
		formValue.addValue("endDate", endDate);
		formValue.addValue("planId", StringUtils.trimToEmpty(weekPlanBase.getFid()));
		HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
		if (user != null)
		{
			formValue.addValue("userName", user.getFname());
		}

		JsonResult jsResult = new JsonResult();
		// Registers the date pattern the JSON writer applies to startDate and endDate.
		jsResult.addFormatValue("startDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("endDate", Constants.simpleDateFormate[0]);
		jsResult.addTableValue(weekPlanListValue);
		jsResult.setFormValue(formValue);
		try
		{
			String data = jsResult.toJsonString();

			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Returns the plan with the given header id as JSON. The dataset name follows its status, and
	 * an unknown id gets a failed response.
	 */
	public ActionForward searchWeekPlanByFid(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String fid = request.getParameter("fid");
		WeekPlanProxy proxy = new WeekPlanProxy();
		WeekPlanBase weekPlanBase = null;
		List<Bean> resultList = new ArrayList<Bean>();
		try
		{
			weekPlanBase = proxy.getWeekPlanBaseById(fid);
			if (weekPlanBase == null)
			{
				ResponseUtil.writeFailed(response);
				return null;
			}
			resultList = commonToBean(weekPlanBase);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		String dateSetName = getDateSetName(weekPlanBase.getFtype());
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName(dateSetName);
		weekPlanListValue.setTableDatas(resultList);
		FormValue formValue = new FormValue();
		formValue.addValue("status", WEEKPLAN_TYPE[(weekPlanBase.getFtype())]);
		formValue.addValue("ftype", weekPlanBase.getFtype());
		// Here the raw Date values go into the form and rely on the format registrations below,
		// whereas searchWeekPlanToCheck formats them to strings itself.
		formValue.addValue("startDate", weekPlanBase.getStartDate());
		formValue.addValue("endDate", weekPlanBase.getEndDate());
		formValue.addValue("planId", StringUtils.trimToEmpty(weekPlanBase.getFid()));
		HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
		if (user != null)
		{
			formValue.addValue("userName", user.getFname());
		}

		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("startDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("endDate", Constants.simpleDateFormate[0]);
		// The summaryAnswerUserId format is registered as "username" for the JSON writer.
		jsResult.addFormatValue("summaryAnswerUserId", "username");
		jsResult.addTableValue(weekPlanListValue);
		jsResult.setFormValue(formValue);
		try
		{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Lists, as JSON, every unit the given user belongs to or is master of. Memberships are
	 * resolved through HrProxy.getHrUnitById rather than HrCache, and duplicates are dropped by
	 * the HashSet.
	 */
	public ActionForward searchUnit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String userId = request.getParameter("userId");
		Set<HrUnit> units = new HashSet<HrUnit>();
		try
		{
			HrProxy proxy = new HrProxy();
			List<HrUnitUser> unitUsers = proxy.getHrUnitUserByUserId(userId);
			for (HrUnitUser unitUser : unitUsers)
			{
				HrUnit hrUnit = proxy.getHrUnitById(unitUser.getUnitId());
				units.add(hrUnit);
			}
			List<HrUnit> masterUsers = proxy.getUnitByMasterUserId(userId);
			for (HrUnit hrUnit : masterUsers)
			{
				units.add(hrUnit);
			}
			TableValue table = new TableValue();
			table.setDatasetName("units");
			table.setTableDatas(units);
			JsonResult jr = new JsonResult();
			jr.addTableValue(table);
			ResponseUtil.write(response, jr.toJsonString());

		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		return null;
	}

	/**
	 * Answers with the plain text hasWeekPlan or noHasWeekPlan, depending on whether a header
	 * exists for the user, unit and week; unitId is passed through even when blank.
	 */
	public ActionForward checkUnitWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String userId = request.getParameter("userId");
		if (StringUtils.isBlank(userId))
		{
			userId = RequestUtil.getUserId(request);
		}
		String unitId = request.getParameter("unitId");

		if (StringUtils.isEmpty(startDate))
		{
			startDate = CommonUtils.getFirstDayOfWeek();
		}
		if (StringUtils.isEmpty(endDate))
		{
			endDate = CommonUtils.getLastDayOfWeek();
		}
		WeekPlanProxy proxy = new WeekPlanProxy();
		try
		{
			List<WeekPlanBase> weekPlanBaseList = proxy.searchWeekPlanBase(unitId, userId, startDate, endDate);
			if (weekPlanBaseList != null && weekPlanBaseList.size() > 0)
			{
				ResponseUtil.write(response, "hasWeekPlan");
			}
			else
			{
				ResponseUtil.write(response, "noHasWeekPlan");
			}
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		return null;
	}

	/**
	 * Loads a plan by planId for the checker. It answers noData when the plan is missing, and
	 * otherwise builds the same JSON as the other views, with the item query chosen by status as
	 * in searchWeekPlan.
	 */
	public ActionForward searchWeekPlanToCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{

		String planId = request.getParameter("planId");

		WeekPlanProxy proxy = new WeekPlanProxy();
		List<Bean> resultList = new ArrayList<Bean>();
		WeekPlanBase weekPlanBase = null;
		try
		{
			weekPlanBase = proxy.getWeekPlanBaseById(planId);
			if (weekPlanBase == null)
			{
				ResponseUtil.write(response, "noData");
				return null;
			}
			if (weekPlanBase.getFtype() <= 2)
			{
				resultList = commonToBean2(weekPlanBase);
			}
			else
			{
				resultList = commonToBean(weekPlanBase);
			}
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		String dateSetName = getDateSetName(weekPlanBase.getFtype());
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName(dateSetName);
		weekPlanListValue.setTableDatas(resultList);
		FormValue formValue = new FormValue();
		formValue.addValue("status", WEEKPLAN_TYPE[(weekPlanBase.getFtype())]);
		formValue.addValue("ftype", weekPlanBase.getFtype());
		// Dates are formatted to strings here with the first Constants pattern before they go into
		// the form.
		formValue.addValue("startDate", CommonUtils.format(weekPlanBase.getStartDate(), Constants.simpleDateFormate[0]));
		formValue.addValue("endDate", CommonUtils.format(weekPlanBase.getEndDate(), Constants.simpleDateFormate[0]));
		formValue.addValue("planId", StringUtils.trimToEmpty(weekPlanBase.getFid()));
		HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
		if (user != null)
		{
			formValue.addValue("userName", user.getFname());
		}

		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("startDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("endDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("summaryAnswerUserId", "username");
		jsResult.addTableValue(weekPlanListValue);
		jsResult.setFormValue(formValue);
		try
		{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Like searchWeekPlan, but it never builds a placeholder: with no stored plan it answers
	 * noData. Items always come from commonToBean whatever the status.
	 */
	public ActionForward searchWeekPlanToSearch(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String userId = request.getParameter("userId");
		if (StringUtils.isBlank(userId))
		{
			userId = RequestUtil.getUserId(request);
		}
		String unitId = request.getParameter("unitId");

		if (StringUtils.isEmpty(startDate))
		{
			startDate = CommonUtils.getFirstDayOfWeek();
		}
		if (StringUtils.isEmpty(endDate))
		{
			endDate = CommonUtils.getLastDayOfWeek();
		}
		WeekPlanProxy proxy = new WeekPlanProxy();

		List<Bean> resultList = new ArrayList<Bean>();
		WeekPlanBase weekPlanBase = null;
		try
		{
			List<WeekPlanBase> weekPlanBaseList = proxy.searchWeekPlanBase(unitId, userId, startDate, endDate);

			if (weekPlanBaseList != null && weekPlanBaseList.size() > 0)
			{
				weekPlanBase = weekPlanBaseList.get(0);
				resultList = commonToBean(weekPlanBase);
			}
			else
			{
				ResponseUtil.write(response, "noData");
				return null;
			}
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		String dateSetName = getDateSetName(weekPlanBase.getFtype());
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName(dateSetName);
		weekPlanListValue.setTableDatas(resultList);
		FormValue formValue = new FormValue();
		formValue.addValue("status", WEEKPLAN_TYPE[(weekPlanBase.getFtype())]);
		formValue.addValue("ftype", weekPlanBase.getFtype());
		formValue.addValue("startDate", startDate);
		formValue.addValue("endDate", endDate);
		formValue.addValue("planId", StringUtils.trimToEmpty(weekPlanBase.getFid()));
		HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
		if (user != null)
		{
			formValue.addValue("userName", user.getFname());
		}

		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("startDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("endDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("summaryAnswerUserId", "username");
		jsResult.addTableValue(weekPlanListValue);
		jsResult.setFormValue(formValue);
		try
		{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Returns the session user's plan items for the week under dataset consultWeekPlanList. No
	 * match gives an empty table rather than a failure.
	 */
	public ActionForward searchConsultWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String userId = RequestUtil.getUserId(request);
		String unitId = request.getParameter("unitId");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		if (StringUtils.isEmpty(startDate))
		{
			startDate = CommonUtils.getFirstDayOfWeek();

		}
		if (StringUtils.isEmpty(endDate))
		{
			endDate = CommonUtils.getLastDayOfWeek();
		}
		WeekPlanProxy proxy = new WeekPlanProxy();

		List<Bean> resultList = new ArrayList<Bean>();

		try
		{
			List<WeekPlanBase> weekPlanBaseList = proxy.searchWeekPlanBase(unitId, userId, startDate, endDate);

			if (weekPlanBaseList != null && weekPlanBaseList.size() > 0)
			{
				WeekPlanBase weekPlanBase = weekPlanBaseList.get(0);
				resultList = commonToBean(weekPlanBase);
			}
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName("consultWeekPlanList");
		weekPlanListValue.setTableDatas(resultList);

		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("startDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("endDate", Constants.simpleDateFormate[0]);
		jsResult.addTableValue(weekPlanListValue);
		try
		{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Loads each comma-separated item id and returns the items under consultWeekPlanItems with
	 * fid, startDate and endDate cleared to null, so the returned copies carry no id or dates. A
	 * blank parameter makes StringUtils.split return null.
	 */
	public ActionForward searchConsultWeekPlanItem(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String weekPlanItem = request.getParameter("weekPlanItems");
		WeekPlanProxy proxy = new WeekPlanProxy();
		List<WeekPlanList> weekPlanLists = new ArrayList<WeekPlanList>();
		String[] weekPlanItems = StringUtils.split(weekPlanItem, ",");
		try
		{
			for (String weekPlanListId : weekPlanItems)
			{

				WeekPlanList weekPlanList =
					(WeekPlanList) proxy.getObjectById(WeekPlanList.class, weekPlanListId);
				weekPlanList.setFid(null);
				weekPlanList.setStartDate(null);
				weekPlanList.setEndDate(null);
				weekPlanLists.add(weekPlanList);
			}
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName("consultWeekPlanItems");
		weekPlanListValue.setTableDatas(weekPlanLists);

		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(weekPlanListValue);
		try
		{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Returns the feedback records of one plan under weekPlanFeedBack, with formats registered for
	 * appraiseDate and appraiserId.
	 */
	public ActionForward searchWeekPlanFeedBack(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String planId = request.getParameter("planId");
		WeekPlanProxy proxy = new WeekPlanProxy();
		List<WeekPlanOption> weekPlanOptions = null;
		try
		{
			weekPlanOptions = proxy.searchWeekPlanFeedBack(planId);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName("weekPlanFeedBack");
		weekPlanListValue.setTableDatas(weekPlanOptions);

		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("appraiseDate", Constants.simpleDateFormate[0]);
		jsResult.addFormatValue("appraiserId", "username");
		jsResult.addTableValue(weekPlanListValue);
		try
		{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Returns items where the user is a ministrant within the date range, built by
	 * commonToMyHelpPlanBean under dataset myHelpPlan.
	 */
	public ActionForward searchHelpWork(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String userId = request.getParameter("userId");
		if (StringUtils.isBlank(userId))
		{
			userId = RequestUtil.getUserId(request);
		}
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		if (StringUtils.isEmpty(startDate))
		{
			startDate = CommonUtils.getFirstDayOfWeek();
		}
		if (StringUtils.isEmpty(endDate))
		{
			endDate = CommonUtils.getLastDayOfWeek();
		}
		WeekPlanProxy proxy = new WeekPlanProxy();
		List<Bean> resultList = null;
		try
		{
			List<WeekPlanList> weekPlanList = proxy.searchMyHelpWeekPlan(userId, startDate, endDate);
			resultList = commonToMyHelpPlanBean(weekPlanList, userId);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName("myHelpPlan");
		weekPlanListValue.setTableDatas(resultList);
		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(weekPlanListValue);
		try
		{
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * Returns the single item with the given fid under dataset weekPlanList; the JSON is written
	 * inside the same try, so any failure at any step gives a failed response.
	 */
	public ActionForward searchWeekPlanList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String fid = request.getParameter("fid");
		WeekPlanProxy proxy = new WeekPlanProxy();
		try
		{
			List<WeekPlanList> resultList = new ArrayList<WeekPlanList>();
			WeekPlanList weekPlan =
				(WeekPlanList) proxy.getObjectById(WeekPlanList.class, fid);
			resultList.add(weekPlan);

			TableValue weekPlanListValue = new TableValue();
			weekPlanListValue.setDatasetName("weekPlanList");
			weekPlanListValue.setTableDatas(resultList);
			JsonResult jsResult = new JsonResult();
			jsResult.addTableValue(weekPlanListValue);
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Deletes one plan item by weekPlanId and writes an operation-log entry with category 16 for
	 * both success and failure.
	 */
	public ActionForward deleteWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String weekPlanId = request.getParameter("weekPlanId");
		WeekPlanProxy proxy = new WeekPlanProxy();
		try
		{
			proxy.deleteWeekPlanList(weekPlanId);
			OperateLogManager.addOperation(request, "删除周计划项", true, 16);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "删除周计划项", false, 16);
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * Checks how many units the session user belongs to. Exactly one gives a success response.
	 * Zero or several return the list of those units instead, which is empty when there are none.
	 */
	public ActionForward weekPlanSendCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String userId = RequestUtil.getUserId(request);
		HrProxy proxy = new HrProxy();

		List<HrUnitUser> unitUsers = null;

		try
		{
			unitUsers = proxy.getHrUnitUserByUserId(userId);
		}
		catch (Exception e)
		{
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		if (unitUsers.size() != 1)
		{

			List<HrUnit> units = new ArrayList<HrUnit>();
			for (HrUnitUser unitUser : unitUsers)
			{
				HrUnit unit = HrCache.getInstance().getUnit(unitUser.getUnitId());
				units.add(unit);
			}
			TableValue unitsTable = new TableValue();
			unitsTable.setDatasetName("units");
			unitsTable.setTableDatas(units);

			JsonResult jsResult = new JsonResult();
			jsResult.addTableValue(unitsTable);
			try
			{
				String data = jsResult.toJsonString();
				ResponseUtil.write(response, data);
			}
			catch (Exception e)
			{
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		else
		{
			ResponseUtil.writeSuccess(response);
		}
		return null;
	}

	/**
	 * Succeeds only when getReporteder finds someone for the user in the given unit; otherwise it
	 * answers noMasterUserId, as for a master whose unit has no reportUnitId.
	 */
	public ActionForward saveOrSendWeekPlanCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String unitId = request.getParameter("unitId");
		String userId = RequestUtil.getUserId(request);
		String masterUserId = null;
		try
		{
			masterUserId = getReporteder(unitId, userId);
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		if (StringUtils.isNotBlank(masterUserId))
		{
			ResponseUtil.writeSuccess(response);
		}
		else
		{
			ResponseUtil.write(response, "noMasterUserId");
		}
		return null;
	}

	/**
	 * Saves or sends a week plan with its items. An existing planId reloads the header; otherwise
	 * a new header gets a random fid and the posted start and end dates.
	 */
	public ActionForward saveOrSendWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String userId = RequestUtil.getUserId(request);
		String unitId = request.getParameter("unitId");
		String weekPlanItem = request.getParameter("weekPlanItems");
		String type = request.getParameter("type");
		String planId = request.getParameter("planId");
		String planStartDate = request.getParameter("startDate");
		String planEndDate = request.getParameter("endDate");
		List<WeekPlanList> weekPlanList = new ArrayList<WeekPlanList>();
		Base64.Decoder base64Decoder = Base64.getMimeDecoder();
		WeekPlanProxy proxy = new WeekPlanProxy();

		WeekPlanBase weekPlanBase = new WeekPlanBase();
		if (StringUtils.isNotBlank(planId))
		{
			try
			{
				weekPlanBase =
					(WeekPlanBase) proxy.getObjectById(WeekPlanBase.class, planId);
			}
			catch (Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
		}
		else
		{
			weekPlanBase.setFid(UUID.randomUUID().toString());
			weekPlanBase.setStartDate(CommonUtils.string2Date(planStartDate, Constants.simpleDateFormate[0]));
			weekPlanBase.setEndDate(CommonUtils.string2Date(planEndDate, Constants.simpleDateFormate[0]));
		}
		try
		{
			// The reporteder is recomputed on every save from the posted unit, so changing unitId
			// can change who receives the plan.
			weekPlanBase.setReporteder(getReporteder(unitId, userId));
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}

		weekPlanBase.setUnitId(unitId);
		weekPlanBase.setUserId(userId);
		weekPlanBase.setIsFinished(Boolean.valueOf(false));

		// For type "0" a returned plan (ftype 0) stays at 0 and anything else becomes 1. Any other
		// type stamps sendDate with the current time and sets ftype 2, but only type "1" triggers
		// sendAttention after saving.
		if (type.equalsIgnoreCase("0"))
		{
			if ((weekPlanBase.getFtype() == null) || (weekPlanBase.getFtype().intValue() != 0))
			{
				weekPlanBase.setFtype(Integer.valueOf(1));
			}
		}
		else
		{
			weekPlanBase.setSendDate(new Date());
			weekPlanBase.setFtype(Integer.valueOf(2));
		}

		// Items are separated by ';' and fields by '#', in the order
		// content#result#start#end#ministrantIds#ministrantNames. The limit -1 keeps trailing
		// empty fields, so an item ending "##" still yields six fields, whose blanks trimToNull
		// turns into null.
		String[] weekPlanItems = StringUtils.split(weekPlanItem, ";");
		for (int i = 0; i < weekPlanItems.length; i++)
		{
			String[] item = weekPlanItems[i].split("#", -1);
			String content = item[0];
			String result = item[1];
			try
			{
				// Content and result are Base64 (MIME decoder) and then URL-encoded UTF-8, so they
				// are decoded in that order. URLDecoder's UnsupportedEncodingException is the
				// IOException caught here.
				content = new String(base64Decoder.decode(content));
				result = new String(base64Decoder.decode(result));
				content = URLDecoder.decode(content, "utf-8");
				result = URLDecoder.decode(result, "utf-8");
			}
			catch (IOException e)
			{
				OperateLogManager.addOperation(request, "保存周计划项", false, 16);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
			WeekPlanList weekPlan = new WeekPlanList();
			Date startDate = CommonUtils.string2Date(item[2], Constants.simpleDateFormate[0]);
			Date endDate = CommonUtils.string2Date(item[3], Constants.simpleDateFormate[0]);
			// The end date ends up at 23:59:59 of its own day; only the last three setters
			// determine the result.
			endDate.setHours(0);
			endDate.setMinutes(0);
			endDate.setSeconds(0);
			endDate.setHours(23);
			endDate.setMinutes(59);
			endDate.setSeconds(59);
			DecimalFormat fmt = new DecimalFormat("#");

			// The span in days is rounded to a whole number, giving an inclusive day count when
			// the parsed dates fall at midnight. For example, a start on day D and an end on day
			// D+2 give 2.99999 days, formatted as "3"; the same day gives 0.99999, formatted as
			// "1".
			double date = (endDate.getTime() - startDate.getTime()) / 1000.0 / 60.0 / 60.0 / 24.0;
			String dateStr = fmt.format(date);
			int periods = Integer.parseInt(dateStr);

			// A span that rounds to zero, such as an end date earlier than the start, is stored as
			// one period.
			if (periods == 0)
			{
				periods = 1;
			}
			weekPlan.setPeriods(Integer.valueOf(periods));
			String ministrantId = StringUtils.trimToNull(item[4]);
			String ministrantName = StringUtils.trimToNull(item[5]);
			// Every posted item gets a new random fid, also when planId names an existing plan,
			// and starts unfinished, not passed, not extra and at progress 0.
			weekPlan.setFid(UUID.randomUUID().toString());
			weekPlan.setHasFinish(Boolean.valueOf(false));
			weekPlan.setIsPass(Boolean.valueOf(false));
			weekPlan.setIsExtra(Boolean.valueOf(false));
			weekPlan.setPlanId(weekPlanBase.getFid());
			weekPlan.setStartDate(startDate);
			weekPlan.setEndDate(endDate);
			weekPlan.setWorkContent(content);
			weekPlan.setWorkResult(result);
			weekPlan.setMinistrantIds(ministrantId);
			weekPlan.setMinistrantNames(ministrantName);
			weekPlan.setProcess(Integer.valueOf(0));
			weekPlanList.add(weekPlan);
		}
		try
		{
			proxy.saveOrSendWeekPlan(weekPlanBase, weekPlanList);
			if (type.equalsIgnoreCase("1"))
			{
				proxy.sendAttention(weekPlanBase);
			}
			OperateLogManager.addOperation(request, "保存周计划项", true, 16);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "保存周计划项", false, 16);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * Stores a feedback record with appraiseType 1 for the plan, authored by the session user, and
	 * then sends a reply notice.
	 */
	public ActionForward weekPlanFeedback(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String userId = RequestUtil.getUserId(request);
		String planId = request.getParameter("planId");
		String content = request.getParameter("content");
		WeekPlanOption weekPlanOption = new WeekPlanOption();
		weekPlanOption.setFid(UUID.randomUUID().toString());
		weekPlanOption.setAppraiseDate(new Date());
		weekPlanOption.setAppraiseMemo(content);
		weekPlanOption.setAppraiserId(userId);
		weekPlanOption.setAppraiseType(Integer.valueOf(1));
		weekPlanOption.setPlanId(planId);
		WeekPlanProxy proxy = new WeekPlanProxy();
		try
		{
			proxy.saveObject(weekPlanOption);
			proxy.replySendAttention(weekPlanOption, userId);
			OperateLogManager.addOperation(request, "反馈周计划", true, 16);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "反馈周计划", false, 16);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * Here the planId parameter is used as the fid of a WeekPlanList item. process must parse as
	 * an int; exactly 100 marks the item finished, and any other value clears that flag.
	 */
	public ActionForward updateProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String planId = request.getParameter("planId");
		String process = request.getParameter("process");
		WeekPlanProxy proxy = new WeekPlanProxy();
		try
		{
			WeekPlanList weekPlan =
				(WeekPlanList) proxy.getObjectById(WeekPlanList.class, planId);
			weekPlan.setProcess(Integer.valueOf(Integer.parseInt(process)));
			if (Integer.parseInt(process) == 100)
			{
				weekPlan.setHasFinish(Boolean.valueOf(true));
			}
			else
			{
				weekPlan.setHasFinish(Boolean.valueOf(false));
			}
			proxy.updateProcess(weekPlan);
			OperateLogManager.addOperation(request, "更新周计划进度", true, 16);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "更新周计划进度", false, 16);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}

		return null;
	}

	// 新增或修改例外工作项

	public ActionForward addOrUpdateExceptionPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		// Creates or updates an extra work item. A blank fid creates one with a random fid, and an
		// existing fid reloads the item and switches the log label to the modify text.
		String fid = request.getParameter("fid");
		String planId = request.getParameter("planId");
		String content = request.getParameter("content");
		String result = request.getParameter("result");
		String start = request.getParameter("startDate");
		String end = request.getParameter("endDate");
		Date startDate = CommonUtils.string2Date(start, Constants.simpleDateFormate[0]);
		Date endDate = CommonUtils.string2Date(end, Constants.simpleDateFormate[0]);
		String lackModify = request.getParameter("lackModify");
		String process = request.getParameter("process");
		String operateLog = "添加例外工作";

		// Same end-of-day adjustment and rounding as in saveOrSendWeekPlan, used here only to
		// compute periods.
		endDate.setHours(0);
		endDate.setMinutes(0);
		endDate.setSeconds(0);
		endDate.setHours(23);
		endDate.setMinutes(59);
		endDate.setSeconds(59);

		DecimalFormat fmt = new DecimalFormat("#"); // 数据格式化对象

		double date = (endDate.getTime() - startDate.getTime()) / 1000.0 / 60.0 / 60.0 / 24.0;
		String dateStr = fmt.format(date);

		// The dates are parsed again after the span is computed, so the stored endDate keeps its
		// parsed time rather than 23:59:59.
		startDate = CommonUtils.string2Date(start, Constants.simpleDateFormate[0]);
		endDate = CommonUtils.string2Date(end, Constants.simpleDateFormate[0]);
		int periods = Integer.parseInt(dateStr);
		if (periods == 0)
		{
			periods = 1;
		}
		WeekPlanProxy proxy = new WeekPlanProxy();
		WeekPlanList weekPlan = new WeekPlanList();
		if (StringUtils.isNotBlank(fid))
		{
			try
			{
				weekPlan =
					(WeekPlanList) proxy.getObjectById(WeekPlanList.class, fid);
			}
			catch (Exception e)
			{
				OperateLogManager.addOperation(request, operateLog, false, 16);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
			operateLog = "修改例外工作";
		}
		else
		{
			weekPlan.setFid(UUID.randomUUID().toString());
		}

		// Extra items are always stored as passed; hasFinish follows whether process is exactly
		// "100".
		weekPlan.setIsExtra(Boolean.valueOf(true));
		weekPlan.setPlanId(planId);
		weekPlan.setPeriods(Integer.valueOf(periods));
		weekPlan.setProcess(Integer.valueOf(Integer.parseInt(process)));
		weekPlan.setIsPass(Boolean.valueOf(true));
		weekPlan.setWorkContent(content);
		weekPlan.setWorkResult(result);
		weekPlan.setOtherMemo(lackModify);
		weekPlan.setStartDate(startDate);
		weekPlan.setEndDate(endDate);
		if (StringUtils.equalsIgnoreCase(process, "100"))
		{
			weekPlan.setHasFinish(Boolean.valueOf(true));
		}
		else
		{
			weekPlan.setHasFinish(Boolean.valueOf(false));
		}

		try
		{
			proxy.saveOrUpdateObject(weekPlan);
			OperateLogManager.addOperation(request, operateLog, true, 16);
			List<WeekPlanList> weekPlanList = new ArrayList<WeekPlanList>();
			weekPlanList.add(weekPlan);
			TableValue table = new TableValue();
			table.setDatasetName("exceptionPlan");
			table.setTableDatas(weekPlanList);
			JsonResult jr = new JsonResult();
			jr.addTableValue(table);
			ResponseUtil.write(response, jr.toJsonString());
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, operateLog, false, 16);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * Submits the week's summary. Each posted item is "fid:memo", with the memo Base64-encoded and
	 * then URL-encoded, and it is stored as that item's otherMemo before the header gets the
	 * summary text and date.
	 */
	public ActionForward reportWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String planId = request.getParameter("planId");
		String suggestContent = request.getParameter("suggestContent");
		String weekPlanItem = request.getParameter("weekPlanItems");

		Base64.Decoder base64Decoder = Base64.getMimeDecoder();

		WeekPlanProxy proxy = new WeekPlanProxy();

		List<WeekPlanList> weekPlanList = new ArrayList<WeekPlanList>();

		String[] weekPlanItems = StringUtils.split(weekPlanItem, ";");
		for (int i = 0; i < weekPlanItems.length; i++)
		{
			// StringUtils.split drops empty tokens, so "fid:" yields one field and the memo stays
			// "", which decodes to "".
			String[] item = StringUtils.split(weekPlanItems[i], ":");
			String fid = item[0];
			String lackModify = "";
			if (item.length > 1)
			{
				lackModify = item[1];
			}
			try
			{
				lackModify = new String(base64Decoder.decode(lackModify));
				lackModify = URLDecoder.decode(lackModify, "utf-8");
				WeekPlanList weekPlan =
					(WeekPlanList) proxy.getObjectById(WeekPlanList.class, fid);
				weekPlan.setOtherMemo(lackModify);
				weekPlanList.add(weekPlan);
			}
			catch (IOException e)
			{
				OperateLogManager.addOperation(request, "汇报周计划", false, 16);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
		}
		try
		{
			// The header is loaded after all items are decoded, and reportWeekPlan then receives
			// the items and the header together before the notice goes out.
			WeekPlanBase weekPlanBase =
				(WeekPlanBase) proxy.getObjectById(WeekPlanBase.class, planId);
			weekPlanBase.setSummaryMemo(suggestContent);
			weekPlanBase.setSummaryDate(new Date());
			proxy.reportWeekPlan(weekPlanList, weekPlanBase);
			proxy.sendAttention(weekPlanBase);
			OperateLogManager.addOperation(request, "汇报周计划", true, 16);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "汇报周计划", false, 16);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	public ActionForward deleteExceptionPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String fid = request.getParameter("fid");
		WeekPlanProxy proxy = new WeekPlanProxy();

		try
		{
			WeekPlanList weekPlan = (WeekPlanList) proxy.getObjectById(WeekPlanList.class, fid);
			proxy.deleteObject(weekPlan);
			OperateLogManager.addOperation(request, "删除例外工作", true, 16);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "删除例外工作", false, 16);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * Opens the checker page with the units the session user is master of as the units attribute;
	 * a lookup failure forwards to error.
	 */
	public ActionForward toWeekPlanCheck(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		HrProxy hrProxy = new HrProxy();

		try
		{
			Set<HrUnit> units = new HashSet<HrUnit>();
			try
			{
				List<HrUnit> masterUnits = hrProxy.getUnitByMasterUserId(userId);
				if (masterUnits != null && masterUnits.size() > 0)
				{
					for (HrUnit hrUnit : masterUnits)
					{
						units.add(hrUnit);
					}
				}
				request.setAttribute("units", units);
				returnUrl = "toWeekPlanCheck";
			}
			catch (Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(returnUrl);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	/**
	 * Lists the plan headers reported to the session user for a status and date range. Each row
	 * takes its user and unit names from HrCache, and both must be present there. The first proxy
	 * argument is passed as null.
	 */
	public ActionForward searchReportToMeWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String userId = RequestUtil.getUserId(request);
		String unitId = request.getParameter("unitId");
		String ftype = request.getParameter("ftype");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		WeekPlanProxy proxy = new WeekPlanProxy();
		String[] propertyNames =
			new String[]
			{ "userId", "unitId", "userName", "fid", "ftype", "unitName" };
		List<Bean> resultList = new ArrayList<Bean>();
		try
		{
			List<WeekPlanBase> weekPlanBases =
				proxy.searchReportToMeWeekPlan(null, userId, ftype, startDate, endDate);
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
			for (WeekPlanBase weekPlanBase : weekPlanBases)
			{
				Bean weekPlanBaseBean = beanWrapper.getBean("weekPlanBase");
				HrUser user = HrCache.getInstance().getUser(weekPlanBase.getUserId());
				HrUnit unit = HrCache.getInstance().getUnit(weekPlanBase.getUnitId());
				weekPlanBaseBean.setString("userId", user.getFid());
				weekPlanBaseBean.setString("unitId", unit.getFid());
				weekPlanBaseBean.setString("userName", user.getFname());
				weekPlanBaseBean.setString("unitName", unit.getFname());
				weekPlanBaseBean.setString("ftype", String.valueOf(weekPlanBase.getFtype()));
				weekPlanBaseBean.setString("fid", weekPlanBase.getFid());
				resultList.add(weekPlanBaseBean);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName("weekPlanBases");
		weekPlanListValue.setTableDatas(resultList);

		JsonResult jsResult = new JsonResult();

		jsResult.addTableValue(weekPlanListValue);

		String data = null;
		try
		{
			data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * Confirms a plan or returns it: item, content and confirmType go unchanged to
	 * proxy.confirmWeekPlan and then to replySendAttention.
	 */
	public ActionForward confirmWeekPlan(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String item = request.getParameter("item");
		String confirmType = request.getParameter("confirmType");

		String planId = request.getParameter("planId");
		String content = request.getParameter("content");
		String userId = RequestUtil.getUserId(request);
		WeekPlanProxy proxy = new WeekPlanProxy();
		try
		{
			// 只有计划的汇报对象可以批复计划
			WeekPlanBase weekPlanBase = (WeekPlanBase) proxy.getObjectById(WeekPlanBase.class, planId);
			// The match against the stored reporteder is exact and case-sensitive, unlike the
			// equalsIgnoreCase checks elsewhere in this class.
			if (!StringUtils.equals(weekPlanBase.getReporteder(), userId))
			{
				ResponseUtil.writeFailed(response);
				return null;
			}
			proxy.confirmWeekPlan(planId, item, content, userId, confirmType);
			proxy.replySendAttention(planId, content, userId, confirmType);
			OperateLogManager.addOperation(request, "批复工作", true, 16);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "批复工作", false, 16);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * Answers a submitted summary with a score, comment, date and answering user, and sets the
	 * plan's status to 5.
	 */
	public ActionForward reportSummary(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String planId = request.getParameter("planId");
		String score = request.getParameter("score");
		String summaryAnswer = request.getParameter("summaryAnswer");

		String userId = RequestUtil.getUserId(request);
		if (StringUtils.isBlank(score))
		{
			// A blank score is stored as 0; any other value must parse as an int, or the whole
			// update fails.
			score = "0";
		}
		WeekPlanProxy proxy = new WeekPlanProxy();
		try
		{
			WeekPlanBase weekPlanBase =
				(WeekPlanBase) proxy.getObjectById(WeekPlanBase.class, planId);
			// 只有计划的汇报对象可以批复总结
			if (!StringUtils.equals(weekPlanBase.getReporteder(), userId))
			{
				ResponseUtil.writeFailed(response);
				return null;
			}
			weekPlanBase.setSummaryAnswerValue(Integer.valueOf(Integer.parseInt(score)));
			weekPlanBase.setSummaryAnswer(summaryAnswer);
			weekPlanBase.setSummaryAnswerDate(new Date());
			weekPlanBase.setSummaryAnswerUserId(userId);
			weekPlanBase.setFtype(Integer.valueOf(5));
			proxy.updateObject(weekPlanBase);
			proxy.replySendAttention(weekPlanBase, userId);
			OperateLogManager.addOperation(request, "批复工作汇报", true, 16);
			ResponseUtil.writeSuccess(response);
		}
		catch (Exception e)
		{
			OperateLogManager.addOperation(request, "批复工作汇报", false, 16);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}

	/**
	 * Builds a status table for everyone under a unit in the given range. The first pass adds one
	 * row per child unit that has a master, for that master's plan in that child unit. The second
	 * pass adds the unit's own members except its master. A blank unitId returns an empty table.
	 */
	public ActionForward searchReportToMeAllUser(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String unitId = request.getParameter("unitId");
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		WeekPlanProxy proxy = new WeekPlanProxy();
		HrProxy hrProxy = new HrProxy();
		String[] propertyNames =
			new String[]
			{ "userId", "unitId", "userName", "fid", "ftype", "unitName" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		List<Bean> resultList = new ArrayList<Bean>();

		if (StringUtils.isNotBlank(unitId))
		{
			HrUnit currUnit = HrCache.getInstance().getUnit(unitId);
			try
			{
				List<HrUnit> childUnits = hrProxy.getChildUnitByParentId(unitId);
				if (childUnits != null)
				{
					for (HrUnit childUnit : childUnits)
					{
						if (StringUtils.isNotEmpty(childUnit.getMasterUserId()))
						{
							HrUser user = HrCache.getInstance().getUser(childUnit.getMasterUserId());

							List<WeekPlanBase> weekPlanBases =
								proxy.searchWeekPlanBase(childUnit.getFid(),
									user.getFid(), startDate, endDate);

							Bean weekPlanBaseBean = beanWrapper.getBean("weekPlanBase");

							weekPlanBaseBean.setString("userId", user.getFid());
							weekPlanBaseBean.setString("unitId", childUnit.getFid());
							weekPlanBaseBean.setString("userName", user.getFname());
							weekPlanBaseBean.setString("unitName", childUnit.getFname());
							if (weekPlanBases != null && weekPlanBases.size() > 0)
							{
								WeekPlanBase weekPlanBase = weekPlanBases.get(0);
								weekPlanBaseBean.setString("ftype",
									String.valueOf(weekPlanBase.getFtype()));
								weekPlanBaseBean.setString("fid", weekPlanBase.getFid());
							}
							else
							{
								// A person with no plan in the range still gets a row, with empty
								// ftype and fid, so the client can list those who have not written
								// one.
								weekPlanBaseBean.setString("ftype", "");
								weekPlanBaseBean.setString("fid", "");
							}
							resultList.add(weekPlanBaseBean);
						}
					}

				}
			}
			catch (Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}

			try
			{
				List<HrUnitUser> childUnitUsers = hrProxy.getHrUnitUserByUnitId(unitId);
				if (childUnitUsers != null)
				{
					for (HrUnitUser childUnitUser : childUnitUsers)
					{
						HrUser user = HrCache.getInstance().getUser(childUnitUser.getUserId());
						if ((user != null)
							&& (!StringUtils.equalsIgnoreCase(user.getFid(),
								currUnit.getMasterUserId())))
						{
							List<WeekPlanBase> weekPlanBases =
								proxy.searchWeekPlanBase(childUnitUser.getUnitId(),
									user.getFid(), startDate, endDate);

							Bean weekPlanBaseBean = beanWrapper.getBean("weekPlanBase");

							weekPlanBaseBean.setString("userId", user.getFid());
							weekPlanBaseBean.setString("unitId", childUnitUser.getUnitId());
							weekPlanBaseBean.setString("userName", user.getFname());
							// Member rows are labelled with the parent unit's name, while the
							// first pass uses each child unit's name.
							weekPlanBaseBean.setString("unitName", currUnit.getFname());
							if (weekPlanBases != null && weekPlanBases.size() > 0)
							{
								WeekPlanBase weekPlanBase = weekPlanBases.get(0);
								weekPlanBaseBean.setString("ftype",
									String.valueOf(weekPlanBase.getFtype()));
								weekPlanBaseBean.setString("fid", weekPlanBase.getFid());
							}
							else
							{
								weekPlanBaseBean.setString("ftype", "");
								weekPlanBaseBean.setString("fid", "");
							}
							resultList.add(weekPlanBaseBean);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			}
		}

		TableValue weekPlanListValue = new TableValue();
		weekPlanListValue.setDatasetName("weekPlanBases");
		weekPlanListValue.setTableDatas(resultList);

		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(weekPlanListValue);
		String data = null;
		try
		{
			data = jsResult.toJsonString();
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		ResponseUtil.write(response, data);
		return null;
	}

	/**
	 * Builds the unit tree page from the unit with id "0", with its direct children attached as
	 * report children, and forwards to toWeekPlanCollect.
	 */
	public ActionForward toWeekPlanCollect(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String returnUrl = "error";
		Tree tree = new Tree(request);
		List<HrUnit> unitTree = new ArrayList<HrUnit>();
		HrProxy proxy = new HrProxy();

		try
		{
			HrUnit rootUnit = proxy.getHrUnitById("0");
			List<HrUnit> childUnits =
				proxy.getAvailabilityChildUnitByParentId(rootUnit.getFid());
			rootUnit.setReportChildrenUnits(childUnits);

			unitTree.add(rootUnit);
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}

		tree.setTreeNodes(unitTree);
		returnUrl = "toWeekPlanCollect";
		return mapping.findForward(returnUrl);
	}

	/**
	 * Summarises a unit and all its descendants into three user lists, using collection categories
	 * 1, 2 and 3, returned as routine, overdue and unsent tables.
	 */
	public ActionForward weekPlanCollect(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response)
	{
		String unitId = request.getParameter("unitId");
		HrUnit currUnit = HrCache.getInstance().getUnit(unitId);
		List<String> unitIds = new ArrayList<String>();
		unitIds.add(unitId);
		WeekPlanProxy proxy = new WeekPlanProxy();
		HrProxy hrProxy = new HrProxy();

		List<Bean> weekPlanRoutineUsers;
		List<Bean> weekPlanOverdueUsers;
		List<Bean> weekPlanNoSendUsers;

		try
		{
			// unitIds starts with the chosen unit itself, and searchChildUnit then appends every
			// descendant.
			searchChildUnit(currUnit, unitIds, hrProxy);
			weekPlanRoutineUsers = null;
			weekPlanOverdueUsers = null;
			weekPlanNoSendUsers = null;
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		try
		{
			// Each category is a separate proxy query over the same unit id list; a null result
			// becomes a null table through userToBean.
			weekPlanRoutineUsers = userToBean(proxy.weekPlanCollectByUnit(unitIds, 1));
			weekPlanOverdueUsers = userToBean(proxy.weekPlanCollectByUnit(unitIds, 2));
			weekPlanNoSendUsers = userToBean(proxy.weekPlanCollectByUnit(unitIds, 3));
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		// For the root unit "0" all three lists are replaced by empty ones after the queries have
		// already run, so the root never shows collected users.
		if (StringUtils.equals(unitId, "0"))
		{
			weekPlanRoutineUsers = new ArrayList<Bean>();
			weekPlanOverdueUsers = new ArrayList<Bean>();
			weekPlanNoSendUsers = new ArrayList<Bean>();
		}
		TableValue weekPlanRoutineValue = new TableValue();
		weekPlanRoutineValue.setDatasetName("weekPlanRoutineUsers");
		weekPlanRoutineValue.setTableDatas(weekPlanRoutineUsers);

		TableValue weekPlanOverdueValue = new TableValue();
		weekPlanOverdueValue.setDatasetName("weekPlanOverdueUsers");
		weekPlanOverdueValue.setTableDatas(weekPlanOverdueUsers);

		TableValue weekPlanNoSendValue = new TableValue();
		weekPlanNoSendValue.setDatasetName("weekPlanNoSendUsers");
		weekPlanNoSendValue.setTableDatas(weekPlanNoSendUsers);

		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(weekPlanRoutineValue);
		jsResult.addTableValue(weekPlanOverdueValue);
		jsResult.addTableValue(weekPlanNoSendValue);

		String data = null;
		try
		{
			data = jsResult.toJsonString();
		}
		catch (Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		ResponseUtil.write(response, data);
		return null;
	}
}

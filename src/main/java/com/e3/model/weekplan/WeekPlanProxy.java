/*
 * Week plan service: it reads plans, plan items and feedback options through WeekPlanDao, writes
 * them in transactions, and builds AttentionBase notices that AttentionProxy sends. Read methods
 * take a plain session from E3HibernateUtil and close it in a finally block. Write methods take a
 * transactional session, commit on success, and on any exception roll back and rethrow; the
 * session is closed in every case. The plan's ftype is set here: reportWeekPlan sets 4, and
 * confirmWeekPlan sets 3 when confirmType is "1" and 0 otherwise. sendAttention checks for 4 to
 * choose between summary wording and submission wording.
 */
package com.e3.model.weekplan;

import com.e3.Constants;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUnitUser;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.ScheduleBase;
import com.e3.orm.e3.WeekPlanBase;
import com.e3.orm.e3.WeekPlanList;
import com.e3.orm.e3.WeekPlanOption;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

public class WeekPlanProxy extends E3CommonDao
{

	/**
	 * Notifies the plan owner, given by weekPlanBase.getUserId(), that userid replied to the
	 * summary. The sender's display name comes from HrCache. The memo text has one of two forms,
	 * depending on whether getSummaryAnswer() is blank. The raw answer goes into content
	 * unchanged, with no HTML-to-text step, unlike the other reply overloads.
	 */
	public void replySendAttention(WeekPlanBase weekPlanBase, String userid)
			throws Exception
	{
		AttentionProxy attentionProxy = new AttentionProxy();
		AttentionBase attentionBase = new AttentionBase();
		attentionBase.setFid(UUID.randomUUID().toString());
		attentionBase.setSenddate(new Date());
		attentionBase.setUserid(weekPlanBase.getUserId());
		attentionBase.setSenderid(userid);
		String content = "";
		if(StringUtils.isBlank(weekPlanBase.getSummaryAnswer()))
			content = HrCache.getInstance().getUser(userid).getFname() + "批复了您提交的计划总结，无批复意见！";
		else
			content = HrCache.getInstance().getUser(userid).getFname() + "批复了您提交的计划总结，批复意见为：" + weekPlanBase.getSummaryAnswer();
		attentionBase.setMemo(content);
		attentionBase.setContent(weekPlanBase.getSummaryAnswer());
		attentionBase.setMessagetype("10");
		attentionBase.setTitle("计划总结");
		attentionBase.setRelativeId(weekPlanBase.getFid());
		String url="";
		attentionBase.setUrl(url);
		attentionProxy.sendAttention(attentionBase);

	}
	
	
	/**
	 * Builds one notice for each comma-separated id in getReporteded(). All the notices are sent
	 * in a single batch call rather than one call each. Each notice is sent from the plan owner to
	 * that reporter id. For example, "a,b" produces two AttentionBase objects with the same memo
	 * and relativeId but different fids and recipients.
	 */
	public void sendAttention(WeekPlanBase weekPlanBase)
			throws Exception
	{
		AttentionProxy attentionProxy = new AttentionProxy();
		List<AttentionBase> atBases = new ArrayList<AttentionBase>();
		AttentionBase attentionBase = null;
		String[] reporterids = StringUtils.split(weekPlanBase.getReporteder(), ",");
		for(int i = 0; i < reporterids.length;i++){
			attentionBase = new AttentionBase();
			attentionBase.setFid(UUID.randomUUID().toString());
			attentionBase.setSenddate(new Date());
			attentionBase.setUserid(reporterids[i]);
			attentionBase.setSenderid(weekPlanBase.getUserId());
			String content = "";
			// ftype 4 is the value reportWeekPlan stores, so a reported plan gets summary wording
			// here. When the summary memo is present, it is converted from HTML to text before it
			// is appended. Any other ftype gets the request-for-reply wording.
			if(4 == weekPlanBase.getFtype()){
				if(StringUtils.isBlank(weekPlanBase.getSummaryMemo()))
					content = HrCache.getInstance().getUser(weekPlanBase.getUserId()).getFname() + "向您提交了计划总结，工作感想结及建议";
				else
					content = HrCache.getInstance().getUser(weekPlanBase.getUserId()).getFname() + "向您提交了计划总结，工作感想及建议为："
						+ CommonUtils.getHtmlToText(weekPlanBase.getSummaryMemo());
				
			}else{
				content = HrCache.getInstance().getUser(weekPlanBase.getUserId()).getFname() + "向您提交了计划，请您进行批复！";
			}
			attentionBase.setMemo(content);
			attentionBase.setContent(weekPlanBase.getSummaryMemo());
			attentionBase.setMessagetype("9");
			attentionBase.setTitle("计划总结");
			attentionBase.setRelativeId(weekPlanBase.getFid());
			String url="";
			attentionBase.setUrl(url);
			atBases.add(attentionBase);
		}
		attentionProxy.sendAttention(atBases);

	}

	/**
	 * Loads the plan by getPlanId() to find its owner, who receives the notice.
	 * getWeekPlanBaseById opens and closes its own session, so this method holds no session while
	 * sending.
	 */
	public void replySendAttention(WeekPlanOption weekPlanOption, String userid)
			throws Exception
	{
		AttentionProxy attentionProxy = new AttentionProxy();
		WeekPlanBase weekPlanBase = getWeekPlanBaseById(weekPlanOption.getPlanId());
		AttentionBase attentionBase = new AttentionBase();
		attentionBase.setFid(UUID.randomUUID().toString());
		attentionBase.setSenddate(new Date());
		attentionBase.setUserid(weekPlanBase.getUserId());
		attentionBase.setSenderid(userid);
		String content = "";
		if(StringUtils.isBlank(weekPlanOption.getAppraiseMemo()))
			content = HrCache.getInstance().getUser(userid).getFname() + "回馈了您提交的计划，无回馈意见";
		else
			content = HrCache.getInstance().getUser(userid).getFname() + "回馈了您提交的计划，回馈意见为：" + CommonUtils.getHtmlToText(weekPlanOption.getAppraiseMemo());
		attentionBase.setMemo(content);
		attentionBase.setContent(weekPlanOption.getAppraiseMemo());
		attentionBase.setMessagetype("10");
		attentionBase.setTitle("工作计划");
		attentionBase.setRelativeId(weekPlanBase.getFid());
		String url= "";
		attentionBase.setUrl(url);
		attentionProxy.sendAttention(attentionBase);

	}
	
	/**
	 * Sends the confirmation notice for confirmWeekPlan, naming userid as sender and the plan
	 * owner as recipient. confirmType is accepted but never read, so approval and rejection
	 * produce the same wording.
	 */
	public void replySendAttention(String planId,String memo,String userid,String confirmType)
	throws Exception
	{
		AttentionProxy attentionProxy = new AttentionProxy();
		WeekPlanBase weekPlanBase = getWeekPlanBaseById(planId);
		AttentionBase attentionBase = new AttentionBase();
		attentionBase.setFid(UUID.randomUUID().toString());
		attentionBase.setSenddate(new Date());
		attentionBase.setUserid(weekPlanBase.getUserId());
		attentionBase.setSenderid(userid);
		String content = "";
		if(StringUtils.isBlank(memo))
			content = HrCache.getInstance().getUser(userid).getFname() + "批复了您提交的计划，无批复意见";
		else
			content = HrCache.getInstance().getUser(userid).getFname() + "批复了您提交的计划，批复意见为：" + CommonUtils.getHtmlToText(memo);
		attentionBase.setMemo(content);
		attentionBase.setContent(memo);
		attentionBase.setMessagetype("10");
		attentionBase.setTitle("工作计划");
		attentionBase.setRelativeId(weekPlanBase.getFid());
		String url="";
		attentionBase.setUrl(url);
		attentionProxy.sendAttention(attentionBase);

	}

	/**
	 * Returns the items of one plan. The session is closed before the caller sees the list, so the
	 * returned entities are no longer attached to it.
	 */
	public List<WeekPlanList> searchMyWeekPlanList(String planId)
			throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			return dao.searchMyWeekPlanList(planId);
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WeekPlanList> searchMyWeekPlanAllList(String planId)
		throws Exception
	{
	Session session = E3HibernateUtil.getSession();
	WeekPlanDao dao = new WeekPlanDao(session);
	try
	{
		return dao.searchMyWeekPlanAllList(planId);
	} catch (Exception e)
	{
		throw e;
	} finally
	{
		E3HibernateUtil.closeSession();
	}
	}

	/**
	 * Null start and end dates are passed on. How WeekPlanDao treats null as an unbounded range is
	 * decided there.
	 */
	public List<WeekPlanBase> searchMyWeekPlanBase(String unitId,String userId)
			throws Exception
	{
		return searchWeekPlanBase(unitId, userId, null, null);
	}

	public List<WeekPlanBase> searchWeekPlanBase(String unitId,String userId,
			String startDate, String endDate) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			return dao.searchWeekPlanBase(unitId,userId, startDate, endDate);
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Resolves the user's units through HrProxy and HrCache, then queries with only the first
	 * unit's fid. If the user belongs to no unit, an empty list is returned and no session is
	 * opened.
	 */
	public List<WeekPlanBase> searchWeekPlanBase(String userId, String startDate,
			String endDate) throws Exception
	{
		HrProxy hrProxy = new HrProxy();
		List<HrUnit> list = new ArrayList<HrUnit>();
		try
		{
			
			List<HrUnitUser> itemList = hrProxy.getHrUnitUserByUserId(userId);
			for(HrUnitUser item : itemList){
				HrUnit unit = HrCache.getInstance().getUnit(item.getUnitId());
				list.add(unit);
			}
			if(list.size() <= 0)return new ArrayList<WeekPlanBase>();
		}catch (Exception e)
		{
			throw e;
		}
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			return dao.searchWeekPlanBase(list.get(0).getFid(),userId, startDate, endDate);
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * Uses the same unit lookup as searchWeekPlanBase, including the first-unit-only rule and the
	 * early empty return, but calls the dao's pass query instead.
	 */
	public List<WeekPlanBase> searchPassWeekPlanBase(String userId, String startDate,
			String endDate) throws Exception
	{
		HrProxy hrProxy = new HrProxy();
		List<HrUnit> list = new ArrayList<HrUnit>();
		try
		{
			
			List<HrUnitUser> itemList = hrProxy.getHrUnitUserByUserId(userId);
			for(HrUnitUser item : itemList){
				HrUnit unit = HrCache.getInstance().getUnit(item.getUnitId());
				list.add(unit);
			}
			if(list.size() <= 0)return new ArrayList<WeekPlanBase>();
		}catch (Exception e)
		{
			throw e;
		}
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			return dao.searchPassWeekPlanBase(list.get(0).getFid(),userId, startDate, endDate);
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Option type 1 matches the appraiseType that confirmWeekPlan gives the feedback options it
	 * saves. Those options are therefore what this returns.
	 */
	public List<WeekPlanOption> searchWeekPlanFeedBack(String planId)
			throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			return dao.searchWeekPlanOption(planId, 1);
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	public List<WeekPlanList> searchMyHelpWeekPlan(String userId, String startDate,
			String endDate) throws Exception
	{
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			return dao.searchMyHelpWeekPlan(userId, startDate, endDate);
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Replaces the plan's items as one unit of work. All existing items for the plan fid are
	 * deleted, the plan is saved or updated, and each given item is inserted. A failure at any
	 * step rolls back the deletion too. An empty weekPlanLists leaves the plan with no items.
	 */
	public void saveOrSendWeekPlan(WeekPlanBase weekPlanBase,
			List<WeekPlanList> weekPlanLists) throws Exception
	{
		Session session = E3HibernateUtil.getTransactSession();
		WeekPlanDao weekPlanDao = new WeekPlanDao(session);
		try
		{
			weekPlanDao.deleteWeekPlanList(weekPlanBase.getFid());
			saveOrUpdateObjectForTranscation(weekPlanBase, session);
			for (WeekPlanList weekPlan : weekPlanLists)
			{
				saveObjectForTranscation(weekPlan, session);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Updates one item. If that item is marked finished and the dao finds no unfinished items left
	 * in its plan, either null or empty, the plan's isFinished is set true in the same
	 * transaction. An unfinished item never clears isFinished.
	 */
	public void updateProcess(WeekPlanList weekPlan) throws Exception
	{
		Session session = E3HibernateUtil.getTransactSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			updateObjectForTranscation(weekPlan, session);
			if (weekPlan.getHasFinish())
			{
				List<WeekPlanList> fids = dao.searchNoOverPlan(weekPlan.getPlanId());
				if (fids == null || fids.size() <= 0)
				{
					WeekPlanBase weekPlanBase = (WeekPlanBase) dao.getObjectById(
							WeekPlanBase.class, weekPlan.getPlanId());
					weekPlanBase.setIsFinished(true);
					updateObjectForTranscation(weekPlanBase, session);
				}
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Saves every given item and marks the plan with ftype 4 in one transaction. That value later
	 * selects the summary text in sendAttention.
	 */
	public void reportWeekPlan(List<WeekPlanList> weekPlanList,
			WeekPlanBase weekPlanBase) throws Exception
	{
		Session session = E3HibernateUtil.getTransactSession();
		try
		{
			for (WeekPlanList weekPlan : weekPlanList)
			{
				updateObjectForTranscation(weekPlan, session);
			}
			weekPlanBase.setFtype(4);
			updateObjectForTranscation(weekPlanBase, session);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WeekPlanBase> searchReportToMeWeekPlan(String unitId,String userId,String ftype,String startDate,String endDate)
			throws Exception
		{
			Session session = E3HibernateUtil.getSession();
			WeekPlanDao dao = new WeekPlanDao(session);
			try
			{
				return dao.searchReportToMeWeekPlan(unitId,userId,ftype,startDate,endDate);
			} catch (Exception e)
			{
				throw e;
			} finally
			{
				E3HibernateUtil.closeSession();
			}
		}
	/**
	 * Records a reviewer's decision on a plan. Non-blank content is stored as a WeekPlanOption
	 * with appraiseType 1 before the plan is loaded. On confirmType "1", compared
	 * case-insensitively, the plan gets ftype 3, and a schedule entry is written for the owner for
	 * every plan item. Any other value sets ftype 0 and creates no schedules. Everything commits
	 * or rolls back together.
	 */
	public void confirmWeekPlan(String planId,String item, String content,
			String userId,String confirmType) throws Exception
	{
		Session session = E3HibernateUtil.getTransactSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		// StringUtils.split returns null for null input, which is why the loop below is guarded.
		// Blank separators between commas are dropped, so "a,,b" yields two ids.
		String[] itemIds = StringUtils.split(item,",");
		try
		{
			E3HibernateUtil.beginTransaction();
			if (StringUtils.isNotBlank(content))
			{
				WeekPlanOption option = new WeekPlanOption();
				option.setFid(UUID.randomUUID().toString());
				option.setAppraiseDate(new Date());
				option.setAppraiseMemo(content);
				option.setAppraiserId(userId);
				option.setAppraiseType(1);
				option.setPlanId(planId);
				saveObjectForTranscation(option,session);
			}
			WeekPlanBase planBase = (WeekPlanBase)dao.getObjectById(WeekPlanBase.class, planId);
			if(StringUtils.equalsIgnoreCase("1", confirmType)){
				planBase.setFtype(3);
				// This runs before the listed ids are set passed, so only ids in item end with
				// isPass set true by this call.
				dao.updateWeekPlanListNoPass(planId);
				if(null != itemIds){
					for(String fid : itemIds){
						WeekPlanList itemList = (WeekPlanList) dao.getObjectById(WeekPlanList.class, fid);
						itemList.setIsPass(true);
						updateObjectForTranscation(itemList,session);
					}	
				}
				// Every item of the plan gets a schedule, including items that are not among the
				// passed ids.
				List<WeekPlanList> items = dao.searchMyWeekPlanList(planId);
				for(WeekPlanList wpl : items){
					// The copies keep the item's day but pin the times. An item running from a
					// Monday at any hour to a Friday becomes a schedule from Monday 08:00:00 to
					// Friday 18:00:00. Copying first keeps the item's own Date objects unchanged.
					Date sdate = new Date(wpl.getStartDate().getTime());
					sdate.setHours(8);
					sdate.setMinutes(0);
					sdate.setSeconds(0);
					Date edate = new Date(wpl.getEndDate().getTime());
					edate.setHours(18);
					edate.setMinutes(0);
					edate.setSeconds(0);
					String strContent = wpl.getWorkContent();
					// Stored line breaks are HTML tags. Each "<br/>" becomes CRLF plus a space, so
					// the schedule text shows separate lines.
					strContent = strContent.replaceAll("<br/>", "\r\n ");
					ScheduleBase sb = new ScheduleBase(UUID.randomUUID().toString(), "今日计划", strContent, 2, planBase.getUserId(), sdate, edate, new Date(), null, null, false, false, false,false);
					saveObjectForTranscation(sb, session);
					// Each comma-separated id in getMinistrantIds() gets its own schedule copy
					// with type 6, using the same times and text. The owner's entry above uses
					// type 2.
					if(StringUtils.isNotBlank(wpl.getMinistrantIds())){
						String [] coordids = StringUtils.split(wpl.getMinistrantIds(),",");
						for(String cid : coordids){
							//为协作人增加协作日程
							ScheduleBase coordSB = new ScheduleBase(UUID.randomUUID().toString(), "协作日程", strContent, 6, cid, sdate, edate, new Date(), null, null, false, false, false,false);
							saveObjectForTranscation(coordSB, session);
						}		
					}
				}
				
			}else{
				planBase.setFtype(0);
			}
			updateObjectForTranscation(planBase, session);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * For every unit, appends the users returned by one dao query chosen by methodType: 1 for
	 * routine, 2 for overdue, 3 for not sent. Results are concatenated without removing repeats.
	 * Any other methodType returns an empty list.
	 */
	public List<HrUser> weekPlanCollectByUnit(List<String> units,int methodType) throws Exception
	{
		List<HrUser> list = new ArrayList<HrUser>();
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			for(String unitId : units){
				if(methodType == 1)
				list.addAll(dao.weekPlanRoutineCollect(unitId));
				else if(methodType == 2)
				list.addAll(dao.weekPlanOverdueCollect(unitId));
				else if(methodType == 3)
				list.addAll(dao.weekPlanNoSendCollect(unitId));
			}
			return list;
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
	public List<WeekPlanList> getWeekPlanList(String userId, Date date) throws Exception {
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		
		// The week bounds around date are formatted with the first pattern in
		// Constants.simpleDateFormate, so the dao receives date strings rather than Date values.
		String startDate = CommonUtils.format(CommonUtils.getFirstDayOfWeek(date), Constants.simpleDateFormate[0]);
		String endDate = CommonUtils.format(CommonUtils.getLastDayOfWeek(date), Constants.simpleDateFormate[0]);
		try
		{
			return dao.searchWeekPlanList(userId, startDate, endDate);
		} catch (Exception e)
		{
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * There is no catch block: exceptions pass straight through, and finally still closes the
	 * session. The plan returned is detached from it.
	 */
	public WeekPlanBase getWeekPlanBaseById(String fid)throws Exception{
		Session session = E3HibernateUtil.getSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		try
		{
			return (WeekPlanBase) dao.getObjectById(WeekPlanBase.class, fid);
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Deletes a single item by its own id, in its own transaction. This differs from the plan-wide
	 * delete in saveOrSendWeekPlan.
	 */
	public void deleteWeekPlanList(String listId) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		WeekPlanDao dao = new WeekPlanDao(session);
		
		try
		{
			dao.deleteWeekPlanListById(listId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e)
		{
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally
		{
			E3HibernateUtil.closeSession();
		}
	}
	
}

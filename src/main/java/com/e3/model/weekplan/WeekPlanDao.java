/*
 * Runs Hibernate HQL reads, bulk deletes and updates over weekly plans: plan headers
 * (WeekPlanBase), their items (WeekPlanList), appraisal options (WeekPlanOption) and lists of
 * HrUser for weekly summaries. Every method uses the session given to the constructor and passed
 * to ProxyDao, and none opens or commits a transaction, so the caller's session decides when
 * changes are written. Day strings passed in are widened to whole days by appending " 00:00:00" to
 * the start and " 23:59:59" to the end, and are compared as strings. The three collect methods
 * take the current week's bounds from CommonUtils instead of from parameters.
 */
package com.e3.model.weekplan;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WeekPlanBase;
import com.e3.orm.e3.WeekPlanList;
import com.e3.orm.e3.WeekPlanOption;
import com.e3.utils.CommonUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

public class WeekPlanDao extends ProxyDao {
	public WeekPlanDao(Session session) {
		super(session);
	}

	/**
	 * Hibernate's Session.get returns null when no row has this id.
	 */
	public Object getObjectById(Class clazz, String fid) {
		return session.get(clazz, fid);
	}

	/**
	 * Returns only the plan's items with isPass=1, earliest startDate first.
	 */
	public List<WeekPlanList> searchMyWeekPlanList(String planId) {
		StringBuffer hql = new StringBuffer();
		hql.append("from WeekPlanList where isPass=1 and planId=:planId");
		hql.append(" order by startDate asc");
		Query query = session.createQuery(hql.toString());
		query.setString("planId", planId);
		return query.list();
	}

	/**
	 * Same as searchMyWeekPlanList but ignores isPass, so items that were not passed are included.
	 */
	public List<WeekPlanList> searchMyWeekPlanAllList(String planId) {
		StringBuffer hql = new StringBuffer();
		hql.append("from WeekPlanList where planId=:planId");
		hql.append(" order by startDate asc");
		Query query = session.createQuery(hql.toString());
		query.setString("planId", planId);
		return query.list();
	}

	public List<WeekPlanBase> searchMyWeekPlanBase(String unitId, String userId) {
		// Passing null dates skips the date filter, so every plan of the user in that unit is
		// returned.
		return searchWeekPlanBase(unitId, userId, null, null);
	}

	public List<WeekPlanBase> searchWeekPlanBase(String unitId, String userId,
			String startDate, String endDate) {
		StringBuffer hql = new StringBuffer();
		hql.append("from WeekPlanBase where userId=:userId and unitId=:unitId");
		// The date filter applies only when both dates are non-blank; with just one of them given,
		// no date filter is added. A day "D" becomes the range "D 00:00:00" to "D 23:59:59".
		if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
			startDate += " 00:00:00";
			endDate += " 23:59:59";
			hql.append(" and startDate>=:startDate");
			hql.append(" and endDate<=:endDate");

		}
		hql.append(" order by startDate asc");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setString("unitId", unitId);
		// Repeats the same test so parameters are bound only when the query text names them. After
		// the suffixes are appended the strings are still non-blank, so the result matches the
		// earlier test.
		if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
			query.setString("startDate", startDate);
			query.setString("endDate", endDate);
		}
		return query.list();
	}

	public List<WeekPlanBase> searchPassWeekPlanBase(String unitId,
			String userId, String startDate, String endDate) {
		StringBuffer hql = new StringBuffer();
		hql.append("from WeekPlanBase where userId=:userId and unitId=:unitId");
		// Keeps only plans whose ftype is not 0, 1 or 2.
		hql.append(" and (ftype<>0 and ftype<>1 and ftype<>2)");
		if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
			startDate += " 00:00:00";
			endDate += " 23:59:59";
			hql.append(" and startDate>=:startDate");
			hql.append(" and endDate<=:endDate");
			
		}
		hql.append(" order by startDate asc");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setString("unitId", unitId);
		if (StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate)) {
			query.setString("startDate", startDate);
			query.setString("endDate", endDate);
		}
		return query.list();
	}

	public List<WeekPlanOption> searchWeekPlanOption(String planId, int type) {
		// Newest appraisal first.
		String hql = "from WeekPlanOption where planId=:planId and appraiseType=:appraiseType order by appraiseDate desc";
		Query query = session.createQuery(hql);
		query.setString("planId", planId);
		query.setInteger("appraiseType", type);
		return query.list();
	}

	public List<WeekPlanList> searchMyHelpWeekPlan(String userId,
			String startDate, String endDate) {
		StringBuffer hql = new StringBuffer();
		hql.append("from WeekPlanList where isPass=1");
		// The "%" wrapping matches any ministrantIds value that contains userId anywhere in its
		// text.
		hql.append(" and ministrantIds like :userId");
		hql.append(" and startDate>=:startDate");
		hql.append(" and endDate<=:endDate");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", "%" + userId + "%");
		// Both dates are required here, with no blank check; the result has no ordering clause.
		query.setString("startDate", startDate + " 00:00:00");
		query.setString("endDate", endDate + " 23:59:59");
		return query.list();
	}

	public void deleteWeekPlanList(String planId) {
		// Bulk delete by plan id. It runs straight in the database, so WeekPlanList objects
		// already loaded in this session are not updated.
		String hql = "delete WeekPlanList where planId=:planId";
		Query query = session.createQuery(hql);
		query.setString("planId", planId);
		query.executeUpdate();
	}

	public void deleteWeekPlanListById(String listId) {
		String hql = "delete WeekPlanList where fid=:listId";
		Query query = session.createQuery(hql);
		query.setString("listId", listId);
		query.executeUpdate();
	}

	public List<WeekPlanList> searchNoOverPlan(String planId) {
		// Items that are passed but not yet finished.
		String hql = "from WeekPlanList where isPass=1 and hasFinish=0 and planId=:planId";
		Query query = session.createQuery(hql);
		query.setString("planId", planId);
		return query.list();
	}

	public List<WeekPlanBase> searchReportToMeWeekPlan(String unitId,
			String userId, String ftype, String startDate, String endDate) {
		StringBuffer hql = new StringBuffer();
		hql.append("from WeekPlanBase where reporteder=:userId");
		// unitId is optional, while the reporteder match and both dates are always applied.
		if (StringUtils.isNotBlank(unitId)) {
			hql.append(" and unitId=:unitId");
		}
		startDate += " 00:00:00";
		endDate += " 23:59:59";
		hql.append(" and startDate>=:startDate");
		hql.append(" and endDate<=:endDate");
		if (StringUtils.isNotBlank(ftype)) {
			// Only the first character decides: "3x" filters like "3", and any first character
			// other than 0 to 5 adds no type filter.
			switch (ftype.charAt(0)) {// '0','1','2','3','4','5'
			case '0':
				hql.append(" and ftype=0");
				break;
			case '1':
				hql.append(" and ftype=1");
				break;
			case '2':
				hql.append(" and ftype=2");
				break;
			case '3':
				hql.append(" and ftype=3");
				break;
			case '4':
				hql.append(" and ftype=4");
				break;
			case '5':
				hql.append(" and ftype=5");
				break;
			}
		}
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		if (StringUtils.isNotBlank(unitId)) {
			query.setString("unitId", unitId);
		}
		query.setString("startDate", startDate);
		query.setString("endDate", endDate);
		return query.list();
	}

	public List<HrUser> weekPlanRoutineCollect(String unitId) {
		StringBuffer hql = new StringBuffer();
		hql.append("from HrUser where");
		// The week's bounds are written into the query text rather than bound as parameters; only
		// unitId is bound.
		String startDate = CommonUtils.getFirstDayOfWeek();
		String endDate = CommonUtils.getLastDayOfWeek();
		startDate += " 00:00:00";
		endDate += " 23:59:59";
		hql
				.append(" fid in (select userId from HrUnitUser where userId in (select userId from WeekPlanBase where isFinished=1");
		hql.append(" and startDate>='").append(startDate).append("'");
		hql.append(" and endDate<='").append(endDate).append("'");
		hql.append(" and unitId=:unitId) and isUsed=1)");
		Query query = session.createQuery(hql.toString());
		query.setString("unitId", unitId);
		return query.list();
	}

	public List<HrUser> weekPlanOverdueCollect(String unitId) {
		StringBuffer hql = new StringBuffer();
		hql.append("from HrUser where");
		String startDate = CommonUtils.getFirstDayOfWeek();
		String endDate = CommonUtils.getLastDayOfWeek();
		startDate += " 00:00:00";
		endDate += " 23:59:59";
		hql
				.append(" fid in (select userId from HrUnitUser where userId in (select userId from WeekPlanBase where isFinished=0");
		hql.append(" and startDate>='").append(startDate).append("'");
		hql.append(" and endDate<='").append(endDate).append("'");
		hql.append(" and unitId=:unitId) and isUsed=1)");
		Query query = session.createQuery(hql.toString());
		query.setString("unitId", unitId);
		return query.list();
	}

	public List<HrUser> weekPlanNoSendCollect(String unitId) {
		StringBuffer hql = new StringBuffer();
		hql.append("from HrUser where");
		String startDate = CommonUtils.getFirstDayOfWeek();
		String endDate = CommonUtils.getLastDayOfWeek();
		startDate += " 00:00:00";
		endDate += " 23:59:59";
		hql
				.append(" fid in (select userId from HrUnitUser where (userId not in (select userId from WeekPlanBase where");
		hql.append(" startDate>='").append(startDate).append("'");
		hql.append(" and endDate<='").append(endDate).append("'");
		hql.append(" and unitId=:unitId)) and unitId=:unitId and isUsed=1)");
		Query query = session.createQuery(hql.toString());
		query.setString("unitId", unitId);
		return query.list();
	}

	public List<WeekPlanList> searchWeekPlanList(String userId,
			String startDate, String endDate) {
		StringBuffer hql = new StringBuffer();
		// Selects items whose parent plan belongs to the user and has ftype other than 0, 1 or 2;
		// the date range is checked against each item's own startDate and endDate.
		hql.append("from WeekPlanList where planId in (select fid from WeekPlanBase where userId=:userId");
		hql.append(" and ftype<>0 and ftype<>1 and ftype<>2)");
		startDate += " 00:00:00";
		endDate += " 23:59:59";
		hql.append(" and startDate>=:startDate");
		hql.append(" and endDate<=:endDate");
		hql.append(" order by startDate asc");
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		query.setString("startDate", startDate);
		query.setString("endDate", endDate);
		return query.list();
	}

	public void updateWeekPlanListNoPass(String planId) {
		// Sets isPass=0 on every item of the plan, so searchMyWeekPlanList and searchNoOverPlan
		// stop returning them.
		String hql = "update WeekPlanList set isPass=0 where planId=:planId";
		Query query = session.createQuery(hql);
		query.setString("planId", planId);
		query.executeUpdate();
	}

}

/*
 * Persists and queries schedules, their attachments, notes and follow relations through the
 * Hibernate session handed to ProxyDao. Write methods save, update or run bulk HQL updates and
 * deletes on that session and leave transactions to the caller. The list queries share one
 * pattern: a private builder appends HQL conditions to a StringBuffer while filling a
 * name-to-value map, the public method adds its own filters and ordering, and setQueryParams binds
 * every map entry as a string before the list is read. Paged variants differ only in setting a
 * first row and a row limit.
 */
package com.e3.model.schedule;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.NotePaperBase;
import com.e3.orm.e3.ScheduleBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 用于安排查询
 *
 */
public class ScheduleDao extends ProxyDao {
	/**
	 * The session passed here is the one every method below works through.
	 */
	public ScheduleDao(Session session) {
		super(session);
	}

	public void saveScheduleBase(ScheduleBase scheduleBase)
			throws HibernateException {
		session.save(scheduleBase);
	}

	public void saveAccessoryItem(AccessoryBase accessoryBase)
			throws HibernateException {
		session.save(accessoryBase);
	}

	public void saveNoteItem(NotePaperBase notePaperBase)
			throws HibernateException {
		session.save(notePaperBase);
	}

	public void updateScheduleBase(ScheduleBase scheduleBase)
			throws HibernateException {
		session.update(scheduleBase);
	}

	/**
	 * Moves attachments from the id the page created to the new schedule id in one bulk update. If
	 * either id is null or empty, nothing runs and the attachments keep their old relateId.
	 */
	public void updateAccessorysOfSchedule(String newScheduleFid,
			String scheduleFIdCreateByPage) {
		if (StringUtils.isNotEmpty(newScheduleFid)
				&& StringUtils.isNotEmpty(scheduleFIdCreateByPage)) {
			String updateSql = "update AccessoryBase set relateId=:newScheduleFid where relateId=:scheduleFIdCreateByPage";
			Query query = session.createQuery(updateSql);
			query.setString("newScheduleFid", newScheduleFid);
			query.setString("scheduleFIdCreateByPage", scheduleFIdCreateByPage);
			query.executeUpdate();
		}
	}

	/**
	 * 将会议 fname 的会议日程（fmemo 为会议内容的纯文本）标记为会议已终止，并置为已完成
	 */
	public void resumeOfSchedule(String fname, String fmemo) {
		// Meeting schedules are the ftype 1 rows named "会议提醒:" + the meeting's name.
		String updateSql = "update ScheduleBase set fname=?,isFinished=? where ftype=1 and fname=? and fmemo=?";
		Query query = session.createQuery(updateSql);
		// The parameters are positional, so the set calls must follow the order of the question
		// marks: new name, finished flag, old name, memo.
		query.setString(0, new StringBuilder("会议已终止:").append(fname)
				.toString());
		query.setInteger(1, 1);
		query.setString(2, "会议提醒:" + fname);
		query.setString(3, fmemo);
		query.executeUpdate();
	}

	public List<AccessoryBase> getAccessorysByRelateId(String relateId)
			throws Exception {
		List<AccessoryBase> accessorys = new ArrayList<AccessoryBase>();
		try {
			// A null, empty or whitespace-only relateId returns an empty list without querying,
			// and any query exception is rethrown unchanged.
			if (StringUtils.isNotEmpty(relateId)
					&& StringUtils.isNotBlank(relateId)) {
				String querySql = "from AccessoryBase where relateId=:relateId";
				Query query = session.createQuery(querySql);
				query.setString("relateId", relateId);
				accessorys = query.list();
			}
		} catch (Exception e) {
			throw e;
		}
		return accessorys;
	}

	/**
	 * 把条件参数按字符串绑定到查询上
	 */
	private void setQueryParams(Query query, Map<String, String> params) {
		// Every value is bound as a string by name, so a builder must put a map key for exactly
		// each named placeholder it appends.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			query.setString(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Builds the shared ScheduleBase filter and fills params for each placeholder it appends;
	 * callers add more conditions and the ordering afterwards. Deleted rows and rows whose
	 * startDate is after their endDate are always excluded.
	 */
	private StringBuffer getScheduleQueryHql(String userId, String ftype,
			String startDate, String endDate, Map<String, String> params) {
		StringBuffer hql = new StringBuffer(
				"from ScheduleBase where isDel=0 "
				+" and (startDate<=endDate) "
				);
		if (StringUtils.isNotEmpty(userId)) {
			hql.append(" and userId=:userId ");
			params.put("userId", userId);
		}
		if (StringUtils.isNotEmpty(ftype)) {
			hql.append(" and ftype in(");
			// ftype is a comma list. Numeric items are inlined as literals; any other item, an
			// empty one included, becomes :ftypeN with surrounding single quotes stripped, N being
			// its position. Example: "1, 'a' ,3" gives "ftype in(1,:ftype1,3)" with ftype1 = a.
			String[] ftypeItems = ftype.split(",");
			for (int i = 0; i < ftypeItems.length; i++) {
				if (i > 0) {
					hql.append(",");
				}
				String item = ftypeItems[i].trim();
				if (StringUtils.isNotEmpty(item) && StringUtils.isNumeric(item)) {
					hql.append(item);
				} else {
					hql.append(":ftype").append(i);
					params.put("ftype" + i, StringUtils.strip(item, "'"));
				}
			}
			hql.append(") ");
		}
		if (StringUtils.isNotEmpty(startDate)
				&& StringUtils.isNotEmpty(endDate)) {
			// With both dates, a schedule matches if its start or end falls strictly inside the
			// range, it lies wholly inside it, or it starts at or before startBegin and ends at or
			// after endBegin. For a day string D, startDate D binds startBegin as "D 00:00:00";
			// endDate D binds endBegin as "D 00:00:00" and endEnd as "D 23:59:59".
			hql.append(" and( (startDate>:startBegin and startDate<:endEnd) ");

			hql.append(" or (endDate>:startBegin and endDate<:endEnd)  ");

			hql.append(" or (startDate>=:startBegin and endDate<=:endEnd ) ");

			hql.append(" or (startDate<=:startBegin and endDate>=:endBegin ) ");

			hql.append(" )");
			params.put("startBegin", startDate + " 00:00:00");
			params.put("endBegin", endDate + " 00:00:00");
			params.put("endEnd", endDate + " 23:59:59");
		} else if (StringUtils.isEmpty(endDate)
				&& StringUtils.isNotEmpty(startDate)) {
			// With only one bound, a start date keeps schedules from the first second of that day
			// onward, and an end date keeps those ending by its last second.
			hql.append(" and startDate>=:startBegin ");
			params.put("startBegin", startDate + " 00:00:00");
		} else if (StringUtils.isEmpty(startDate)
				&& StringUtils.isNotEmpty(endDate)) {
			hql.append(" and endDate<=:endEnd ");
			params.put("endEnd", endDate + " 23:59:59");
		}
		return hql;
	}

	public List<ScheduleBase> getScheduleBaseList(String userId, String ftypes,
			String startDate, String endDate, Boolean selfFlag) {
		List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
		Map<String, String> params = new HashMap<String, String>();
		StringBuffer hql = getScheduleQueryHql(userId, ftypes, startDate,
				endDate, params);
		// selfFlag is unboxed, so a null value throws NullPointerException; false keeps only
		// shared schedules.
		if (!selfFlag) {
			// 只查询共享日程
			hql.append(" and isShared =1 ");
		}
		hql.append(" order by startDate ");
		Query query = session.createQuery(hql.toString());
		setQueryParams(query, params);
		scheduleBaseList = query.list();
		return scheduleBaseList;
	}

	public List<ScheduleBase> getScheduleBaseList(String userId, String ftypes,
			String startDate, String endDate, Boolean selfFlag, int startRow,
			int maxRow) {
		List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
		Map<String, String> params = new HashMap<String, String>();
		StringBuffer hql = getScheduleQueryHql(userId, ftypes, startDate,
				endDate, params);
		if (!selfFlag) {
			// 只查询共享日程
			hql.append(" and isShared =1 ");
		}
		hql.append(" order by startDate ");
		Query query = session.createQuery(hql.toString());
		setQueryParams(query, params);
		// startRow is a zero-based offset and maxRow the page size.
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		scheduleBaseList = query.list();
		return scheduleBaseList;
	}

	public List<ScheduleBase> getUnFinishedScheduleBaseList(String userId,
			String ftypes, String startDate, String endDate, Boolean selfFlag) {
		List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
		Map<String, String> params = new HashMap<String, String>();
		StringBuffer hql = getScheduleQueryHql(userId, ftypes, startDate,
				endDate, params);
		if (!selfFlag) {
			// 只查询共享日程
			hql.append(" and isShared =1 ");
		}
		// Same filters as the unpaged list, plus only unfinished schedules.
		hql.append(" and isFinished=0 ");
		hql.append(" order by startDate ");
		Query query = session.createQuery(hql.toString());
		setQueryParams(query, params);
		scheduleBaseList = query.list();
		return scheduleBaseList;
	}

	/*************************关注部分*************************************/
	public List<String> getCareUserIdList(String userId) {
		List<String> careUserIds = new ArrayList<String>();
		// A null or empty userId returns an empty list without querying; otherwise each followed
		// user id appears once.
		if (StringUtils.isNotEmpty(userId)) {
			String updateSql = "select distinct careUserId from CareUserBase where userId=:userId";
			Query query = session.createQuery(updateSql);
			query.setString("userId", userId);
			careUserIds = query.list();
		}
		return careUserIds;
	}

	public int getCareByUserId(String userId, String careUserId) {
		if (StringUtils.isNotEmpty(userId)) {
			String updateSql = "select count(*)  from CareUserBase where userId=:userId and careUserId=:careUserId";
			Query query = session.createQuery(updateSql);
			query.setString("userId", userId);
			query.setString("careUserId", careUserId);
			// The count comes back as an object and is turned into an int through its string form;
			// 0 is returned when there is no result or userId is empty.
			Object obj = query.uniqueResult();
			if (obj != null) {
				return new Integer(obj.toString());
			}
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * 删除全部关注用户列表
	 * 
	 * @param userId
	 */
	public void delCareUserByUserId(String userId) {
		// Deletes every follow row of the user in one bulk statement.
		String hql = "delete from CareUserBase where userid = :userId";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		query.executeUpdate();
	}

	/**
	 * 删除指定用户的关注用户信息
	 * 
	 * @param userId
	 */
	public void delCareUserByUserId(String userId, String careUserId) {
		// Deletes only the single pair of this user and this followed user.
		String hql = "delete from CareUserBase where userid = :userId and careUserId=:careUserId";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		query.setString("careUserId", careUserId);
		query.executeUpdate();
	}

	// ——————————————start———————————Mics—————————————————————————————
	private StringBuffer getNoteQueryHql(String[] senderId, String receiverId,
			String startDate, String endDate, String noteDate, String hasRead,
			String fmemo, Map<String, String> params) throws Exception {
		// receiverId is always a condition, whatever its value.
		StringBuffer hql = new StringBuffer(
				"from NotePaperBase where receiverId=:receiverId ");
		params.put("receiverId", receiverId);
		try {
			if (senderId != null && senderId.length > 0) {
				// The in-list always starts with the literal '0' and then binds each sender as
				// :senderIdN. Example: {"a","b"} gives "senderId in ('0',:senderId0,:senderId1)".
				// A null or empty array adds no sender filter.
				StringBuffer senderIdCondition = new StringBuffer(
						"and senderId in ('0'");
				for (int i = 0; i < senderId.length; i++) {
					senderIdCondition.append(",:senderId").append(i);
					params.put("senderId" + i, senderId[i]);
				}
				senderIdCondition.append(") ");
				hql.append(senderIdCondition.toString());
			}
		} catch (Exception e) {
			throw e;
		}
		if (StringUtils.isNotEmpty(fmemo)) {
			// The :fmemo placeholder appears twice but one map entry binds both; the value is
			// wrapped in % so it matches anywhere in the memo or the sender name.
			hql.append(" and (fmemo like :fmemo or senderName like :fmemo) ");
			params.put("fmemo", "%" + fmemo + "%");
		}
		if (StringUtils.isNotEmpty(hasRead)) {
			// hasRead is trimmed and inlined as an integer; a non-numeric value throws
			// NumberFormatException before any query is built.
			hql.append(" and hasRead =").append(Integer.parseInt(hasRead.trim())).append(" ");
		}
		if (StringUtils.isNotEmpty(noteDate)) {
			// noteDate keeps notes of that whole day and is applied on its own, apart from the
			// buildDate range below.
			hql.append(" and (noteDate>=:noteDateBegin and noteDate<=:noteDateEnd) ");
			params.put("noteDateBegin", noteDate + " 00:00:00");
			params.put("noteDateEnd", noteDate + " 23:59:59");
		}
		if (StringUtils.isNotEmpty(startDate)
				&& StringUtils.isNotEmpty(endDate)) {
			// The build range follows the same rules as the schedule range: the start day from
			// 00:00:00, the end day through 23:59:59, and either bound may be given alone.
			hql.append(" and(buildDate>=:buildBegin and buildDate<=:buildEnd) ");
			params.put("buildBegin", startDate + " 00:00:00");
			params.put("buildEnd", endDate + " 23:59:59");
		} else if (StringUtils.isEmpty(endDate)
				&& StringUtils.isNotEmpty(startDate)) {
			hql.append(" and buildDate>=:buildBegin ");
			params.put("buildBegin", startDate + " 00:00:00");
		} else if (StringUtils.isEmpty(startDate)
				&& StringUtils.isNotEmpty(endDate)) {
			hql.append(" and buildDate<=:buildEnd ");
			params.put("buildEnd", endDate + " 23:59:59");
		}
		return hql;
	}

	public List<NotePaperBase> getNoteList(String[] senderId,
			String receiverId, String startDate, String endDate,
			String noteDate, String hasRead, String fmemo, int startRow,
			int maxRow) throws Exception {
		List<NotePaperBase> notePaperBaseList = new ArrayList<NotePaperBase>();
		Map<String, String> params = new HashMap<String, String>();
		StringBuffer hql = getNoteQueryHql(senderId, receiverId, startDate,
				endDate, noteDate, hasRead, fmemo, params);
		// Newest notes come first, and startRow and maxRow then cut the page from that order.
		hql.append(" order by buildDate desc ");
		Query query = session.createQuery(hql.toString());
		setQueryParams(query, params);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		notePaperBaseList = query.list();
		return notePaperBaseList;
	}

	public List<NotePaperBase> getNoteList(String[] senderIds,
			String receiverId, String startDate, String endDate,
			String noteDate, String hasRead, String fmemo) throws Exception {
		List<NotePaperBase> notePaperBaseList = new ArrayList<NotePaperBase>();
		Map<String, String> params = new HashMap<String, String>();
		StringBuffer hql = getNoteQueryHql(senderIds, receiverId, startDate,
				endDate, noteDate, hasRead, fmemo, params);
		// Same filters and ordering as the paged variant, with no row limit.
		hql.append(" order by buildDate desc ");
		Query query = session.createQuery(hql.toString());
		setQueryParams(query, params);
		notePaperBaseList = query.list();
		return notePaperBaseList;
	}
	// ——————————————end———————————Mics—————————————————————————————

	/**
	 * 获取每月的安排
	 * 
	 * @param userId
	 * @param firstDayOfMonth
	 * @param lastDayOfMonth
	 * @return
	 */
	public List<ScheduleBase> getMonthSchedule(String userId,
			String firstDayOfMonth, String lastDayOfMonth) {
		List<ScheduleBase> scheduleBaseList = new ArrayList<ScheduleBase>();
		// Keeps the user's undeleted schedules that start on or before lastDayOfMonth and end on
		// or after one of the two bounds. The bounds are bound exactly as given, with no time
		// suffix, and the result has no explicit ordering.
		String hql = "from ScheduleBase  where  isDel=0 and userId=:userId and STARTDATE<=:lastDayOfMonth and (ENDDATE>=:firstDayOfMonth or ENDDATE>=:lastDayOfMonth)";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		query.setString("firstDayOfMonth", firstDayOfMonth);
		query.setString("lastDayOfMonth", lastDayOfMonth);
		scheduleBaseList = query.list();
		return scheduleBaseList;
	}
}

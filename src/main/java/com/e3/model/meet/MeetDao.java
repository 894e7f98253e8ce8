/*
 * Hibernate data access for meetings, meeting rooms, attendees, recipients and meeting reports,
 * all run through the session inherited from ProxyDao. Most list methods build an HQL string step
 * by step. Each starts with a fixed soft-delete and ftype filter, then adds one clause per
 * non-blank criterion while collecting the matching named values in a map, which setStringParams
 * binds once the query exists. So every appended clause and its map entry must stay in pairs.
 * Paged variants finish with appendOrderBy, which checks caller-supplied sort text before joining
 * it into the HQL, then apply a row offset and limit. The other methods are saves, lookups by id
 * and bulk deletes, and no method here flushes or commits.
 */
package com.e3.model.meet;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.MeetBase;
import com.e3.orm.e3.MeetJoinUsers;
import com.e3.orm.e3.MeetReportBase;
import com.e3.orm.e3.MeetReportSendUsers;
import com.e3.orm.e3.MeetRoomBase;
import com.e3.orm.e3.MeetSendUsers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Every query and save goes through the one Session handed to the constructor, so an instance is
 * only usable while that session is open.
 */
public class MeetDao extends ProxyDao {
	public MeetDao(Session session) {
		super(session);
	}

	// binds the collected named parameters as strings
	private void setStringParams(Query query, Map<String, String> params) {
		// Names are bound, not positions, so the map's arbitrary iteration order does not matter;
		// a key with no matching :name in the HQL would make Hibernate reject the bind.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			query.setString(entry.getKey(), entry.getValue());
		}
	}

	// appends the order clause for a property of alias "a" and a direction
	private void appendOrderBy(StringBuffer hql, String sortName,
			String sortType) {
		// The check runs before anything is appended, so a rejected name throws with the buffer
		// unchanged. A null or empty sortName also fails here, so every paged caller must supply a
		// sort name.
		if (!isPropertyPath(sortName)) {
			throw new IllegalArgumentException("Invalid sort field: "
					+ sortName);
		}
		hql.append(" order by a.").append(sortName);
		// With a blank sortType no direction keyword is written, which leaves the database's
		// default ascending order.
		if (StringUtils.isNotBlank(sortType)) {
			// Trimming lets " desc " pass; the trimmed text keeps its original case, so "DESC" is
			// appended as "DESC".
			String direction = sortType.trim();
			if (!"asc".equalsIgnoreCase(direction)
					&& !"desc".equalsIgnoreCase(direction)) {
				throw new IllegalArgumentException("Invalid sort type: "
						+ sortType);
			}
			hql.append(" ").append(direction);
		}
	}

	/**
	 * Accepts dot-separated identifiers whose segments start with a letter or underscore and
	 * continue with letters, digits or underscores. Examples: "startDate", "room.fname" and "_x1"
	 * pass, while "1a", "a..b", ".a", "a." and "a b" fail. Character.isLetter admits any Unicode
	 * letter, not only ASCII.
	 */
	private static boolean isPropertyPath(String name) {
		if (StringUtils.isEmpty(name)) {
			return false;
		}
		// True at the start and right after each dot, the two places where a digit or another dot
		// is not allowed.
		boolean segmentStart = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c == '.') {
				if (segmentStart) {
					return false;
				}
				segmentStart = true;
			} else if (Character.isLetter(c) || c == '_'
					|| (!segmentStart && Character.isDigit(c))) {
				// Any accepted character ends the "segment start" state, so digits become legal
				// for the rest of this segment.
				segmentStart = false;
			} else {
				return false;
			}
		}
		// A trailing dot leaves segmentStart true, which makes the whole name invalid.
		return !segmentStart;
	}

	/**
	 * Looks for another non-deleted room that already uses the given findex or fname. Returns
	 * "findex" or "fname" for the clash found, or null when there is none.
	 */
	public String checkRepeatRoom(String fid, String findex, String fname) {
		StringBuffer hql = new StringBuffer(
				"from MeetRoomBase where isDel=0 and (findex=:findex or fname=:fname)");
		// A null fid checks against every room, as for a new room; a non-null fid leaves that room
		// out so it does not collide with itself when edited.
		if (fid != null) {
			hql.append(" and fid!=:fid");
		}
		Query query = session.createQuery(hql.toString());
		query.setString("findex", findex);
		query.setString("fname", fname);
		if (fid != null) {
			query.setString("fid", fid);
		}
		List list = query.list();
		// Only the first matching row is inspected. If its findex equals the given one, "findex"
		// is reported even when the name clashes as well; otherwise the clash must have been on
		// fname.
		if ((list != null) && (list.size() > 0)) {
			MeetRoomBase mrb = (MeetRoomBase) list.get(0);
			if (mrb.getFindex().equals(findex)) {
				return "findex";
			}
			return "fname";
		}
		return null;
	}

	/**
	 * Returns meetings with ftype exactly 3 whose id appears among the user's MeetSendUsers rows,
	 * newest start first. Unlike the other listings, the times are compared exactly as passed,
	 * without added day bounds.
	 */
	public List<MeetBase> getMySectionMeetBase(String userId, String searchName,
			String startTime, String endTime) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype=3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		// Only null skips this filter; an empty string is still appended and bound as "".
		if (startTime != null) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime);
		}
		if (endTime != null) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime);
		}
		if (StringUtils.isNotBlank(userId)) {
			// The subquery keeps only meetings that list this user as a recipient; distinct has no
			// effect on the result of the IN test.
			hql.append(
					" and a.fid in (select distinct meetId from MeetSendUsers where userId  =:userId)");
			params.put("userId", userId);
		}
		hql.append(" order by a.startDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Hibernate's saveOrUpdate inserts an entity with no identifier and updates one that already
	 * has an identifier; the write reaches the database when the session flushes.
	 */
	public void saveOrUpdateMeet(MeetBase meetBase) throws Exception {
		session.saveOrUpdate(meetBase);

	}

	public void saveOrUpdateReport(MeetReportBase meetReportBase)
			throws Exception {
		session.saveOrUpdate(meetReportBase);

	}

	public void saveMeetJoinUser(MeetJoinUsers meetJoinUsers) throws Exception {
		session.saveOrUpdate(meetJoinUsers);
	}

	/**
	 * Bulk HQL delete of the report recipients matching both the meeting and the report id;
	 * returns the number of rows removed. Bulk deletes bypass entities already loaded in the
	 * session.
	 */
	public int deleteReportUserByMeetId(String meetId, String reportId)
			throws Exception {
		String hql = " delete from MeetReportSendUsers where meetId =?"
				+ " and reportId =?";
		Query query = session.createQuery(hql);
		query.setString(0, meetId);
		query.setString(1, reportId);
		return query.executeUpdate();
	}

	/**
	 * Removes the MeetReportTask rows matching both ids; the entity is named only inside the HQL,
	 * so it needs no import here. Returns the deleted row count.
	 */
	public int deleteMeetTasks(String meetId, String reportId) throws Exception {
		String hql = " delete from MeetReportTask where meetId =?"
				+ " and reportId =?";
		Query query = session.createQuery(hql);
		query.setString(0, meetId);
		query.setString(1, reportId);
		return query.executeUpdate();
	}

	/**
	 * Removes every attendee row of the meeting and returns how many were deleted.
	 */
	public int deleteMeetJoinUser(String meetId) throws Exception {
		String hql = " delete from MeetJoinUsers where meetId =? ";
		Query query = session.createQuery(hql);
		query.setString(0, meetId);
		return query.executeUpdate();
	}

	/**
	 * With isDel true only rooms whose isDel is 0 are returned; with false, deleted rooms are
	 * included. Both cases are ordered by findex.
	 */
	public List<MeetRoomBase> getAllMeetRoomBase(Boolean isDel)
			throws Exception {
		StringBuffer hql = new StringBuffer("from MeetRoomBase");
		if (isDel) {
			hql.append(" where isDel =0");
		}
		hql.append(" order by findex asc");
		Query query = session.createQuery(hql.toString());
		return query.list();
	}

	/**
	 * Matches on fid only, with no isDel filter, so a soft-deleted room is still returned; the
	 * result is empty when nothing matches.
	 */
	public List<MeetRoomBase> getMeetRoomBase(String fid) throws Exception {
		String hql = " from MeetRoomBase where fid =? order by findex asc";
		Query query = session.createQuery(hql);
		query.setString(0, fid);
		return query.list();
	}

	public List<MeetSendUsers> getMeetSendUsersByMeetId(String meetId)
			throws Exception {
		String hql = " from MeetSendUsers where meetId =? order by fid asc";
		Query query = session.createQuery(hql);
		query.setString(0, meetId);
		return query.list();
	}

	/**
	 * Narrows the recipient rows of a meeting to one user, in fid order.
	 */
	public List<MeetSendUsers> getMyMeetSendUsers(String meetId, String userId)
			throws Exception {
		String hql = " from MeetSendUsers"
				+ " where meetId =?"
				+ " and userId =?" + " order by fid asc";
		Query query = session.createQuery(hql);
		query.setString(0, meetId);
		query.setString(1, userId);
		return query.list();
	}

	/**
	 * The argument is matched against meetId, so every recipient row of that meeting is removed;
	 * the deleted count is discarded.
	 */
	public void deleteMeetSendUser(String fid) throws Exception {
		String hql = " delete from MeetSendUsers where meetId =?";
		Query query = session.createQuery(hql);
		query.setString(0, fid);
		query.executeUpdate();
	}

	/**
	 * A hard delete of the room row itself, independent of the isDel flag used by the room
	 * queries; returns the deleted count.
	 */
	public int deleteMeetRoomBase(String fid) throws Exception {
		String hql = " delete from MeetRoomBase a where a.fid =?";
		Query query = session.createQuery(hql);
		query.setString(0, fid);
		return query.executeUpdate();
	}

	/**
	 * Lists meetings with ftype 3 or above, newest start first. A blank userId or "admin" in any
	 * case sees all of them; any other user sees only the meetings they built.
	 */
	public List<MeetBase> getAllMeetBase(String userId, String searchName,
			String startTime, String endTime) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype >=3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(userId)
				&& !StringUtils.equalsIgnoreCase(userId, "admin")) {
			hql.append(" and a.buildUserId =:userId");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			// Day values are widened to whole days. A day D becomes the bound "D 00:00:00" here
			// and "D 23:59:59" for the end, so meetings starting anywhere on the end day are kept.
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		hql.append(" order by a.startDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Returns ftype 3 meetings in the given room that end at or after the last second of the given
	 * day, i.e. those not yet over by then. Both filters are optional, and no ordering is applied.
	 */
	public List<MeetBase> getAllMeetBaseByMRBase(String mrId, String endTime)
			throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype =3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(mrId)) {
			hql.append(" and a.roomId =:roomId");
			params.put("roomId", mrId);
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.endDate>=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Paged form of the four-argument listing. Rows start at the zero-based offset startRow, and
	 * each page holds at most 20 rows.
	 */
	public List<MeetBase> getAllMeetBase(String userId, String searchName,
			String startTime, String endTime, int startRow, String sortName,
			String sortType) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype >=3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(userId)
				&& !StringUtils.equalsIgnoreCase(userId, "admin")) {
			hql.append(" and a.buildUserId =:userId");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		// Unlike the unpaged form, ordering comes from the caller; an invalid sort name or type
		// throws IllegalArgumentException before any query runs.
		appendOrderBy(hql, sortName, sortType);
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}

	/**
	 * Lists meetings with ftype below 3. Here any non-blank userId, "admin" included, restricts
	 * the list to meetings built by that user.
	 */
	public List<MeetBase> getAllDraftMeetBase(String userId, String searchName,
			String startTime, String endTime) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype <3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(userId)) {
			hql.append(" and a.buildUserId =:userId");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		hql.append(" order by a.startDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Paged form of the listing above: sorted by the caller's column, offset startRow, at most 20
	 * rows.
	 */
	public List<MeetBase> getAllDraftMeetBase(String userId, String searchName,
			String startTime, String endTime, int startRow, String sortName,
			String sortType) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype <3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(userId)) {
			hql.append(" and a.buildUserId =:userId");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		appendOrderBy(hql, sortName, sortType);
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}

	/**
	 * Lists meetings with ftype 3 or above that name the user in MeetSendUsers. Day bounds are
	 * widened to whole days here, unlike getMySectionMeetBase.
	 */
	public List<MeetBase> getMyMeetBase(String userId, String searchName,
			String startTime, String endTime) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype >=3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct meetId from MeetSendUsers where userId  =:userId)");
			params.put("userId", userId);
		}
		hql.append(" order by a.startDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Keeps only meetings for which the user's MeetSendUsers row has isagree 0. The isagree test
	 * sits inside the subquery, so it applies only when userId is given.
	 */
	public List<MeetBase> getMyNoAgreeMeetBase(String userId,
			String searchName, String startTime, String endTime)
			throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype =3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct meetId from MeetSendUsers where isagree=0 and userId  =:userId)");
			params.put("userId", userId);
		}
		hql.append(" order by a.startDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Same filters as the overload above, with both the offset and the page size set by the
	 * caller.
	 */
	public List<MeetBase> getMyNoAgreeMeetBase(String userId,
			String searchName, String startTime, String endTime, int startRow,
			int maxRow) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype =3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct meetId from MeetSendUsers where isagree=0 and userId  =:userId)");
			params.put("userId", userId);
		}
		hql.append(" order by a.startDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * Keeps ftype 3 meetings the user has marked isagree 1. The end filter compares endDate, not
	 * startDate, strictly against the raw endTime with no day suffix, so with a full timestamp it
	 * keeps meetings still running after that moment.
	 */
	public List<MeetBase> getMyAgreeMeetBase(String userId, String searchName,
			String startTime, String endTime) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype =3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.endDate >:endTime");
			params.put("endTime", endTime);
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct meetId from MeetSendUsers where isagree=1 and userId  =:userId)");
			params.put("userId", userId);
		}
		hql.append(" order by a.startDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Paged form of getMyMeetBase: sorted by the caller's column, offset startRow, at most 20
	 * rows.
	 */
	public List<MeetBase> getMyMeetBase(String userId, String searchName,
			String startTime, String endTime, int startRow, String sortName,
			String sortType) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase a where a.ftype >=3 and a.isDel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.startDate >=:startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.startDate <=:endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct meetId from MeetSendUsers where userId  =:userId)");
			params.put("userId", userId);
		}
		appendOrderBy(hql, sortName, sortType);
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}

	/**
	 * Looks a meeting up by fid with no isDel filter, so deleted meetings are found too; the list
	 * is empty when the id is unknown.
	 */
	public List<MeetBase> getMeetBaseById(String meetId) throws Exception {
		StringBuffer hql = new StringBuffer(" from MeetBase a ");
		hql.append(" where a.fid =:meetId");
		Query query = session.createQuery(hql.toString());
		query.setString("meetId", meetId);
		return query.list();
	}

	/**
	 * Every non-deleted meeting of any ftype, oldest creation first.
	 */
	public List<MeetBase> getAllMeetBase() throws Exception {
		String hql = " from MeetBase where isDel =0 order by buildDate asc";
		Query query = session.createQuery(hql);
		return query.list();
	}

	/**
	 * Returns ftype 3 meetings that both start and end on the given day. For day D, the bounds are
	 * "D 00:00:00" and "D 23:59:59", so a meeting running past midnight is left out.
	 */
	public List<MeetBase> getMeetBaseByStartDate(String startDate)
			throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase where isDel =0 and ftype =3 ");
		hql.append(" and startDate>=:dayStart");
		hql.append(" and endDate<=:dayEnd");
		hql.append(" order by buildDate asc");
		Query query = session.createQuery(hql.toString());
		query.setString("dayStart", startDate + " 00:00:00");
		query.setString("dayEnd", startDate + " 23:59:59");
		return query.list();
	}

	/**
	 * Returns the non-deleted ftype 3 meetings in a room that clash with a proposed slot; an empty
	 * list means the slot is free. The times are bound as given, so the caller must pass values
	 * comparable with the stored dates.
	 */
	public List<MeetBase> checkMeetBase(String roomId, String startTime,
			String endTime) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase where isDel =0 and ftype = 3 ");
		hql.append(" and roomId =:roomId");
		// A meeting overlaps when it starts before the requested end and ends after the requested
		// start, so back-to-back bookings (09:00–10:00, then 10:00–11:00) do not clash.
		hql.append(" and startDate <:endTime and endDate >:startTime");
		Query query = session.createQuery(hql.toString());
		query.setString("roomId", roomId);
		query.setString("startTime", startTime);
		query.setString("endTime", endTime);
		return query.list();
	}

	/**
	 * Lists the room's ftype 3 meetings that end at or after endTime. With a blank endTime every
	 * such meeting in the room is returned.
	 */
	public List<MeetBase> checkRoomMeetBase(String roomId, String endTime)
			throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetBase where isDel =0 and ftype = 3 ");
		hql.append(" and roomId =:roomId");
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and endDate >=:endTime");
		}
		Query query = session.createQuery(hql.toString());
		query.setString("roomId", roomId);
		if (StringUtils.isNotBlank(endTime)) {
			query.setString("endTime", endTime);
		}
		return query.list();
	}

	/**
	 * Report listing for an author. An ftype of "draft" keeps report ftype below 3, "public" keeps
	 * exactly 3, and any other value, matched case-sensitively, applies no ftype filter.
	 */
	public List<MeetReportBase> getMyMeetReport(String userId,
			String searchName, String startTime, String endTime, String ftype)
			throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetReportBase a where a.isdel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "draft"))) {
			hql.append(" and a.ftype <3");
		}
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "public"))) {
			hql.append(" and a.ftype =3");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(" and a.userId = :userId");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			// Reports are matched by the name of their meeting, and only non-deleted meetings
			// count. Any % or _ typed into searchName keeps its LIKE wildcard meaning.
			hql.append(
					" and a.meetId in (select fid from MeetBase where fname like :searchName and isDel =0)");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			// Report dates filter on sendDate, widened to whole days like the meeting listings.
			hql.append(" and a.sendDate >= :startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.sendDate <= :endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		hql.append(" order by a.sendDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Paged form: caller-chosen sort on alias a, offset startRow, at most 20 rows.
	 */
	public List<MeetReportBase> getMyMeetReport(String userId,
			String searchName, String startTime, String endTime, String ftype,
			int startRow, String sortName, String sortType) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetReportBase a where a.isdel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "draft"))) {
			hql.append(" and a.ftype <3");
		}
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "public"))) {
			hql.append(" and a.ftype =3");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(" and a.userId = :userId");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(
					" and a.meetId in (select fid from MeetBase where fname like :searchName and isDel =0)");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.sendDate >= :startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.sendDate <= :endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		appendOrderBy(hql, sortName, sortType);
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}

	/**
	 * Like getMyMeetReport, but selects reports the user received, via MeetReportSendUsers, rather
	 * than those the user wrote.
	 */
	public List<MeetReportBase> getReplyMeetReport(String userId,
			String searchName, String startTime, String endTime, String ftype)
			throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetReportBase a where a.isdel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "draft"))) {
			hql.append(" and a.ftype <3");
		}
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "public"))) {
			hql.append(" and a.ftype =3");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct reportId from MeetReportSendUsers where userId =:userId)");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(
					" and a.meetId in (select fid from MeetBase where fname like :searchName and isDel =0)");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.sendDate >= :startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.sendDate <= :endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		hql.append(" order by a.sendDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Narrows the received reports to those whose recipient row for this user has isopen 0.
	 */
	public List<MeetReportBase> getNoOpenReplyMeetReport(String userId,
			String searchName, String startTime, String endTime, String ftype)
			throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetReportBase a where a.isdel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "draft"))) {
			hql.append(" and a.ftype <3");
		}
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "public"))) {
			hql.append(" and a.ftype =3");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct reportId from MeetReportSendUsers where isopen=0 and userId =:userId)");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(
					" and a.meetId in (select fid from MeetBase where fname like :searchName and isDel =0)");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.sendDate >= :startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.sendDate <= :endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		hql.append(" order by a.sendDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Builds the same query as the five-argument getReplyMeetReport, with no isopen condition in
	 * the recipient subquery.
	 */
	public List<MeetReportBase> getNoOpenReplyMeetReport2(String userId,
			String searchName, String startTime, String endTime, String ftype)
			throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetReportBase a where a.isdel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "draft"))) {
			hql.append(" and a.ftype <3");
		}
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "public"))) {
			hql.append(" and a.ftype =3");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct reportId from MeetReportSendUsers where userId =:userId)");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(
					" and a.meetId in (select fid from MeetBase where fname like :searchName and isDel =0)");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.sendDate >= :startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.sendDate <= :endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		hql.append(" order by a.sendDate desc");
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		return query.list();
	}

	/**
	 * Paged form of getReplyMeetReport: caller-chosen sort, offset startRow, at most 20 rows.
	 */
	public List<MeetReportBase> getReplyMeetReport(String userId,
			String searchName, String startTime, String endTime, String ftype,
			int startRow, String sortName, String sortType) throws Exception {
		StringBuffer hql = new StringBuffer(
				" from MeetReportBase a where a.isdel =0 ");
		Map<String, String> params = new HashMap<String, String>();
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "draft"))) {
			hql.append(" and a.ftype <3");
		}
		if ((StringUtils.isNotBlank(ftype))
				&& (StringUtils.equals(ftype, "public"))) {
			hql.append(" and a.ftype =3");
		}
		if (StringUtils.isNotBlank(userId)) {
			hql.append(
					" and a.fid in (select distinct reportId from MeetReportSendUsers where userId =:userId)");
			params.put("userId", userId);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(
					" and a.meetId in (select fid from MeetBase where fname like :searchName and isDel =0)");
			params.put("searchName", "%" + searchName + "%");
		}
		if (StringUtils.isNotBlank(startTime)) {
			hql.append(" and a.sendDate >= :startTime");
			params.put("startTime", startTime + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endTime)) {
			hql.append(" and a.sendDate <= :endTime");
			params.put("endTime", endTime + " 23:59:59");
		}
		appendOrderBy(hql, sortName, sortType);
		Query query = session.createQuery(hql.toString());
		setStringParams(query, params);
		query.setFirstResult(startRow);
		query.setMaxResults(20);
		return query.list();
	}

	/**
	 * Looks up by fid with no isdel filter, so deleted reports are returned too.
	 */
	public List<MeetReportBase> getReportById(String reportId) throws Exception {
		String hql = " from MeetReportBase a where a.fid =?";
		Query query = session.createQuery(hql);
		query.setString(0, reportId);
		return query.list();
	}

	/**
	 * Only non-deleted reports of the meeting are returned, in no set order.
	 */
	public List<MeetReportBase> getReportByMeetId(String meetId)
			throws Exception {
		String hql = " from MeetReportBase a where a.meetId =?"
				+ " and a.isdel =0";
		Query query = session.createQuery(hql);
		query.setString(0, meetId);
		return query.list();
	}

	/**
	 * Attendees of a meeting, highest ftype first.
	 */
	public List<MeetJoinUsers> getMeetJoinUsers(String meetId) throws Exception {
		String hql = " from MeetJoinUsers where meetId =?"
				+ " order by ftype desc";
		Query query = session.createQuery(hql);
		query.setString(0, meetId);
		return query.list();
	}

	/**
	 * userId is always bound; reportId and meetId add a condition only when non-blank. Positional
	 * parameters are used here, so clauses and bindings must follow the same order.
	 */
	public List<MeetReportSendUsers> getReportSendUser(String userId,
			String reportId, String meetId) throws Exception {
		StringBuffer hql = new StringBuffer(
				"from MeetReportSendUsers where userId =?");
		if (StringUtils.isNotBlank(reportId)) {
			hql.append(" and reportId =? ");
		}
		if (StringUtils.isNotBlank(meetId)) {
			hql.append(" and meetId =? ");
		}
		Query query = session.createQuery(hql.toString());
		int index = 0;
		// The index advances only when a value is bound, so reportId lands at 1 and meetId at 1 or
		// 2, matching the order in which their clauses were appended.
		query.setString(index++, userId);
		if (StringUtils.isNotBlank(reportId)) {
			query.setString(index++, reportId);
		}
		if (StringUtils.isNotBlank(meetId)) {
			query.setString(index++, meetId);
		}
		return query.list();
	}
}

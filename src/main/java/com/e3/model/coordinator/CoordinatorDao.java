/*
 * Persists and queries coordination records, their steps, attached files and answers through the
 * session inherited from ProxyDao; no method commits, flushes or closes, so the caller owns the
 * transaction. Lookups by id use session.get, removals of files and answers run HQL bulk deletes,
 * and the coordination search is split into a count and a paged list that build the same filter
 * conditions. Those conditions use named parameters that setSearchParameters binds afterwards, so
 * the condition builders and the binder have to add and bind each name under the same emptiness
 * checks.
 */
package com.e3.model.coordinator;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.CoordinatorAccessory;
import com.e3.orm.e3.CoordinatorAnswer;
import com.e3.orm.e3.CoordinatorBase;
import com.e3.orm.e3.CoordinatorStep;
import com.e3.pubsub.Sort;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class CoordinatorDao extends ProxyDao {
	
	public CoordinatorDao(Session session)
	{
		super(session);
	}
	
	public CoordinatorAnswer getCoordinatorAnswer(String fid)
			throws HibernateException{
		// Null when no row has this id; getCoordinatorStep below behaves the same way.
		CoordinatorAnswer coordinatorAnswer = (CoordinatorAnswer) session
				.get(CoordinatorAnswer.class, fid);
		return coordinatorAnswer;
	}

	public CoordinatorStep getCoordinatorStep(String fid)
			throws HibernateException{
		CoordinatorStep coordinatorStep = (CoordinatorStep) session.get(CoordinatorStep.class,
				fid);
		return coordinatorStep;
	}

	/**
	 * save inserts, while update and delete below act on the passed entity in this session; the
	 * change reaches the database when the caller's transaction flushes.
	 */
	public void saveCoordinatorBase(CoordinatorBase coordinatorBase)
			throws HibernateException{
		session.save(coordinatorBase);
	}

	public void updateCoordinatorBase(CoordinatorBase coordinatorBase)
			throws HibernateException{
		session.update(coordinatorBase);
	}

	public void updateCoordinatorStep(CoordinatorStep coordinatorStep)
			throws HibernateException{
		session.update(coordinatorStep);
	}

	public void deleteCoordinatorStep(CoordinatorStep coordinatorStep)
			throws HibernateException{
		session.delete(coordinatorStep);
	}

	public CoordinatorAccessory getCoordinatorAccessoryFile(String coordinationid,
			String stepid, String filetype, String fileid){
		StringBuffer hql = new StringBuffer();
		hql.append(" from CoordinatorAccessory ");
		hql
				.append(" where coordinationid=:coordinationid and stepid=:stepid and filetype=:filetype and fileid=:fileid ");

		Query query = session.createQuery(hql.toString());
		query.setString("coordinationid", coordinationid);
		query.setString("stepid", stepid);
		query.setString("filetype", filetype);
		query.setString("fileid", fileid);

		// uniqueResult gives null when nothing matches and throws if more than one row matches all
		// four keys.
		return (CoordinatorAccessory) query.uniqueResult();
	}

	public void deleteCoordinatorAccessoryList(String coordinationid,
			String stepid){
		StringBuffer hql = new StringBuffer();
		hql.append(" delete from CoordinatorAccessory ");
		hql
				.append(" where coordinationid=:coordinationid and stepid=:stepid ");

		Query query = session.createQuery(hql.toString());
		query.setString("coordinationid", coordinationid);
		query.setString("stepid", stepid);

		// A bulk HQL delete runs straight against the database, so CoordinatorAccessory objects
		// already loaded in this session stay in it; the returned row count is discarded.
		query.executeUpdate();
	}

	public void deleteCoordinatorAnswer(String answerid){
		StringBuffer hql = new StringBuffer();
		hql.append(" delete from CoordinatorAnswer ");
		// Removes the answer and the answers whose answerparentid is its id, one level only;
		// replies to those replies are left in place.
		hql.append(" where fid=:answerid or answerparentid=:answerid ");

		Query query = session.createQuery(hql.toString());
		query.setString("answerid", answerid);

		query.executeUpdate();
	}

	public void deleteCoordinatorAnswerList(String coordinationid,
			String stepid){
		StringBuffer hql = new StringBuffer();
		hql.append(" delete from CoordinatorAnswer ");
		hql
				.append(" where coordinationid=:coordinationid and stepid=:stepid ");

		Query query = session.createQuery(hql.toString());
		query.setString("coordinationid", coordinationid);
		query.setString("stepid", stepid);

		query.executeUpdate();
	}

	public int getCoordinatorListSearchResultNumber(String createrId, String fname,
			String isFinished, String startDate, String endDate, String isdel){
		StringBuffer hql = new StringBuffer();
		// count(fname) skips rows whose fname is null, so the count can be lower than the list
		// size for the same filters.
		hql.append(" select count(fname) ");
		hql.append(" from CoordinatorBase where 1=1 ");
		if (StringUtils.isNotEmpty(isdel)) {
			// isdel and isFinished go through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException before any query runs.
			hql.append(" and isdel=" + Integer.parseInt(isdel) + " ");
		}
		if (StringUtils.isNotEmpty(createrId)) {
			hql
					.append(" and (creater=:createrId or userids like :createrLike) ");
		}
		if (StringUtils.isNotEmpty(fname)) {
			hql.append(" and fname like :fname ");
		}
		if (StringUtils.isNotEmpty(isFinished)) {
			int fs = Integer.parseInt(isFinished);
			// The value 2 produces isfinish<2, so every lower value matches; any other value is an
			// exact match, for example 1 produces isfinish=1.
			if (fs == 2)
				hql.append(" and isfinish<" + fs + " ");
			else
				hql.append(" and isfinish=" + fs + " ");
		}

		// Adds a range, a lower bound or an upper bound depending on which dates are given;
		// setSearchParameters binds exactly the same names in each of the four cases.
		if (StringUtils.isNotEmpty(startDate)
				&& StringUtils.isNotEmpty(endDate)) {
			hql.append(" and (createdate>=:startDate and createdate<=:endDate) ");
		} else if (StringUtils.isEmpty(endDate)
				&& StringUtils.isNotEmpty(startDate)) {
			hql.append(" and createdate>=:startDate ");
		} else if (StringUtils.isEmpty(startDate)
				&& StringUtils.isNotEmpty(endDate)) {
			hql.append(" and createdate<=:endDate ");
		}

		Query query = session.createQuery(hql.toString());
		setSearchParameters(query, createrId, fname, startDate, endDate);
		Object obj = query.uniqueResult();
		if (obj != null)
			return new Integer(obj.toString()).intValue();
		return 0;
	}

	// binds the search values used by the conditions built for the coordinator search
	private void setSearchParameters(Query query, String createrId, String fname,
			String startDate, String endDate){
		if (StringUtils.isNotEmpty(createrId)) {
			query.setString("createrId", createrId);
			query.setString("createrLike", "%" + createrId + "%");
		}
		if (StringUtils.isNotEmpty(fname)) {
			query.setString("fname", "%" + fname + "%");
		}
		if (StringUtils.isNotEmpty(startDate)) {
			// Dates are bound as strings with a day-start and day-end time, so a filter on a
			// single day covers it from 00:00:00 to 23:59:59.
			query.setString("startDate", startDate + " 00:00:00");
		}
		if (StringUtils.isNotEmpty(endDate)) {
			query.setString("endDate", endDate + " 23:59:59");
		}
	}

	/**
	 * Builds the same filter conditions as getCoordinatorListSearchResultNumber, so both must
	 * change together to keep the count and the list consistent, then appends order by from sort;
	 * sort must be non-null and its name and type are inserted as given.
	 */
	private StringBuffer getCoordinatorQueryHql(String createrId, String fname,
			String isFinished, String startDate, String endDate, String isdel,
			Sort sort){
		StringBuffer hql = new StringBuffer();
		hql.append(" from CoordinatorBase where 1=1 ");
		if (StringUtils.isNotEmpty(isdel)) {
			hql.append(" and isdel=" + Integer.parseInt(isdel) + " ");
		}
		if (StringUtils.isNotEmpty(createrId)) {
			hql
					.append(" and (creater=:createrId or userids like :createrLike) ");
		}
		if (StringUtils.isNotEmpty(fname)) {
			hql.append(" and fname like :fname ");
		}
		if (StringUtils.isNotEmpty(isFinished)) {
			int fs = Integer.parseInt(isFinished);
			if (fs == 2)
				hql.append(" and isfinish<" + fs + " ");
			else
				hql.append(" and isfinish=" + fs + " ");
		}

		if (StringUtils.isNotEmpty(startDate)
				&& StringUtils.isNotEmpty(endDate)) {
			hql.append(" and (createdate>=:startDate and createdate<=:endDate) ");
		} else if (StringUtils.isEmpty(endDate)
				&& StringUtils.isNotEmpty(startDate)) {
			hql.append(" and createdate>=:startDate ");
		} else if (StringUtils.isEmpty(startDate)
				&& StringUtils.isNotEmpty(endDate)) {
			hql.append(" and createdate<=:endDate ");
		}

		hql.append(" order by ").append(sort.getSortName()).append(" ").append(
				sort.getSortType());
		return hql;
	}

	public List<CoordinatorBase> getCoordinatorList(String createrId,
			String fname, String isFinished, String startDate, String endDate,
			String isdel, int startRow, int maxRow, Sort sort){
		List<CoordinatorBase> coordinatorBaseList = new ArrayList<CoordinatorBase>();
		StringBuffer hql = getCoordinatorQueryHql(createrId, fname, isFinished,
				startDate, endDate, isdel, sort);
		Query query = session.createQuery(hql.toString());
		setSearchParameters(query, createrId, fname, startDate, endDate);
		// A maxRow of 0 or less returns every matching row and startRow is then ignored; startRow
		// 20 with maxRow 10 returns rows 21 to 30.
		if (maxRow > 0) {
			query.setFirstResult(startRow);
			query.setMaxResults(maxRow);
		}
		// The empty list built above is replaced by the query result.
		coordinatorBaseList = query.list();
		return coordinatorBaseList;
	}

	public List<CoordinatorStep> getCoordinatorStepList(String coordinationid){
		List<CoordinatorStep> coordinatorStepList = new ArrayList<CoordinatorStep>();
		StringBuffer hql = new StringBuffer();
		hql.append(" from CoordinatorStep ");
		// Steps come back in findex order.
		hql.append(" where coordinationid=:coordinationid order by findex ");

		Query query = session.createQuery(hql.toString());
		query.setString("coordinationid", coordinationid);

		coordinatorStepList = query.list();
		return coordinatorStepList;
	}

	public List<CoordinatorAccessory> getCoordinatorAccessoryList(
			String coordinationid, String stepid){
		List<CoordinatorAccessory> coordinatorAccessoryList = new ArrayList<CoordinatorAccessory>();
		StringBuffer hql = new StringBuffer();
		hql.append(" from CoordinatorAccessory where ");
		// Files with filetype '10' are left out; the rest are grouped by filetype and sorted
		// oldest first within each group.
		hql
				.append(" coordinationid=:coordinationid and stepid=:stepid and filetype!='10' ");
		hql
				.append(" order by filetype asc,referdate asc ");

		Query query = session.createQuery(hql.toString());
		query.setString("coordinationid", coordinationid);
		query.setString("stepid", stepid);

		coordinatorAccessoryList = query.list();
		return coordinatorAccessoryList;
	}

	public List<CoordinatorAnswer> getCoordinatorAnswerList(String coordinationid,
			String stepid){
		List<CoordinatorAnswer> coordinatorAnswerList = new ArrayList<CoordinatorAnswer>();
		StringBuffer hql = new StringBuffer();
		hql.append(" from CoordinatorAnswer where ");
		hql
				.append(" coordinationid=:coordinationid and stepid=:stepid ");
		// Sorting by answerparentid then answerdate groups answers by their parent and keeps each
		// group in time order.
		hql
				.append(" order by answerparentid asc,answerdate asc ");

		Query query = session.createQuery(hql.toString());
		query.setString("coordinationid", coordinationid);
		query.setString("stepid", stepid);

		coordinatorAnswerList = query.list();
		return coordinatorAnswerList;
	}

	public List<CoordinatorBase> getCoordinatorBase(String userId, int startRow,
			int maxRow){
		// Only rows with isfinish=0 created by this user, newest first; unlike getCoordinatorList,
		// paging is always applied.
		String hql = "from CoordinatorBase where creater=:userId and isfinish=0 order by createdate desc";
		Query query = session.createQuery(hql);
		query.setString("userId", userId);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	public List<CoordinatorAnswer> getCoordinatorAnswer(String coordinatorId,
			int startRow, int maxRow){
		// All answers of one coordination regardless of step, newest first, paged by startRow and
		// maxRow.
		String hql = "from CoordinatorAnswer where coordinationid=:coordinatorId order by answerdate desc";
		Query query = session.createQuery(hql);
		query.setString("coordinatorId", coordinatorId);
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}
}

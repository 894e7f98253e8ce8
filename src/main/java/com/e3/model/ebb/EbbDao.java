/*
 * Builds and runs Hibernate HQL queries for announcements (EbbBase) and their receiver rows
 * (EbbReciever). Most list and count methods share one pipeline. A private builder (draftHql,
 * managerHql, or baseHql plus appendReciever) appends WHERE clauses to a StringBuffer and puts
 * each bound value into a params map under its placeholder name. Then list or count turns that
 * text into a Query, and setParams binds the map. Counting reuses the same filter text with a
 * "select count(*)" prefix, so only the list paths append an order by.
 */
package com.e3.model.ebb;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.EbbBase;
import com.e3.orm.e3.EbbReciever;
import com.e3.pubsub.Sort;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 公告查询。ftype 2为已发布，3为已终止，其他为草稿；分页列表每页20条，起始行为null时不分页；
 * userId为null或admin时不按接收人过滤；日期为yyyy-MM-dd，或带时间的yyyy-MM-dd HH:mm:ss
 */
public class EbbDao extends ProxyDao {

	/**
	 * Rows per page for both announcement and receiver lists; list applies it only when a start
	 * row is given.
	 */
	private static final int PAGE_SIZE = 20;

	public EbbDao(Session session) {
		super(session);
	}

	/**
	 * As an HQL bulk delete this runs directly in the database and does not touch EbbReciever
	 * objects already loaded in this session.
	 */
	public void deleteEbbRecieverByEbbId(String ebbId) {
		Query query = session.createQuery("delete from EbbReciever where ebbId = :ebbId");
		query.setString("ebbId", ebbId);
		query.executeUpdate();
	}

	/**
	 * 保存公告，接收人随之保存
	 */
	public void saveOrUpdateEbbBase(EbbBase ebbBase) {
		session.saveOrUpdate(ebbBase);
	}

	public void updateEbbBase(EbbBase ebbBase) {
		session.update(ebbBase);
	}

	public EbbBase getEbbBaseById(String fid) {
		return (EbbBase) session.get(EbbBase.class, fid);
	}

	/**
	 * 用户自己的草稿
	 */
	public List getEbbDraftList(String userId, int startRow, String sortName, String sortType, String fname,
			String startDate, String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = draftHql(params, userId, fname, startDate, endDate);
		appendOrderBy(hql, sortName, sortType);
		return list(hql, params, startRow);
	}

	public List getEbbDraftList(String userId, String fname, String startDate, String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = draftHql(params, userId, fname, startDate, endDate);
		// With a null sort, appendOrderBy falls back to newest issue date first, and a null start
		// row returns every matching draft unpaged.
		appendOrderBy(hql, null, null);
		return list(hql, params, null);
	}

	public int getEbbDraftListCount(String userId, String ftitle, String startDate, String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return count(draftHql(params, userId, ftitle, startDate, endDate), params);
	}

	/**
	 * 用户收到的ftype类型的公告
	 */
	public List searchEbbBase(String userId, Integer startRow, String sortName, String sortType, String ftitle,
			String issueUnitId, String startDate, String endDate, int ftype) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = baseHql(params, "a.ftype = :ftype", ftitle, issueUnitId, startDate, endDate);
		// ftype goes in as an Integer, so setParams binds it with setInteger; its placeholder was
		// already written into the state clause passed to baseHql.
		params.put("ftype", ftype);
		// For a blank userId or "admin", appendReciever adds nothing, so every announcement of
		// this ftype is returned.
		appendReciever(hql, params, userId);
		appendOrderBy(hql, sortName, sortType);
		return list(hql, params, startRow);
	}

	/**
	 * 用户收到的已发布公告数
	 */
	public int getEbbBaseCountByUserId(String userId, String ftitle, String issueUnitId, String startDate,
			String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = baseHql(params, "a.ftype = 2", ftitle, issueUnitId, startDate, endDate);
		appendReciever(hql, params, userId);
		return count(hql, params);
	}

	/**
	 * 用户收到的已发布公告(协作页面用)
	 */
	public List getEbbBaseListByUserIdToCoor(String userId, Integer startRow, String sortName, String sortType,
			String ftitle, String issueUnit, String startDate, String endDate) {
		return searchEbbBase(userId, startRow, sortName, sortType, ftitle, issueUnit, startDate, endDate, 2);
	}

	/**
	 * 可管理的已发布和已终止公告：userId为null时全部，否则为该用户发布的
	 */
	public List getEbbBaseListByUserId(String userId, Integer startRow, String sortName, String sortType,
			String ftitle, String issueUnit, String startDate, String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = managerHql(params, userId, ftitle, issueUnit, startDate, endDate);
		appendOrderBy(hql, sortName, sortType);
		return list(hql, params, startRow);
	}

	public int getEbbBaseListCountByUserId(String userId, String ftitle, String issueUnit, String startDate,
			String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return count(managerHql(params, userId, ftitle, issueUnit, startDate, endDate), params);
	}

	/**
	 * 用户对某公告的接收记录，没有时返回null
	 */
	public EbbReciever getEbbReciever(String userId, String ebbId) {
		Query query = session.createQuery("from EbbReciever where userId = :userId and ebbId = :ebbId");
		query.setString("userId", userId);
		query.setString("ebbId", ebbId);
		List list = query.list();
		// If several receiver records exist for the same user and announcement, only the first row
		// is returned.
		return list.isEmpty() ? null : (EbbReciever) list.get(0);
	}

	/**
	 * 公告的接收人，每页20条；userName按人员姓名、readState按阅读状态排序
	 */
	public List<EbbReciever> getEbbReciever(String ebbId, int startRow, Sort sort) {
		String sortName = sort == null ? null : sort.getSortName();
		String order;
		// Sort names map as follows: null or "userName" sorts by the user's name, "readState" by
		// the read flag, and any other plain identifier by that EbbReciever property. Anything
		// else, e.g. "a b" or "x;y", falls back to the user's name.
		if (sortName == null || StringUtils.equals(sortName, "userName")) {
			order = "u.fname";
		} else if (StringUtils.equals(sortName, "readState")) {
			order = "r.hasRead";
		} else if (sortName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			order = "r." + sortName;
		} else {
			order = "u.fname";
		}
		// Only a sortType equal to "desc", ignoring case, sorts descending; a null sort, a null
		// type or any other value gives ascending.
		String direction = sort != null && StringUtils.equalsIgnoreCase(sort.getSortType(), "desc") ? " desc" : " asc";
		// The theta join with HrUser is there for name ordering; receiver rows whose userId
		// matches no HrUser are not returned.
		Query query = session.createQuery("select r from EbbReciever r, HrUser u where r.userId = u.fid"
				+ " and r.ebbId = :ebbId order by " + order + direction);
		query.setString("ebbId", ebbId);
		// Paging here is unconditional because startRow is a primitive, so each call returns at
		// most PAGE_SIZE rows.
		query.setFirstResult(startRow);
		query.setMaxResults(PAGE_SIZE);
		return query.list();
	}

	public int getEbbRecieverCount(String ebbId, boolean hasRead) {
		Query query = session.createQuery(
				"select count(*) from EbbReciever where ebbId = :ebbId and hasRead = :hasRead");
		query.setString("ebbId", ebbId);
		query.setBoolean("hasRead", hasRead);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 用户未读的已发布公告
	 */
	public List<EbbBase> findHasnotReadEbbs(String userId) {
		Query query = session.createQuery("from EbbBase a where a.ftype = 2 and a.isDel = 0 and a.fid in"
				+ " (select r.ebbId from EbbReciever r where r.userId = :userId and r.hasRead = 0)"
				+ " order by a.issueDate desc");
		query.setString("userId", userId);
		return query.list();
	}

	/**
	 * 用户收到的全部已发布公告
	 */
	public List<EbbBase> findEbbs(String userId) {
		// With a null start row and a null sort, this returns every published announcement
		// received by userId, newest issue date first. A blank or "admin" userId returns all
		// published ones.
		return searchEbbBase(userId, null, null, null, null, null, null, null, 2);
	}

	/**
	 * 用户收到的、除fid外、发布时间在startDate与endDate之间的已发布公告，按发布时间从新到旧
	 */
	public List getNotReadEbbBase(String userId, String fid, String startDate, String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = baseHql(params, "a.ftype = 2", null, null, startDate, endDate);
		appendReciever(hql, params, userId);
		hql.append(" and a.fid <> :fid order by a.issueDate desc");
		params.put("fid", fid);
		return list(hql, params, null);
	}

	/**
	 * 公告的附件
	 */
	public List getEbbAccessorys(String fid) {
		Query query = session.createQuery("from AccessoryBase where relateId = :fid and isDel = 0");
		query.setString("fid", fid);
		return query.list();
	}

	private StringBuffer draftHql(Map<String, Object> params, String userId, String ftitle, String startDate,
			String endDate) {
		// Drafts are every ftype other than published (2) and terminated (3). Unlike managerHql,
		// the owner clause is unconditional, so "admin" sees only its own drafts.
		StringBuffer hql = baseHql(params, "a.ftype not in (2, 3)", ftitle, null, startDate, endDate);
		hql.append(" and a.issueUserId = :userId");
		params.put("userId", userId);
		return hql;
	}

	private StringBuffer managerHql(Map<String, Object> params, String userId, String ftitle, String issueUnit,
			String startDate, String endDate) {
		StringBuffer hql = baseHql(params, "a.ftype in (2, 3)", ftitle, issueUnit, startDate, endDate);
		if (isUserFiltered(userId)) {
			hql.append(" and a.issueUserId = :userId");
			params.put("userId", userId);
		}
		return hql;
	}

	private StringBuffer baseHql(Map<String, Object> params, String state, String ftitle, String issueUnit,
			String startDate, String endDate) {
		StringBuffer hql = new StringBuffer("from EbbBase a where a.isDel = 0 and ").append(state);
		if (StringUtils.isNotBlank(ftitle)) {
			hql.append(" and a.fname like :ftitle");
			params.put("ftitle", "%" + ftitle + "%");
		}
		if (StringUtils.isNotBlank(issueUnit)) {
			hql.append(" and a.issueUnit = :issueUnit");
			params.put("issueUnit", issueUnit);
		}
		if (StringUtils.isNotBlank(startDate)) {
			hql.append(" and a.issueDate >= :startDate");
			// A ten-character yyyy-MM-dd start becomes the start of that day by appending "
			// 00:00:00"; any longer value is bound as given, and both are bound as strings.
			params.put("startDate", startDate.length() > 10 ? startDate : startDate + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endDate)) {
			hql.append(" and a.issueDate <= :endDate");
			// A date-only end value is widened to the last second of that day with " 23:59:59", so
			// with <= the end day itself is included.
			params.put("endDate", endDate.length() > 10 ? endDate : endDate + " 23:59:59");
		}
		return hql;
	}

	private void appendReciever(StringBuffer hql, Map<String, Object> params, String userId) {
		if (isUserFiltered(userId)) {
			hql.append(" and a.fid in (select r.ebbId from EbbReciever r where r.userId = :userId)");
			params.put("userId", userId);
		}
	}

	private static boolean isUserFiltered(String userId) {
		// Blank input (null, empty or whitespace) or "admin" in any case, e.g. "Admin", turns
		// per-user filtering off.
		return StringUtils.isNotBlank(userId) && !StringUtils.equalsIgnoreCase(userId, "admin");
	}

	// the sort name is written into the HQL, so only a plain property name is taken
	private static void appendOrderBy(StringBuffer hql, String sortName, String sortType) {
		if (sortName == null || !sortName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			hql.append(" order by a.issueDate desc");
			return;
		}
		hql.append(" order by a.").append(sortName).append(
				StringUtils.equalsIgnoreCase(sortType, "desc") ? " desc" : " asc");
	}

	private List list(StringBuffer hql, Map<String, Object> params, Integer startRow) {
		Query query = session.createQuery(hql.toString());
		setParams(query, params);
		// A null startRow returns every row; startRow 40 returns rows 40 to 59.
		if (startRow != null) {
			query.setFirstResult(startRow);
			query.setMaxResults(PAGE_SIZE);
		}
		return query.list();
	}

	private int count(StringBuffer hql, Map<String, Object> params) {
		// The text passed in must be the "from ..." filter with no order by, since it is prefixed
		// with the count select.
		Query query = session.createQuery("select count(*) " + hql);
		setParams(query, params);
		return ((Number) query.uniqueResult()).intValue();
	}

	private static void setParams(Query query, Map<String, Object> params) {
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Only Integer values (ftype) use setInteger; every other value is cast to String, so
			// builders may put only Integer or String values in params.
			if (entry.getValue() instanceof Integer) {
				query.setInteger(entry.getKey(), (Integer) entry.getValue());
			} else {
				query.setString(entry.getKey(), (String) entry.getValue());
			}
		}
	}
}

/*
 * Builds HQL over NewBase for the draft, published-news and news-management pages and runs it in
 * the caller's Hibernate session. draftHql, issuedHql and managerHql produce the WHERE part and
 * its named parameters, so each list method and its count method share the same conditions. list
 * adds paging after appendOrderBy, and count prefixes select count(*). Parameters go into a
 * LinkedHashMap and setParams binds each one as either an Integer or a String.
 */
package com.e3.model.news;

import com.e3.db.ProxyDao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 新闻查询。status 0、1为草稿，2为已发布；列表每页20条；日期为yyyy-MM-dd，或带时间的yyyy-MM-dd HH:mm:ss
 */
public class NewsDao extends ProxyDao {

	private static final int PAGE_SIZE = 20;

	public NewsDao(Session session) {
		super(session);
	}

	/**
	 * 用户自己未删除的草稿
	 */
	public List getNewDraftList(String userId, int startRow, String sortName, String sortType, String fname,
			String startDate, String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// Drafts are matched on issueUser, so a user sees only drafts recorded under their own id.
		StringBuffer hql = draftHql(params, userId, fname, startDate, endDate);
		appendOrderBy(hql, sortName, sortType);
		return list(hql, params, startRow, PAGE_SIZE);
	}

	public int getNewDraftListCount(String userId, String fname, String startDate, String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return count(draftHql(params, userId, fname, startDate, endDate), params);
	}

	/**
	 * 已发布、未删除的新闻，ftype为空时不区分类型
	 */
	public List getNewList(String userId, int startRow, String sortName, String sortType, String fname, String ftype,
			String startDate, String endDate, String issueUser, String issueUnit) {
		return getNewList(userId, startRow, PAGE_SIZE, sortName, sortType, fname, ftype, startDate, endDate, issueUser,
				issueUnit);
	}

	public List getNewList(String userId, int startRow, int maxRow, String sortName, String sortType, String fname,
			String ftype, String startDate, String endDate, String issueUser, String issueUnit) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = issuedHql(params, fname, startDate, endDate, issueUser, issueUnit);
		if (StringUtils.isNotBlank(ftype)) {
			hql.append(" and a.ftype = :ftype");
			// A non-numeric ftype makes Integer.valueOf throw NumberFormatException.
			params.put("ftype", Integer.valueOf(ftype.trim()));
		}
		appendOrderBy(hql, sortName, sortType);
		return list(hql, params, startRow, maxRow);
	}

	public int getNewListCount(String userId, String fname, String startDate, String endDate, String issueUser,
			String issueUnit) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return count(issuedHql(params, fname, startDate, endDate, issueUser, issueUnit), params);
	}

	/**
	 * 可管理的已发布新闻：admin管理全部，其他用户管理自己发布的
	 */
	public List getNewsManagerList(String userId, int startRow, String sortName, String sortType, String fname,
			String startDate, String endDate, String issueUser, String issueUnit) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = managerHql(params, userId, fname, startDate, endDate, issueUser, issueUnit);
		appendOrderBy(hql, sortName, sortType);
		return list(hql, params, startRow, PAGE_SIZE);
	}

	public int getNewsManagerListCount(String userId, String fname, String startDate, String endDate,
			String issueUser, String issueUnit) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return count(managerHql(params, userId, fname, startDate, endDate, issueUser, issueUnit), params);
	}

	public void deleteNewBase(String fid) {
		// Deletes the row outright, unlike the isDel flag that the list queries filter on.
		Query query = session.createQuery("delete from NewBase where fid = :fid");
		query.setString("fid", fid);
		query.executeUpdate();
	}

	/**
	 * 除fid外、发布时间在startDate与endDate之间的已发布新闻，按发布时间从新到旧
	 */
	public List getNotReadNewBase(String fid, String startDate, String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = issuedHql(params, null, startDate, endDate, null, null);
		// The exclusion and the order are appended by hand, so no sortName check applies here, and
		// a maxRow of 0 below returns every match.
		hql.append(" and a.fid <> :fid order by a.issueDate desc");
		params.put("fid", fid);
		return list(hql, params, 0, 0);
	}

	private StringBuffer draftHql(Map<String, Object> params, String userId, String fname, String startDate,
			String endDate) {
		StringBuffer hql = new StringBuffer("from NewBase a where a.status in (0, 1) and a.isDel = 0");
		hql.append(" and a.issueUser = :userId");
		params.put("userId", userId);
		appendFilters(hql, params, fname, startDate, endDate, null, null);
		return hql;
	}

	private StringBuffer issuedHql(Map<String, Object> params, String fname, String startDate, String endDate,
			String issueUser, String issueUnit) {
		// Only rows with status 2 that are not deleted; each extra filter is appended with a
		// leading and.
		StringBuffer hql = new StringBuffer("from NewBase a where a.status = 2 and a.isDel = 0");
		appendFilters(hql, params, fname, startDate, endDate, issueUser, issueUnit);
		return hql;
	}

	private StringBuffer managerHql(Map<String, Object> params, String userId, String fname, String startDate,
			String endDate, String issueUser, String issueUnit) {
		StringBuffer hql = issuedHql(params, fname, startDate, endDate, issueUser, issueUnit);
		// Any case of admin, such as Admin, sees every published item. Other users get an extra
		// issueUser filter under its own parameter name, on top of any issueUser filter from the
		// page.
		if (!StringUtils.equalsIgnoreCase("admin", userId)) {
			hql.append(" and a.issueUser = :userId");
			params.put("userId", userId);
		}
		return hql;
	}

	private void appendFilters(StringBuffer hql, Map<String, Object> params, String fname, String startDate,
			String endDate, String issueUser, String issueUnit) {
		if (StringUtils.isNotBlank(fname)) {
			hql.append(" and a.fname like :fname");
			params.put("fname", "%" + fname + "%");
		}
		if (StringUtils.isNotBlank(startDate)) {
			hql.append(" and a.issueDate >= :startDate");
			// A plain yyyy-MM-dd value (10 characters) is widened to the start of that day; a
			// longer value is taken as a full timestamp as given.
			params.put("startDate", startDate.length() > 10 ? startDate : startDate + " 00:00:00");
		}
		if (StringUtils.isNotBlank(endDate)) {
			hql.append(" and a.issueDate <= :endDate");
			// Likewise, the end date gets 23:59:59 so the whole last day counts. Both dates are
			// bound as strings and compared against issueDate.
			params.put("endDate", endDate.length() > 10 ? endDate : endDate + " 23:59:59");
		}
		if (StringUtils.isNotBlank(issueUser)) {
			hql.append(" and a.issueUser = :issueUser");
			params.put("issueUser", issueUser);
		}
		if (StringUtils.isNotBlank(issueUnit)) {
			hql.append(" and a.issueUnit = :issueUnit");
			params.put("issueUnit", issueUnit);
		}
	}

	// the sort name is written into the HQL, so only a plain property name is taken
	private static void appendOrderBy(StringBuffer hql, String sortName, String sortType) {
		// Anything that is not a bare identifier, such as a.fname or a value containing a space,
		// falls back to newest issueDate first, so only a single property name ever reaches the
		// HQL.
		if (sortName == null || !sortName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			hql.append(" order by a.issueDate desc");
			return;
		}
		// Unlike the default order, the direction here is asc unless sortType is desc, ignoring
		// case.
		hql.append(" order by a.").append(sortName).append(
				StringUtils.equalsIgnoreCase(sortType, "desc") ? " desc" : " asc");
	}

	// maxRow 0: all rows from startRow
	private List list(StringBuffer hql, Map<String, Object> params, int startRow, int maxRow) {
		Query query = session.createQuery(hql.toString());
		setParams(query, params);
		// startRow applies even when maxRow is 0, so an unpaged result still skips that many rows.
		query.setFirstResult(startRow);
		if (maxRow > 0) {
			query.setMaxResults(maxRow);
		}
		return query.list();
	}

	private int count(StringBuffer hql, Map<String, Object> params) {
		Query query = session.createQuery("select count(*) " + hql);
		setParams(query, params);
		return ((Number) query.uniqueResult()).intValue();
	}

	private static void setParams(Query query, Map<String, Object> params) {
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Every value put into the maps is either an Integer (ftype) or a String, so these two
			// branches cover them all.
			if (entry.getValue() instanceof Integer) {
				query.setInteger(entry.getKey(), (Integer) entry.getValue());
			} else {
				query.setString(entry.getKey(), (String) entry.getValue());
			}
		}
	}
}

/*
 * Builds and runs HQL for customers, customer types, sharing rows and progress plans on a session
 * supplied by the caller, who also owns the transaction. The searches come in list/count pairs
 * that share a private builder. The builder appends conditions to a StringBuffer and records each
 * named parameter in a LinkedHashMap; list then adds ordering and paging, while count prefixes
 * select count(*). The DIMISSION fragment, a subquery over HrUser ids with state 0, separates the
 * customers of current staff, used by the normal searches, from those of departed staff, used by
 * the dimission searches and by the ownership check. Bulk updates and deletes run immediately
 * through executeUpdate.
 */
package com.e3.model.customer;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.CustomerBase;
import com.e3.orm.e3.CustomerNearPlan;
import com.e3.orm.e3.CustomerShare;
import com.e3.orm.e3.CustomerTypeBase;
import com.e3.pubsub.Sort;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 客户查询。删除的客户(isDel)不列出；用户能看到自己的、公共的和共享给自己的客户；
 * 离职人员(HrUser.state为false)的客户只在客户整理中列出
 */
public class CustomerDao extends ProxyDao {

	/** 客户筛选：自己的 */
	private static final String FILTER_MY = "my";
	/** 客户筛选：公共客户 */
	private static final String FILTER_PUBLIC = "public";
	/** 客户筛选：热点客户 */
	private static final String FILTER_HOT = "hot";
	/** 客户筛选：别人共享给自己的 */
	private static final String FILTER_SHARE = "share";

	/**
	 * Raw HQL fragment that refers to the alias a, so every query that embeds it must name its
	 * root entity a; it binds no parameters.
	 */
	private static final String DIMISSION = "a.userId in (select u.fid from HrUser u where u.state = 0)";

	public CustomerDao(Session session) {
		super(session);
	}

	public List<CustomerTypeBase> getCustomerTypeByUserId(String userId) {
		// Returns types ordered by name, with no paging.
		Query query = session.createQuery("from CustomerTypeBase where userId = :userId order by fname");
		query.setString("userId", userId);
		return query.list();
	}

	/**
	 * 客户所属的类型，没有时返回null
	 */
	public CustomerTypeBase getCustomerTypeByCustomerId(String customerId) {
		// A customer found in several types' customerSet yields several rows; only the first row
		// returned is used.
		Query query = session.createQuery("select t from CustomerTypeBase t join t.customerSet c where c.fid = :fid");
		query.setString("fid", customerId);
		List list = query.list();
		return list.isEmpty() ? null : (CustomerTypeBase) list.get(0);
	}

	public CustomerTypeBase getCustomerTypeByName(String name, String userId) {
		Query query = session.createQuery("from CustomerTypeBase where fname = :fname and userId = :userId");
		query.setString("fname", name);
		query.setString("userId", userId);
		List list = query.list();
		return list.isEmpty() ? null : (CustomerTypeBase) list.get(0);
	}

	/**
	 * 离职人员的客户类型
	 */
	public List<CustomerTypeBase> getDimissionPersonCustomerType() {
		return session.createQuery("from CustomerTypeBase a where " + DIMISSION + " order by a.fname").list();
	}

	public List<CustomerTypeBase> searchCustomerType(String userId, String searchName, int startRow, int maxRow,
			Sort sort) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// The same params map must go to list, because typeHql writes :userId and :searchName into
		// the HQL and records their values in the map.
		StringBuffer hql = typeHql(params, userId, searchName);
		appendOrderBy(hql, CustomerTypeBase.class, sort);
		return list(hql, params, startRow, maxRow);
	}

	public int searchCustomerTypeCount(String userId, String searchName) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Counts never get an order by, so the builder's HQL stays valid once count prefixes
		// select count(*).
		return count(typeHql(params, userId, searchName), params);
	}

	/**
	 * 该类型下未删除的客户数
	 */
	public int getCustomerCount(String typeId) {
		// Counts only customers with isDel 0 joined through the type's customerSet; an unknown
		// typeId gives 0.
		Query query = session.createQuery("select count(c) from CustomerTypeBase t join t.customerSet c"
				+ " where t.fid = :typeId and c.isDel = 0");
		query.setString("typeId", typeId);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * filterType为my、public、hot、share之一时按其筛选，否则为用户能看到的全部客户；customerType为类型id
	 */
	public List<CustomerBase> searchCustomer(String userId, String filterType, String customerType,
			String searchName, int startRow, int maxRow, Sort sort) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		StringBuffer hql = customerHql(params, userId, filterType, customerType, searchName);
		appendOrderBy(hql, CustomerBase.class, sort);
		return list(hql, params, startRow, maxRow);
	}

	public int searchCustomerCount(String userId, String filterType, String customerType, String searchName) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		return count(customerHql(params, userId, filterType, customerType, searchName), params);
	}

	/**
	 * 用户能看到的、名称首字母拼音为pinyinChar的客户
	 */
	public List<CustomerBase> searchCustomerByPinyin(String userId, String pinyinChar, int startRow, int maxRow,
			Sort sort) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		StringBuffer hql = customerHql(params, userId, null, null, null);
		// Null filter, type and name send the builder to its default branch (own, public or shared
		// customers of current staff); the pinyin condition must be appended before appendOrderBy,
		// which has to come last.
		appendPinyin(hql, params, pinyinChar);
		appendOrderBy(hql, CustomerBase.class, sort);
		return list(hql, params, startRow, maxRow);
	}

	public int searchCustomerCountByPinyin(String userId, String pinyinChar) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		StringBuffer hql = customerHql(params, userId, null, null, null);
		appendPinyin(hql, params, pinyinChar);
		return count(hql, params);
	}

	/**
	 * 离职人员的客户，filterType为public或hot时按其筛选
	 */
	public List<CustomerBase> searchDimissionPersonCustomer(String filterType, String customerType,
			String searchName, int startRow, int maxRow, Sort sort) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Unlike customerHql, dimissionHql binds no userId, so departed users' customers are
		// listed for any caller; the my and share filters add no condition here.
		StringBuffer hql = dimissionHql(params, filterType, customerType, searchName);
		appendOrderBy(hql, CustomerBase.class, sort);
		return list(hql, params, startRow, maxRow);
	}

	public int searchDimissionPersonCustomerCount(String filterType, String customerType, String searchName) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		return count(dimissionHql(params, filterType, customerType, searchName), params);
	}

	public List<CustomerBase> searchDimissionPersonCustomerByPinyin(String pinyinChar, int startRow, int maxRow,
			Sort sort) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		StringBuffer hql = dimissionHql(params, null, null, null);
		appendPinyin(hql, params, pinyinChar);
		appendOrderBy(hql, CustomerBase.class, sort);
		return list(hql, params, startRow, maxRow);
	}

	public int searchDimissionPersonCustomerCountByPinyin(String pinyinChar) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		StringBuffer hql = dimissionHql(params, null, null, null);
		appendPinyin(hql, params, pinyinChar);
		return count(hql, params);
	}

	/**
	 * 把ids中的客户的某个属性设为value
	 */
	public void updateCustomers(String[] ids, String property, Object value) {
		// property is placed into the HQL as written, so it must name a mapped property of
		// CustomerBase.
		Query query = session.createQuery("update CustomerBase set " + property + " = :value where fid in (:ids)");
		// Booleans are bound with setBoolean; any other value is cast to String, so a value of
		// another type throws ClassCastException before the update runs.
		if (value instanceof Boolean) {
			query.setBoolean("value", (Boolean) value);
		} else {
			query.setString("value", (String) value);
		}
		query.setParameterList("ids", ids);
		// executeUpdate writes straight to the table; CustomerBase objects already loaded in this
		// session keep their old values.
		query.executeUpdate();
	}

	/**
	 * ids中userId不能改的客户数：不是userId的、不是离职人员的，withShared时也不是公共的或共享给userId的客户
	 */
	public int countCustomersNotOf(String[] ids, String userId, boolean withShared) {
		// A customer is not counted when userId owns it or its owner is a departed user;
		// withShared also lets public customers and those shared to userId through. Unknown ids
		// match no row and add nothing: for ids a, b, c where a is owned by userId, b by an active
		// other user and c does not exist, the result is 1. isDel is not tested.
		Query query = session.createQuery("select count(*) from CustomerBase a where a.fid in (:ids) and not (a.userId = :userId or "
				+ DIMISSION + (withShared ? " or a.isPublic = 1 or a.fid in (select s.customerId from CustomerShare s where s.userId = :userId)" : "") + ")");
		query.setParameterList("ids", ids);
		query.setString("userId", userId);
		return ((Number) query.uniqueResult()).intValue();
	}

	public void deleteCustomerShare(String customerId) {
		// Removes every sharing row of the customer at once; CustomerProxy.shareCustomer inserts
		// the new rows afterwards.
		Query query = session.createQuery("delete from CustomerShare where customerId = :customerId");
		query.setString("customerId", customerId);
		query.executeUpdate();
	}

	public List<CustomerShare> getCustomerShare(String customerId) {
		Query query = session.createQuery("from CustomerShare where customerId = :customerId");
		query.setString("customerId", customerId);
		return query.list();
	}

	/**
	 * 客户当前的进展计划，没有时返回null
	 */
	public CustomerNearPlan getLastNearPlanByCustomer(String customerId) {
		Query query = session.createQuery("from CustomerNearPlan where customerId = :customerId and isCurrent = 1"
				+ " order by nearDate desc");
		query.setString("customerId", customerId);
		// Among plans flagged isCurrent, the one with the latest nearDate is taken;
		// setMaxResults(1) limits the fetch to that row.
		query.setMaxResults(1);
		List list = query.list();
		return list.isEmpty() ? null : (CustomerNearPlan) list.get(0);
	}

	/**
	 * 客户原有的进展计划不再是当前计划
	 */
	public void clearCurrentNearPlan(String customerId) {
		// Resets the flag on every plan of the customer, including plans already at 0.
		Query query = session.createQuery("update CustomerNearPlan set isCurrent = 0 where customerId = :customerId");
		query.setString("customerId", customerId);
		query.executeUpdate();
	}

	public List<CustomerBase> getCustomers(String[] ids) {
		// ids must hold at least one element for the in list; CustomerProxy.getCustomers returns
		// early on empty input.
		Query query = session.createQuery("from CustomerBase where fid in (:ids) order by fname");
		query.setParameterList("ids", ids);
		return query.list();
	}

	private StringBuffer typeHql(Map<String, String> params, String userId, String searchName) {
		StringBuffer hql = new StringBuffer("from CustomerTypeBase a where a.userId = :userId");
		params.put("userId", userId);
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			// searchName is wrapped in % on both sides, so "abc" matches any name containing abc;
			// a blank name adds neither a condition nor a parameter.
			params.put("searchName", "%" + searchName + "%");
		}
		return hql;
	}

	private StringBuffer customerHql(Map<String, String> params, String userId, String filterType,
			String customerType, String searchName) {
		// Every customer search starts from undeleted customers whose owner is not a departed
		// user, whatever the filter.
		StringBuffer hql = new StringBuffer("from CustomerBase a where a.isDel = 0 and not (").append(DIMISSION).append(")");
		// The sharing subquery reuses :userId, so one binding serves both the owner test and the
		// share test.
		String shared = "a.fid in (select s.customerId from CustomerShare s where s.userId = :userId)";
		// my and share each replace the visibility condition. Any other filterType, including null
		// or an unknown word, starts from own, public or shared customers, and public or hot then
		// narrows that set.
		if (FILTER_MY.equals(filterType)) {
			hql.append(" and a.userId = :userId");
		} else if (FILTER_SHARE.equals(filterType)) {
			hql.append(" and ").append(shared);
		} else {
			hql.append(" and (a.userId = :userId or a.isPublic = 1 or ").append(shared).append(")");
			if (FILTER_PUBLIC.equals(filterType)) {
				hql.append(" and a.isPublic = 1");
			} else if (FILTER_HOT.equals(filterType)) {
				hql.append(" and a.isHot = 1");
			}
		}
		// userId is recorded on every branch because each branch writes :userId into the HQL.
		params.put("userId", userId);
		appendTypeAndName(hql, params, customerType, searchName);
		return hql;
	}

	private StringBuffer dimissionHql(Map<String, String> params, String filterType, String customerType,
			String searchName) {
		StringBuffer hql = new StringBuffer("from CustomerBase a where a.isDel = 0 and ").append(DIMISSION);
		if (FILTER_PUBLIC.equals(filterType)) {
			hql.append(" and a.isPublic = 1");
		} else if (FILTER_HOT.equals(filterType)) {
			hql.append(" and a.isHot = 1");
		}
		appendTypeAndName(hql, params, customerType, searchName);
		return hql;
	}

	private void appendTypeAndName(StringBuffer hql, Map<String, String> params, String customerType,
			String searchName) {
		if (StringUtils.isNotBlank(customerType)) {
			// The type filter is a subquery over the type's customerSet, with the type id bound as
			// typeId.
			hql.append(" and a.fid in (select c.fid from CustomerTypeBase t join t.customerSet c where t.fid = :typeId)");
			params.put("typeId", customerType);
		}
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and a.fname like :searchName");
			params.put("searchName", "%" + searchName + "%");
		}
	}

	private void appendPinyin(StringBuffer hql, Map<String, String> params, String pinyinChar) {
		hql.append(" and lower(a.indexChar) = :pinyinChar");
		// Trimming and lowercasing match lower(a.indexChar): " B " becomes "b", and null becomes
		// an empty string.
		params.put("pinyinChar", StringUtils.lowerCase(StringUtils.trimToEmpty(pinyinChar)));
	}

	// only a mapped property of the listed class is written into the HQL as sort name
	private void appendOrderBy(StringBuffer hql, Class clazz, Sort sort) {
		String[] names = session.getSessionFactory().getClassMetadata(clazz).getPropertyNames();
		String sortName = sort == null ? null : sort.getSortName();
		// If sort is null, or its name is not among the class's mapped property names, ordering
		// falls back to fname. The direction is desc only when sortType equals desc ignoring case,
		// otherwise asc; a Sort named fname with type DESC appends order by a.fname desc.
		if (!ArrayUtils.contains(names, sortName)) {
			sortName = "fname";
		}
		hql.append(" order by a.").append(sortName).append(
				sort != null && StringUtils.equalsIgnoreCase(sort.getSortType(), "desc") ? " desc" : " asc");
	}

	private List list(StringBuffer hql, Map<String, String> params, int startRow, int maxRow) {
		Query query = session.createQuery(hql.toString());
		setParams(query, params);
		// startRow is the zero-based first row and maxRow the page size; both go to Hibernate
		// unchanged.
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	private int count(StringBuffer hql, Map<String, String> params) {
		// This prefix works only because every builder's HQL starts with from and carries no order
		// by.
		Query query = session.createQuery("select count(*) " + hql);
		setParams(query, params);
		return ((Number) query.uniqueResult()).intValue();
	}

	private static void setParams(Query query, Map<String, String> params) {
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Every recorded entry is bound as a string, so each key must appear as a named
			// parameter in the HQL and each named parameter needs an entry; otherwise Hibernate
			// throws when binding or running the query.
			query.setString(entry.getKey(), entry.getValue());
		}
	}
}

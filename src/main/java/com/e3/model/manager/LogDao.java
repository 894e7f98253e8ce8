/*
 * Builds and runs HQL over login records (LogUserIo) and operation records (LogUserOperate) in the
 * session the DAO was created with. Search methods assemble HQL in a StringBuffer and collect
 * named parameters in a map. appendVisitWhere and appendTimeRange add the filters, appendOrderBy
 * picks the sort through the HAND_SORTS or VISIT_SORTS whitelist, and list binds the map and
 * applies paging. The visit list and its count share appendVisitWhere, so both see the same rows.
 * Transactions and closing the session are left to the caller.
 */
package com.e3.model.manager;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.LogUserIo;
import com.e3.orm.e3.LogUserOperate;
import com.e3.utils.CommonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 登录日志(LogUserIo)与操作日志(LogUserOperate)
 */
public class LogDao extends ProxyDao {

	// 页面上的排序列 -> 实体属性，其余列按默认排序
	private static final Map<String, String> HAND_SORTS = new HashMap<String, String>();
	private static final Map<String, String> VISIT_SORTS = new HashMap<String, String>();
	static {
		// Keys are the column names the page sends and values are entity properties, so the page's
		// handType column sorts by ftype.
		HAND_SORTS.put("operateTime", "operateTime");
		HAND_SORTS.put("handType", "ftype");
		HAND_SORTS.put("operateState", "operateState");
		HAND_SORTS.put("operateDes", "operateDes");
		HAND_SORTS.put("ip", "ip");
		VISIT_SORTS.put("inTime", "inTime");
		VISIT_SORTS.put("outTime", "outTime");
		VISIT_SORTS.put("account", "account");
		VISIT_SORTS.put("ioClient", "ioClient");
		VISIT_SORTS.put("ip", "ip");
		VISIT_SORTS.put("outReason", "outReason");
	}

	public LogDao(Session session) {
		super(session);
	}

	public void save(Object obj) throws HibernateException {
		this.session.save(obj);
	}

	/**
	 * Bulk update that stamps the current time and the given reason on the record whose fid is
	 * ioId; an unknown ioId updates no rows and raises no error.
	 */
	public void logout(String ioId, int outReason) throws HibernateException {
		Query query = this.session.createQuery("update LogUserIo set outTime=:outTime,outReason=:outReason where fid=:fid");
		query.setTimestamp("outTime", new Date());
		query.setInteger("outReason", outReason);
		query.setString("fid", ioId);
		query.executeUpdate();
	}

	/**
	 * 操作日志，searchName匹配操作人的姓名或ID，handType为操作类型(ftype)
	 */
	public List<LogUserOperate> getHandLog(String searchName, String startTime, String endTime,
			String handType, String sortName, String sortType, int startRow, int maxRow) throws HibernateException {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuffer hql = new StringBuffer("from LogUserOperate a where 1=1");
		// The same :searchName parameter appears twice in the HQL but is bound once, and the %...%
		// wrapping makes it a substring match on userId or on the user's name.
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and (a.userId like :searchName or a.userId in (select u.fid from HrUser u where u.fname like :searchName))");
			params.put("searchName", "%" + searchName + "%");
		}
		appendTimeRange(hql, params, "a.operateTime", startTime, endTime);
		if (StringUtils.isNotBlank(handType)) {
			hql.append(" and a.ftype=:ftype");
			// A non-numeric handType makes Integer.valueOf throw NumberFormatException before any
			// query runs.
			params.put("ftype", Integer.valueOf(handType.trim()));
		}
		// An unknown or null sortName gets null from the map, so the order falls back to
		// operateTime descending.
		appendOrderBy(hql, HAND_SORTS.get(sortName), "operateTime", sortType);
		return list(hql, params, startRow, maxRow);
	}

	/**
	 * 登录日志（只含有用户的记录），searchName匹配账号或姓名
	 */
	public List<LogUserIo> searchVisitLog(String searchName, String startTime, String endTime,
			String sortName, String sortType, int startRow, int maxRow) throws HibernateException {
		Map<String, Object> params = new HashMap<String, Object>();
		// WHERE is already written here, so appendVisitWhere must add its first condition without
		// a leading and.
		StringBuffer hql = new StringBuffer("from LogUserIo a where ");
		appendVisitWhere(hql, params, searchName, startTime, endTime);
		appendOrderBy(hql, VISIT_SORTS.get(sortName), "inTime", sortType);
		return list(hql, params, startRow, maxRow);
	}

	public int searchVisitLogCount(String searchName, String startTime, String endTime) throws HibernateException {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuffer hql = new StringBuffer("select count(a.fid) from LogUserIo a where ");
		appendVisitWhere(hql, params, searchName, startTime, endTime);
		Query query = this.session.createQuery(hql.toString());
		query.setProperties(params);
		// The count arrives as a Number, so it is narrowed to int through Number rather than cast
		// to a specific type.
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 每个用户最后一次成功登录的记录
	 */
	public List<LogUserIo> getLastLogons() throws HibernateException {
		// The correlated subquery keeps, for each user, the successful logons whose inTime equals
		// that user's latest one; two logons sharing that time both come back.
		String hql = "from LogUserIo a where a.ioState=1 and a.inTime=(select max(b.inTime) from LogUserIo b where b.userId=a.userId and b.ioState=1)";
		return this.session.createQuery(hql).list();
	}

	/**
	 * 每个用户成功登录的次数：[userId, count]
	 */
	public List<Object[]> getLogonCounts() throws HibernateException {
		String hql = "select a.userId,count(a.fid) from LogUserIo a where a.ioState=1 group by a.userId";
		return this.session.createQuery(hql).list();
	}

	private void appendVisitWhere(StringBuffer hql, Map<String, Object> params, String searchName,
			String startTime, String endTime) {
		// 登录失败且账号不存在的记录没有userId，页面无法显示其用户
		hql.append("a.userId is not null");
		if (StringUtils.isNotBlank(searchName)) {
			hql.append(" and (a.account like :searchName or a.userId in (select u.fid from HrUser u where u.fname like :searchName))");
			params.put("searchName", "%" + searchName + "%");
		}
		appendTimeRange(hql, params, "a.inTime", startTime, endTime);
	}

	// startTime、endTime为yyyy-MM-dd，结束日期当天包含在内；无法识别的日期不作条件
	private void appendTimeRange(StringBuffer hql, Map<String, Object> params, String property,
			String startTime, String endTime) {
		Date start = CommonUtils.string2Date(startTime, "yyyy-MM-dd");
		if (start != null) {
			hql.append(" and ").append(property).append(">=:startTime");
			params.put("startTime", start);
		}
		Date end = CommonUtils.string2Date(endTime, "yyyy-MM-dd");
		if (end != null) {
			hql.append(" and ").append(property).append("<:endTime");
			// The end bound is exclusive and one day past endTime, so every record made during the
			// end day itself is still included.
			params.put("endTime", DateUtils.addDays(end, 1));
		}
	}

	private void appendOrderBy(StringBuffer hql, String property, String defaultProperty, String sortType) {
		if (property == null) {
			// The default column always sorts descending; a whitelisted column honours sortType,
			// and anything other than asc, in any case, means desc.
			hql.append(" order by a.").append(defaultProperty).append(" desc");
		} else {
			hql.append(" order by a.").append(property)
					.append(StringUtils.equalsIgnoreCase(sortType, "asc") ? " asc" : " desc");
		}
	}

	private List list(StringBuffer hql, Map<String, Object> params, int startRow, int maxRow) {
		Query query = this.session.createQuery(hql.toString());
		query.setProperties(params);
		// A maxRow of zero or less turns paging off completely, ignoring startRow, and returns
		// every matching row.
		if (maxRow > 0) {
			query.setFirstResult(startRow);
			query.setMaxResults(maxRow);
		}
		return query.list();
	}
}

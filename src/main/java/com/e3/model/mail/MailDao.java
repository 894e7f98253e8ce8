/*
 * Builds HQL for external mail accounts, inbox, outbox and drafts. Box queries share one pipeline:
 * inboxHql or outboxHql starts the text with the box's fixed clauses. appendFilters then adds the
 * owner and optional filters while putting each bound value into a params map under its
 * placeholder name. Finally, list or count creates the Query and binds the map through setParams.
 * Count queries prefix "select count(*)" to the same text, so only the list paths call
 * appendOrderBy.
 */
package com.e3.model.mail;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.MailConfig;
import com.e3.orm.e3.MailInbox;
import com.e3.orm.e3.MailOutbox;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 外部邮件的帐号、收件箱、发件箱和草稿查询。为null的条件不参与查询，彻底删除(isrealdel)的邮件不列出；
 * 开始日期含当天(时间)，结束日期不含：yyyy-MM-dd按当天0点，或带时间的yyyy-MM-dd HH:mm:ss；
 * 起始行、行数为null时不限
 */
public class MailDao extends ProxyDao {

	public MailDao(Session session) {
		super(session);
	}

	public void saveObject(Object obj) {
		session.save(obj);
	}

	public void saveOrUpdateObject(Object obj) {
		session.saveOrUpdate(obj);
	}

	/**
	 * 用户的邮件帐号数，smtpflag不为null时只算可(true)或不可(false)直接发信的帐号
	 */
	public int getMailConfigCountByUserId(String userId, Boolean smtpflag) {
		// Same where clause as the list below; configQuery leaves out the order by for this count
		// form.
		Query query = configQuery("select count(*) from MailConfig", userId, smtpflag);
		return ((Number) query.uniqueResult()).intValue();
	}

	public List<MailConfig> getMailConfigListByUserId(String userId, Boolean smtpflag) {
		return configQuery("from MailConfig", userId, smtpflag).list();
	}

	/**
	 * 用户帐号中最大的排序号，没有帐号时为0
	 */
	public int getMailConfigOrderNumbyUserId(String userId) {
		Query query = session.createQuery("select max(ordernum) from MailConfig where userid = :userId");
		query.setString("userId", userId);
		Number max = (Number) query.uniqueResult();
		return max == null ? 0 : max.intValue();
	}

	/**
	 * select sets the mode: text starting with "select" is treated as an aggregate and gets no
	 * order by, while "from MailConfig" is ordered by ordernum.
	 */
	private Query configQuery(String select, String userId, Boolean smtpflag) {
		StringBuffer hql = new StringBuffer(select).append(" where userid = :userId");
		if (smtpflag != null) {
			// The smtpflag argument is matched against the defaultflag column.
			hql.append(" and defaultflag = :smtpflag");
		}
		if (!select.startsWith("select")) {
			hql.append(" order by ordernum");
		}
		Query query = session.createQuery(hql.toString());
		query.setString("userId", userId);
		if (smtpflag != null) {
			query.setBoolean("smtpflag", smtpflag);
		}
		return query;
	}

	public List<MailInbox> getMailInbox(String userId, String mailaccount, Boolean isread, String mailtitle,
			String startDate, String endDate, Boolean isStar, Boolean isdel, String sortName, String sortType,
			Integer startRow, Integer count) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = inboxHql(params, userId, mailaccount, isread, mailtitle, startDate, endDate, isStar, isdel);
		// Without a valid sort name, the inbox lists newest received mail first.
		appendOrderBy(hql, sortName, sortType, "receivedate");
		return list(hql, params, startRow, count);
	}

	/**
	 * 收件箱中收信时间在startDate(含)与endDate(不含)之间的邮件
	 */
	public List<MailInbox> getSectionMailInbox(String userId, String mailaccount, Boolean isread, String mailtitle,
			String startDate, String endDate, Boolean isStar, Boolean isdel, String sortName, String sortType,
			Integer startRow, Integer count) {
		// Identical to getMailInbox; the start-inclusive, end-exclusive date window is applied by
		// appendFilters.
		return getMailInbox(userId, mailaccount, isread, mailtitle, startDate, endDate, isStar, isdel, sortName,
				sortType, startRow, count);
	}

	/**
	 * 收件箱中加了标签的邮件
	 */
	public List<MailInbox> getMailInboxInTag(String userId, String mailaccount, String mailtitle, String startDate,
			String endDate, Boolean isStar, Boolean isdel, String sortName, String sortType, Integer startRow,
			Integer count) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// isread is passed as null here, so both read and unread tagged mail are listed.
		StringBuffer hql = inboxHql(params, userId, mailaccount, null, mailtitle, startDate, endDate, isStar, isdel);
		hql.append(" and a.fid in (select v.mailId from InMailTagVolver v)");
		appendOrderBy(hql, sortName, sortType, "receivedate");
		return list(hql, params, startRow, count);
	}

	public int getMailInboxCount(String userId, String mailaccount, String mailtitle, String startDate,
			String endDate, Boolean isStar, Boolean isDel, Boolean isRead) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// Unlike the list methods, isRead comes last in this signature and is moved into
		// inboxHql's isread slot.
		return count(inboxHql(params, userId, mailaccount, isRead, mailtitle, startDate, endDate, isStar, isDel),
				params);
	}

	/**
	 * 发件箱(不含草稿)，日期按保存时间
	 */
	public List<MailOutbox> getMailOutbox(String userId, String mailaccount, String mailtitle, String startDate,
			String endDate, Boolean isStar, Boolean isDel, String sortName, String sortType, Integer startRow,
			Integer count) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// false selects isdraft = 0, so drafts never appear in the outbox list or its counts.
		StringBuffer hql = outboxHql(params, false, userId, mailaccount, mailtitle, startDate, endDate, isStar, isDel);
		appendOrderBy(hql, sortName, sortType, "savedate");
		return list(hql, params, startRow, count);
	}

	/**
	 * 发件箱中加了标签的邮件
	 */
	public List<MailOutbox> getMailOutboxInTag(String userId, String mailaccount, String mailtitle,
			String startDate, String endDate, Boolean isStar, Boolean isDel, String sortName, String sortType,
			Integer startRow, Integer count) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		StringBuffer hql = outboxHql(params, false, userId, mailaccount, mailtitle, startDate, endDate, isStar, isDel);
		hql.append(" and a.fid in (select v.mailId from InMailTagVolver v)");
		appendOrderBy(hql, sortName, sortType, "savedate");
		return list(hql, params, startRow, count);
	}

	public int getMailOutboxCount(String userId, String mailaccount, String mailtitle, String startDate,
			String endDate, Boolean isStar, Boolean isDel) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return count(outboxHql(params, false, userId, mailaccount, mailtitle, startDate, endDate, isStar, isDel),
				params);
	}

	/**
	 * 草稿箱，从startRow起20封
	 */
	public List<MailOutbox> getMailOutboxDraft(String userId, String mailaccount, String mailtitle,
			String startDate, String endDate, String sortName, String sortType, Integer startRow) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// isStar and isDel are null for drafts, so starred and deleted flags are not filtered.
		StringBuffer hql = outboxHql(params, true, userId, mailaccount, mailtitle, startDate, endDate, null, null);
		appendOrderBy(hql, sortName, sortType, "savedate");
		// Drafts page at a fixed 20 rows when startRow is given; a null startRow returns every
		// draft.
		return list(hql, params, startRow, startRow == null ? null : 20);
	}

	public int getMailOutboxDraftCount(String userId, String mailaccount, String mailtitle, String startDate,
			String endDate) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		return count(outboxHql(params, true, userId, mailaccount, mailtitle, startDate, endDate, null, null), params);
	}

	/**
	 * 删除邮件的所有标签
	 */
	public void delMailTag(String mailId) {
		// As an HQL bulk delete this runs directly in the database and does not touch
		// InMailTagVolver objects already loaded in this session.
		Query query = session.createQuery("delete from InMailTagVolver where mailId = :mailId");
		query.setString("mailId", mailId);
		query.executeUpdate();
	}

	private StringBuffer inboxHql(Map<String, Object> params, String userId, String mailaccount, Boolean isread,
			String mailtitle, String startDate, String endDate, Boolean isStar, Boolean isdel) {
		StringBuffer hql = new StringBuffer("from MailInbox a where a.isrealdel = 0");
		appendFilters(hql, params, userId, mailaccount, mailtitle, "receivedate", startDate, endDate, isStar, isdel);
		if (isread != null) {
			hql.append(" and a.isread = :isread");
			params.put("isread", isread);
		}
		return hql;
	}

	private StringBuffer outboxHql(Map<String, Object> params, boolean isdraft, String userId, String mailaccount,
			String mailtitle, String startDate, String endDate, Boolean isStar, Boolean isDel) {
		StringBuffer hql = new StringBuffer("from MailOutbox a where a.isrealdel = 0 and a.isdraft = ").append(
				isdraft ? 1 : 0);
		appendFilters(hql, params, userId, mailaccount, mailtitle, "savedate", startDate, endDate, isStar, isDel);
		return hql;
	}

	private void appendFilters(StringBuffer hql, Map<String, Object> params, String userId, String mailaccount,
			String mailtitle, String dateName, String startDate, String endDate, Boolean isStar, Boolean isDel) {
		// The owner clause is always added, while every other filter applies only when its value
		// is non-empty or non-null.
		hql.append(" and a.userid = :userId");
		params.put("userId", userId);
		if (StringUtils.isNotEmpty(mailaccount)) {
			hql.append(" and a.mailaccount = :mailaccount");
			params.put("mailaccount", mailaccount);
		}
		if (StringUtils.isNotEmpty(mailtitle)) {
			hql.append(" and a.mailtitle like :mailtitle");
			// Substring match: "report" is bound as "%report%".
			params.put("mailtitle", "%" + mailtitle + "%");
		}
		if (StringUtils.isNotEmpty(startDate)) {
			hql.append(" and a.").append(dateName).append(" >= :startDate");
			// A ten-character yyyy-MM-dd start becomes the start of that day; longer values are
			// bound unchanged.
			params.put("startDate", startDate.length() > 10 ? startDate : startDate + " 00:00:00");
		}
		if (StringUtils.isNotEmpty(endDate)) {
			hql.append(" and a.").append(dateName).append(" < :endDate");
			// The end bound is exclusive, and a date-only value becomes 00:00:00 of that same day,
			// so mail from the end day itself falls outside the range.
			params.put("endDate", endDate.length() > 10 ? endDate : endDate + " 00:00:00");
		}
		if (isStar != null) {
			hql.append(" and a.isstar = :isStar");
			params.put("isStar", isStar);
		}
		if (isDel != null) {
			hql.append(" and a.isdel = :isDel");
			params.put("isDel", isDel);
		}
	}

	// the sort name is written into the HQL, so only a plain property name is taken
	private static void appendOrderBy(StringBuffer hql, String sortName, String sortType, String defaultName) {
		// The fallback column comes from the caller: receivedate for the inbox, savedate for the
		// outbox and drafts.
		if (sortName == null || !sortName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			hql.append(" order by a.").append(defaultName).append(" desc");
			return;
		}
		hql.append(" order by a.").append(sortName).append(
				StringUtils.equalsIgnoreCase(sortType, "desc") ? " desc" : " asc");
	}

	private List list(StringBuffer hql, Map<String, Object> params, Integer startRow, Integer count) {
		Query query = session.createQuery(hql.toString());
		setParams(query, params);
		// startRow and count apply independently: count alone limits from the first row, and
		// startRow alone skips rows with no limit. startRow 20 with count 20 gives rows 20 to 39.
		if (startRow != null) {
			query.setFirstResult(startRow);
		}
		if (count != null) {
			query.setMaxResults(count);
		}
		return query.list();
	}

	private int count(StringBuffer hql, Map<String, Object> params) {
		// The text passed in must start with "from" and carry no order by.
		Query query = session.createQuery("select count(*) " + hql);
		setParams(query, params);
		return ((Number) query.uniqueResult()).intValue();
	}

	private static void setParams(Query query, Map<String, Object> params) {
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Boolean filters (isread, isStar, isDel) use setBoolean; every other value is cast to
			// String, so params may hold only Boolean or String.
			if (entry.getValue() instanceof Boolean) {
				query.setBoolean(entry.getKey(), (Boolean) entry.getValue());
			} else {
				query.setString(entry.getKey(), (String) entry.getValue());
			}
		}
	}
}

/*
 * Runs HQL on AttentionBase through the session that ProxyDao holds. It gives a filtered, paged
 * list sorted newest first, the newest single match, the neighbours of one reminder within the
 * same user, and a bulk delete of a user's reminders.
 */
package com.e3.model.attention;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.AttentionBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 提醒的查询，列表按发送时间从新到旧排列
 */
public class AttentionDao extends ProxyDao {

	public AttentionDao(Session session) {
		super(session);
	}

	/**
	 * 按条件查询提醒，空的条件不参与查询；标题、摘要、内容按包含匹配，日期为yyyy-MM-dd HH:mm:ss
	 */
	public List<AttentionBase> getAttentionList(String title, String messagetype, String userid, String senderid,
			String startDate, String endDate, String memo, String content, int startRow, int maxRow) {
		// With "1=1" in place, every optional filter can start with " and", so any mix of present
		// conditions still forms valid HQL.
		StringBuffer hql = new StringBuffer("from AttentionBase where 1=1");
		if (StringUtils.isNotEmpty(title)) {
			hql.append(" and title like :title");
		}
		if (StringUtils.isNotEmpty(messagetype)) {
			hql.append(" and messagetype = :messagetype");
		}
		if (StringUtils.isNotEmpty(userid)) {
			hql.append(" and userid = :userid");
		}
		if (StringUtils.isNotEmpty(senderid)) {
			hql.append(" and senderid = :senderid");
		}
		if (StringUtils.isNotEmpty(startDate)) {
			// Both date bounds are inclusive and are bound as strings, so the database converts
			// the text when it compares it with senddate.
			hql.append(" and senddate >= :startDate");
		}
		if (StringUtils.isNotEmpty(endDate)) {
			hql.append(" and senddate <= :endDate");
		}
		if (StringUtils.isNotEmpty(memo)) {
			hql.append(" and memo like :memo");
		}
		if (StringUtils.isNotEmpty(content)) {
			hql.append(" and content like :content");
		}
		hql.append(" order by senddate desc");
		Query query = session.createQuery(hql.toString());
		// Each parameter is bound under the same test that added its placeholder, so a new filter
		// needs both blocks; Hibernate fails on an unset or unknown parameter.
		if (StringUtils.isNotEmpty(title)) {
			query.setString("title", "%" + title + "%");
		}
		if (StringUtils.isNotEmpty(messagetype)) {
			query.setString("messagetype", messagetype);
		}
		if (StringUtils.isNotEmpty(userid)) {
			query.setString("userid", userid);
		}
		if (StringUtils.isNotEmpty(senderid)) {
			query.setString("senderid", senderid);
		}
		if (StringUtils.isNotEmpty(startDate)) {
			query.setString("startDate", startDate);
		}
		if (StringUtils.isNotEmpty(endDate)) {
			query.setString("endDate", endDate);
		}
		if (StringUtils.isNotEmpty(memo)) {
			query.setString("memo", "%" + memo + "%");
		}
		if (StringUtils.isNotEmpty(content)) {
			query.setString("content", "%" + content + "%");
		}
		// startRow is zero-based: page 3 at 10 rows per page is startRow 20, maxRow 10.
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * 同一用户的上一条(比当前新的最近一条)提醒
	 */
	public AttentionBase getPreAttention(AttentionBase attention) {
		return getNeighbour(attention, ">", "asc");
	}

	/**
	 * 同一用户的下一条(比当前旧的最近一条)提醒
	 */
	public AttentionBase getNextAttention(AttentionBase attention) {
		return getNeighbour(attention, "<", "desc");
	}

	// same send time: the fid decides the order, so equal times do not loop or skip
	private AttentionBase getNeighbour(AttentionBase attention, String compare, String direction) {
		// For the next reminder this reads senddate < t or (senddate = t and fid < f), ordered by
		// senddate desc, fid desc, so the first row is the nearest older one; the previous
		// reminder mirrors this with > and asc.
		String hql = "from AttentionBase where userid = :userid and (senddate " + compare + " :senddate"
				+ " or (senddate = :senddate and fid " + compare + " :fid)) order by senddate " + direction
				+ ", fid " + direction;
		Query query = session.createQuery(hql);
		query.setString("userid", attention.getUserid());
		query.setTimestamp("senddate", attention.getSenddate());
		query.setString("fid", attention.getFid());
		query.setMaxResults(1);
		List list = query.list();
		// The result is null when the reminder is the newest or oldest of its user, in the
		// direction asked for.
		return list.isEmpty() ? null : (AttentionBase) list.get(0);
	}

	/**
	 * 最新的一条提醒，没有时返回null
	 */
	public AttentionBase getCurAttention(String messagetype, String userid, String senderid) {
		// Only the type, user and sender filters apply, and in a list sorted newest first the
		// single row of a one-row page is the latest.
		List<AttentionBase> list = getAttentionList(null, messagetype, userid, senderid, null, null, null, null, 0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 删除用户的所有提醒
	 */
	public void deleteUserAttention(String userId) {
		Query query = session.createQuery("delete from AttentionBase where userid = :userid");
		query.setString("userid", userId);
		// A bulk HQL delete bypasses objects already loaded in this session, so it does not change
		// them.
		query.executeUpdate();
	}
}

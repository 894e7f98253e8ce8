/*
 * Reads and stores messages in one user's copy of a conversation with another party, paging that
 * history and counting it with the same filter.
 */
package com.renvefen.dao;

import com.e3.db.ProxyDao;
import com.renvefen.hbm.UserMessage;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 管理用户消息的Dao
 * 
 */
public class MatchMessageDao extends ProxyDao {

	public MatchMessageDao(Session session) {
		super(session);
	}

	/**
	 * toId is matched against both receiver and sender, and pages hold 20 rows in receive-date
	 * order, so startRow 40 returns rows 41 to 60.
	 */
	public List<UserMessage> getOldMessage(String dateTime, int startRow, String toId, String userId)
	        throws HibernateException {
		StringBuffer hql = new StringBuffer("from UserMessage where (toId=:toId or fromId=:fromId) and userId=:userId");
		hql.append(" order by recieveDate asc");
		Query query = session.createQuery(hql.toString());
		query.setString("toId", toId);
		query.setString("fromId", toId);
		query.setString("userId", userId);
		query.setMaxResults(20);
		query.setFirstResult(startRow);
		return query.list();
	}

	/**
	 * Uses the same filter as getOldMessage, and parsing the count's string form yields an int
	 * whatever numeric type the query returns.
	 */
	public int getMessageCount(String userId, String currUserId) throws HibernateException {
		String hql = "select count(*) from UserMessage where (toId=:toId or fromId=:fromId) and userId=:userId";
		Query query = session.createQuery(hql);
		query.setString("toId", userId);
		query.setString("fromId", userId);
		query.setString("userId", currUserId);
		int count = Integer.parseInt(query.uniqueResult().toString());
		return count;
	}

	public void saveUserMessage(UserMessage message) throws HibernateException {
		session.save(message);
	}

}

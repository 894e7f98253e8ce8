/*
 * Counts shared activity between two users, with each method issuing one aggregate HQL query.
 * Mail, meeting and poll counts go through the count helper, which binds :careUserId and :userId,
 * so any query passed to it must use both names. The collaboration count binds its own four
 * parameters for substring matching.
 */
package com.e3.model.employee;

import com.e3.db.ProxyDao;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 当前用户(userId)与所关注人员(careUserId)之间的往来数量
 */
public class EmployeeDao extends ProxyDao {

	public EmployeeDao(Session session) {
		super(session);
	}

	/**
	 * 两人之间互发的内部邮件数
	 */
	public int getMailRelation(String careUserId, String userId) {
		String hql = "select count(*) from InMailInVolver where (userId = :careUserId and recieverId = :userId)"
				+ " or (userId = :userId and recieverId = :careUserId)";
		return count(hql, careUserId, userId);
	}

	/**
	 * 两人都被邀请的会议数
	 */
	public int getMeetRelation(String careUserId, String userId) {
		// This self-join of the invite table on meetId uses count(distinct), so a meeting with
		// duplicate invite rows is counted once.
		String hql = "select count(distinct a.meetId) from MeetSendUsers a, MeetSendUsers b"
				+ " where a.meetId = b.meetId and a.userId = :careUserId and b.userId = :userId";
		return count(hql, careUserId, userId);
	}

	/**
	 * 两人都参与(创建或被加入)的协作事项数
	 */
	public int getCooperateCount(String careUserId, String userId) {
		String hql = "select count(*) from CoordinatorBase where isdel = 0"
				+ " and (creater = :careUserId or userids like :careUserLike)"
				+ " and (creater = :userId or userids like :userLike)";
		Query query = session.createQuery(hql);
		query.setString("careUserId", careUserId);
		// userids is matched by substring on both sides, e.g. id "u1" is bound as "%u1%".
		query.setString("careUserLike", "%" + careUserId + "%");
		query.setString("userId", userId);
		query.setString("userLike", "%" + userId + "%");
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 两人都参与的调查数
	 */
	public int getPollCount(String careUserId, String userId) {
		String hql = "select count(distinct a.pollId) from PollUser a, PollUser b"
				+ " where a.pollId = b.pollId and a.userId = :careUserId and b.userId = :userId";
		return count(hql, careUserId, userId);
	}

	private int count(String hql, String careUserId, String userId) {
		Query query = session.createQuery(hql);
		query.setString("careUserId", careUserId);
		query.setString("userId", userId);
		return ((Number) query.uniqueResult()).intValue();
	}
}

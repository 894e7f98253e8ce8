/*
 * Runs the same group queries as MatchGroupDao, plus a delete that takes one user out of every
 * group a given creator owns. Values are bound as named parameters. Bulk deletes act at once,
 * while save, update and delete only register objects with the session.
 */
package com.renvefen.dao;

import com.e3.db.ProxyDao;
import com.renvefen.hbm.GroupBase;
import com.renvefen.hbm.GroupUser;
import com.renvefen.hbm.GroupVersion;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 匹配的群Dao，这里的增，删，改操作最后都需要commit，不然无效
 * 
 */
public class ZipperGroupDao extends ProxyDao {

	public ZipperGroupDao(Session session) {
		super(session);
	}

	public List<GroupBase> getGroups(String userId) {
		String sql = "from GroupBase where createrId=:userId order by findex";
		Query query = session.createQuery(sql);
		query.setString("userId", userId);
		return query.list();
	}

	public GroupBase getGroup(String groupId) {
		return (GroupBase) session.get(GroupBase.class, groupId);
	}

	/**
	 * Returns the first matching membership row, or null when none matches.
	 */
	public GroupUser getGroupUser(String groupId, String userId) {
		String sql = "from GroupUser where groupId=:groupId and userId=:userId";
		Query query = session.createQuery(sql);
		query.setString("groupId", groupId);
		query.setString("userId", userId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			return (GroupUser) list.get(0);
		} else {
			return null;
		}
	}

	public List<GroupUser> getGroupUsers(String groupId) {
		String sql = "from GroupUser where groupId=:groupId";
		Query query = session.createQuery(sql);
		query.setString("groupId", groupId);
		return query.list();
	}

	/**
	 * Returns null for a user with no version row, so callers must handle that case.
	 */
	public GroupVersion getGroupVersion(String userId) {
		String sql = "from GroupVersion where userId=:userId";
		Query query = session.createQuery(sql);
		query.setString("userId", userId);
		List list = query.list();
		if (list != null && list.size() > 0) {
			return (GroupVersion) list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Only groups whose createrId matches lose the member: a user in group A, created by X, and
	 * group B, created by Y, stays only in B after a call with createrId X.
	 */
	public void deleteGroupUser(String groupUserId, String createrId) {
		String sql = "delete from GroupUser where userId=:groupUserId "
		        + "and groupId in (select fid from GroupBase where createrId=:createrId)";
		Query query = session.createQuery(sql);
		query.setString("groupUserId", groupUserId);
		query.setString("createrId", createrId);
		query.executeUpdate();
	}

	/**
	 * Removes every member of the group in one statement and leaves the GroupBase row in place.
	 */
	public void deleteGroupUser(String groupId) {
		String sql = "delete from GroupUser where groupId=:groupId";
		Query query = session.createQuery(sql);
		query.setString("groupId", groupId);
		query.executeUpdate();
	}

	public void save(Object object) {
		session.save(object);
	}

	public void update(Object object) {
		session.update(object);
	}

	public void delete(Object object) {
		session.delete(object);
	}
}

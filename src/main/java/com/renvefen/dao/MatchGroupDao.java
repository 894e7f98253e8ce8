/*
 * Reads and changes groups, group members and a per-user group version through the session given
 * at construction. Every query value is bound as a named parameter. The two delete methods run
 * bulk HQL deletes at once on the session, while save, update and delete only hand objects to it.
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
public class MatchGroupDao extends ProxyDao {

	public MatchGroupDao(Session session) {
		super(session);
	}

	/**
	 * Returns the groups the user created, ordered by findex, or an empty list when there are
	 * none.
	 */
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
	 * When several membership rows match, only the first in query order is returned; when none
	 * match, null is returned.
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

	public List<GroupUser> getGroupUser(String groupId) {
		String sql = "from GroupUser where groupId=:groupId";
		Query query = session.createQuery(sql);
		query.setString("groupId", groupId);
		return query.list();
	}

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
	 * Bulk HQL deletes bypass the session cache, so GroupBase objects already loaded in this
	 * session keep their in-memory state.
	 */
	public void deleteGroupBase(String userId) {
		String sql = "delete GroupBase where createrId=:userId";
		Query query = session.createQuery(sql);
		query.setString("userId", userId);
		query.executeUpdate();
	}

	public void deleteGroupUser(String groupId) {
		String sql = "delete GroupUser where groupId=:groupId";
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

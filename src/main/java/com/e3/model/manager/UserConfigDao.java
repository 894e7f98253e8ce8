/*
 * Looks up a user's UserConfigTopic record in the caller's Hibernate session.
 */
package com.e3.model.manager;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.UserConfigTopic;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class UserConfigDao extends ProxyDao {

	public UserConfigDao(Session session) {
		super(session);
	}

	/**
	 * 用户选择的界面主题，没有设置时返回null
	 */
	public UserConfigTopic getTopicByUser(String userId) {
		Query query = session.createQuery("from UserConfigTopic where userId = :userId");
		query.setString("userId", userId);
		List list = query.list();
		// If several records match, the first row returned is used.
		return list.isEmpty() ? null : (UserConfigTopic) list.get(0);
	}
}

/*
 * Loads a user's LayoutBase using the session supplied by the caller.
 */
package com.e3.model.userset;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.LayoutBase;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class LayoutSetDao extends ProxyDao {

	public LayoutSetDao(Session session) {
		super(session);
	}

	/**
	 * 用户保存的首页布局，没有时为null
	 */
	public LayoutBase getLayoutBase(String userId) throws HibernateException {
		Query query = this.session.createQuery("from LayoutBase where userId=:userId");
		query.setString("userId", userId);
		List<LayoutBase> list = query.list();
		// If several rows match, the first one the query returns is used.
		return list.isEmpty() ? null : list.get(0);
	}
}

/*
 * Opens a session for each lookup, reads the layout through LayoutSetDao, and closes the session
 * even when the query fails.
 */
package com.e3.model.userset;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.LayoutBase;

import org.hibernate.Session;

/**
 * 首页布局代理类
 */
public class LayoutSetProxy {

	public LayoutBase getLayoutBase(String userId) throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			LayoutSetDao dao = new LayoutSetDao(session);
			return dao.getLayoutBase(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}

/*
 * Hands out one cached DbHibernateUtil per database name, each wrapping that name's SessionFactory
 * from DbSessionFactories and keeping one open Session per thread. The factories must be loaded
 * through init before a name is requested, otherwise getDbHibernateUtil throws.
 */
package com.e3.db;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * 按名称（如"t6"）取DbSessionFactories里的数据库，每个名称每个线程一个session
 */
public class DbHibernateUtils {
	private static DbHibernateUtils hibernateUtils;
	private Map<String, DbHibernateUtil> utils = new HashMap<String, DbHibernateUtil>();

	private DbHibernateUtils() {
	}

	public static synchronized DbHibernateUtils getInstance() {
		if (hibernateUtils == null) {
			hibernateUtils = new DbHibernateUtils();
		}
		return hibernateUtils;
	}

	public void init() {
		DbSessionFactories.getInstance().init();
	}

	/**
	 * Synchronized because utils is a plain HashMap; the wrapper is created once per name, so all
	 * callers share its ThreadLocal.
	 */
	public synchronized DbHibernateUtil getDbHibernateUtil(String dbName) {
		DbHibernateUtil util = utils.get(dbName);
		if (util == null) {
			SessionFactory sessionFactory = DbSessionFactories.getInstance().getAllSessionFactory().get(dbName);
			if (sessionFactory == null) {
				throw new HibernateException("数据库" + dbName + "未初始化");
			}
			util = new DbHibernateUtil(sessionFactory);
			utils.put(dbName, util);
		}
		return util;
	}

	public static class DbHibernateUtil {
		private final SessionFactory sessionFactory;
		private final ThreadLocal<Session> sessions = new ThreadLocal<Session>();

		private DbHibernateUtil(SessionFactory sessionFactory) {
			this.sessionFactory = sessionFactory;
		}

		public Session getSession() {
			Session session = sessions.get();
			// A session that was closed elsewhere is replaced, not returned.
			if (session == null || !session.isOpen()) {
				session = sessionFactory.openSession();
				sessions.set(session);
			}
			return session;
		}

		public void closeSession() {
			Session session = sessions.get();
			// The slot is cleared before close, so the thread is left empty even if close throws.
			sessions.remove();
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
}

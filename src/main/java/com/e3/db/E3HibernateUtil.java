/*
 * Keeps one Session and at most one Transaction per thread on the E3 database, choosing the
 * factory from ServerConfig.START_MODE at each call. Commit or roll back through this class;
 * closeSession rolls back anything still open before it closes, so work not committed by then is
 * lost.
 */
package com.e3.db;

import com.e3.Constants;
import com.e3.config.ServerConfig;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * 每个线程一个session和一个事务，数据库按启动模式选择
 */
public class E3HibernateUtil {
	private static final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
	private static final ThreadLocal<Transaction> transactions = new ThreadLocal<Transaction>();

	/**
	 * Standard and bop modes use the SQL Server factory and every other mode the Firebird one;
	 * that factory must already be initialised, or openSession is called on null.
	 */
	static SessionFactory getSessionFactory() {
		if (ServerConfig.START_MODE == Constants.E3_STARTMODE_STANDARD
				|| ServerConfig.START_MODE == Constants.E3_STARTMODE_BOP) {
			return E3MssqlSessionFactory.getSessionFactory();
		}
		return E3FbdSessionFactory.getSessionFactory();
	}

	public static Session getSession() {
		Session session = sessions.get();
		if (session == null || !session.isOpen()) {
			session = getSessionFactory().openSession();
			sessions.set(session);
		}
		return session;
	}

	public static Session getTransactSession() {
		beginTransaction();
		return getSession();
	}

	public static void beginTransaction() {
		Transaction tx = transactions.get();
		// An active transaction is kept, so nested begin calls share a single transaction.
		if (tx == null || !tx.isActive()) {
			transactions.set(getSession().beginTransaction());
		}
	}

	public static void commitTransaction() {
		Transaction tx = transactions.get();
		transactions.remove();
		if (tx != null && tx.isActive()) {
			tx.commit();
		}
	}

	public static void rollbackTransaction() {
		Transaction tx = transactions.get();
		transactions.remove();
		if (tx != null && tx.isActive()) {
			tx.rollback();
		}
	}

	/**
	 * 未提交的事务回滚
	 */
	public static void closeSession() {
		Session session = sessions.get();
		sessions.remove();
		try {
			rollbackTransaction();
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}
}

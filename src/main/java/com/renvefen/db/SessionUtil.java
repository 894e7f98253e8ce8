/*
 * Keeps one Hibernate session and one transaction per thread in ThreadLocals. getSession opens or
 * reuses the session, and getTransactSession also begins a transaction when none is active.
 * Callers finish with commitTransaction and then closeSession, which rolls back anything still
 * active and closes the session.
 */
package com.renvefen.db;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * 每个线程一个session和一个事务，取自DbSessionFactory
 */
public class SessionUtil {
	private static final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
	private static final ThreadLocal<Transaction> transactions = new ThreadLocal<Transaction>();

	public static Session getSession() {
		Session session = sessions.get();
		// A closed session left in the ThreadLocal is replaced by a fresh one rather than
		// returned.
		if (session == null || !session.isOpen()) {
			session = DbSessionFactory.getSessionFactory().openSession();
			sessions.set(session);
		}
		return session;
	}

	public static Session getTransactSession() {
		Session session = getSession();
		Transaction tx = transactions.get();
		// An active transaction is reused, so repeated calls on one thread share a single
		// transaction.
		if (tx == null || !tx.isActive()) {
			transactions.set(session.beginTransaction());
		}
		return session;
	}

	public static void commitTransaction() {
		Transaction tx = transactions.get();
		// The ThreadLocal is cleared before commit, so a later closeSession on this thread never
		// sees this transaction, whether commit succeeds or throws.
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
		// Because the session is removed before closing, the next getSession on this thread opens
		// a new session even if close throws.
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

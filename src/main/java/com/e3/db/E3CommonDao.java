/*
 * Runs single-object Hibernate reads and writes against the E3 database that
 * E3HibernateUtil.getSessionFactory picks. Methods without a Session go through a fresh session of
 * their own; execute also opens, commits and closes a transaction for writes. The ForTranscation
 * variants and the three-argument getObjectById only act on the caller's session and leave commit
 * and close to the caller.
 */
package com.e3.db;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * E3数据库的通用Dao。不带session的方法自开自关session（不是E3HibernateUtil线程上的session），
 * 带session的方法在调用者的session和事务中执行
 */
public class E3CommonDao<T> implements CommonDao<T> {

	private static final int SAVE = 1;
	private static final int UPDATE = 2;
	private static final int SAVE_OR_UPDATE = 3;
	private static final int DELETE = 4;

	@SuppressWarnings("unchecked")
	public <E> E getObjectById(Class clazz, String id) {
		Session session = E3HibernateUtil.getSessionFactory().openSession();
		try {
			return (E) session.get(clazz, id);
		} finally {
			session.close();
		}
	}

	public Object getObjectById(Class clazz, String id, Session session) {
		return session.get(clazz, id);
	}

	public void saveObject(Object obj) {
		execute(obj, SAVE);
	}

	public void updateObject(Object obj) {
		execute(obj, UPDATE);
	}

	public void saveOrUpdateObject(Object obj) {
		execute(obj, SAVE_OR_UPDATE);
	}

	public void deleteObject(Object obj) {
		execute(obj, DELETE);
	}

	public void deleteObject(Class clazz, String id) {
		// The object is loaded in one session and deleted in another, so it is detached when
		// delete receives it; an unknown id does nothing.
		Object obj = getObjectById(clazz, id);
		if (obj != null) {
			execute(obj, DELETE);
		}
	}

	public void saveObjectForTranscation(Object obj, Session session) {
		session.save(obj);
	}

	public void updateObjectForTranscation(Object obj, Session session) {
		session.update(obj);
	}

	public void saveOrUpdateObjectForTranscation(Object obj, Session session) {
		session.saveOrUpdate(obj);
	}

	private void execute(Object obj, int op) {
		Session session = E3HibernateUtil.getSessionFactory().openSession();
		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			switch (op) {
			case SAVE:
				session.save(obj);
				break;
			case UPDATE:
				session.update(obj);
				break;
			case SAVE_OR_UPDATE:
				session.saveOrUpdate(obj);
				break;
			// Every code other than the first three falls through to delete, which DELETE relies
			// on.
			default:
				session.delete(obj);
			}
			tx.commit();
		} catch (RuntimeException e) {
			// tx is null when beginTransaction threw, and isActive skips a transaction that commit
			// already ended; the caught exception is rethrown unchanged.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw e;
		} finally {
			session.close();
		}
	}
}

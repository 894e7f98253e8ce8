/*
 * Runs single-object saves, updates and lookups through SessionUtil. Each method opens or reuses
 * the thread's session, does its work, and closes the session in a finally block, so nothing stays
 * bound to the thread afterwards.
 */
package com.renvefen.db;

/**
 * 不需要调用者提供session的增改查，每个方法在自己的session和事务中完成
 */
public class CommonDao {

	public void saveObject(Object object) {
		try {
			// If save throws, the commit is skipped and closeSession in the finally block rolls
			// back the transaction that was begun here.
			SessionUtil.getTransactSession().save(object);
			SessionUtil.commitTransaction();
		} finally {
			SessionUtil.closeSession();
		}
	}

	public void updateObject(Object object) {
		try {
			SessionUtil.getTransactSession().update(object);
			SessionUtil.commitTransaction();
		} finally {
			SessionUtil.closeSession();
		}
	}

	public Object getObjectById(Class clazz, String id) {
		try {
			return SessionUtil.getSession().get(clazz, id);
		} finally {
			SessionUtil.closeSession();
		}
	}
}

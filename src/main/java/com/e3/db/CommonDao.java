/*
 * A generic Hibernate DAO contract with String ids, in which only updateObjectForTranscation works
 * inside a Session that the caller supplies.
 */
package com.e3.db;

import org.hibernate.Session;

/**
 * 不需要调用者提供session的通用增删改查，每个方法在自己的session和事务中完成
 */
public interface CommonDao<T> {

	public <E> E getObjectById(Class clazz, String id);

	public void saveObject(Object obj);

	public void updateObject(Object obj);

	public void saveOrUpdateObject(Object obj);

	public void deleteObject(Object obj);

	public void deleteObject(Class clazz, String id);

	public void updateObjectForTranscation(Object obj, Session session);
}

/*
 * Base for data-access classes that run queries through one shared Hibernate session.
 */
package com.e3.db;

import org.hibernate.Session;

/**
 * Dao的抽象基类，ProxyDao的子类不要使用String的方式组合sql，使用参数的方式来代替。
 * 
 */
public class ProxyDao {
	protected Session session = null;

	public ProxyDao(Session session) {
		this.session = session;
	}
}

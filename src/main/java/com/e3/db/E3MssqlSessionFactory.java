/*
 * Loads the shared DbSessionFactories and keeps the one named "e3" for E3HibernateUtil; init
 * throws when it is absent, and getSessionFactory then returns null.
 */
package com.e3.db;

import org.hibernate.SessionFactory;

/**
 * standard/g3模式下E3的SQL Server数据库：由DbSessionFactories按WEB-INF/config/e3.hibernate.config.xml
 * 和WEB-INF/hbm/e3/建立，名称为"e3"
 */
public class E3MssqlSessionFactory {
	private static SessionFactory sessionFactory = null;

	public static void init() throws Exception {
		DbSessionFactories factories = DbSessionFactories.getInstance();
		factories.init();
		sessionFactory = factories.getAllSessionFactory().get("e3");
		if (sessionFactory == null) {
			throw new Exception("e3.hibernate.config.xml未能加载");
		}
	}

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}
}

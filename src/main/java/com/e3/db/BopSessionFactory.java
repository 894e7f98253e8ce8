/*
 * Loads the shared DbSessionFactories and throws at startup when no factory named "bop" was built.
 */
package com.e3.db;

/**
 * g3模式同步业务流（tobop）时的数据库：由DbSessionFactories按WEB-INF/config/bop.hibernate.config.xml
 * 和WEB-INF/hbm/bop/建立，名称为"bop"
 */
public class BopSessionFactory {

	public static void init() throws Exception {
		DbSessionFactories factories = DbSessionFactories.getInstance();
		factories.init();
		if (factories.getAllSessionFactory().get("bop") == null) {
			throw new Exception("bop.hibernate.config.xml未能加载");
		}
	}
}

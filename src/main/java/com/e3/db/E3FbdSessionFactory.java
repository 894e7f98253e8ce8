/*
 * Builds, once, the Hibernate SessionFactory for the local Firebird database file under HOMEPATH
 * and loads every mapping in WEB-INF/hbm/e3. E3HibernateUtil hands this factory out when the start
 * mode is neither standard nor bop. init does nothing while a factory exists, and release closes
 * the factory so that a later init builds a new one.
 */
package com.e3.db;

import com.e3.config.ServerConfig;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * mini模式下E3的Firebird数据库（HOMEPATH/db/E3.FDB），映射文件取自WEB-INF/hbm/e3/
 */
public class E3FbdSessionFactory {
	private static final Log log = LogFactory.getLog(E3FbdSessionFactory.class);

	private static SessionFactory sessionFactory = null;

	public static void init() throws Exception {
		if (sessionFactory != null) {
			return;
		}
		String connectionUrl = new StringBuilder("jdbc:firebirdsql:127.0.0.1:").append(ServerConfig.HOMEPATH)
				.append(File.separator).append("db").append(File.separator).append("E3.FDB?charSet=UTF-8").toString();
		log.debug("e3 db url : " + connectionUrl);
		Configuration config = new Configuration();
		config.setProperty("hibernate.connection.driver_class", "org.firebirdsql.jdbc.FBDriver");
		config.setProperty("hibernate.connection.url", connectionUrl);
		config.setProperty("hibernate.connection.username", "SYSDBA");
		config.setProperty("hibernate.connection.password", "masterkey");
		config.setProperty("hibernate.dialect", "org.hibernate.dialect.FirebirdDialect");
		config.addDirectory(new File(ServerConfig.WEBINF_PATH + File.separator + "hbm" + File.separator + "e3"));
		sessionFactory = config.buildSessionFactory();
	}

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public static void release() {
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}
}

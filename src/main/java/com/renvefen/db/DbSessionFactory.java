/*
 * Builds one process-wide Hibernate session factory for a Firebird database, reached either
 * through a server at the loopback address or in embedded mode. The first successful init sets the
 * static hasInit flag, and later calls return at once, so the first URL wins. getSessionFactory
 * returns null until then.
 */
package com.renvefen.db;

import com.renvefen.pubsub.Constants;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

public class DbSessionFactory {
	private static final Log log = LogFactory.getLog(DbSessionFactory.class);

	private static SessionFactory sessionFactory = null;
	private static boolean hasInit = false;

	/**
	 * A false isStandard selects the embedded form of the driver URL instead of the server form.
	 */
	public static void init(String url, boolean isStandard) throws Exception {
		if (hasInit) {
			return;
		}

		if (isStandard) {
			init(url);
		} else {
			String connectionUrl = new StringBuilder("jdbc:firebirdsql:embedded:").append(url).toString();
			initDb(connectionUrl);
		}
	}

	public static void init(String url) throws Exception {
		if (hasInit) {
			return;
		}

		// url follows the host and a colon, so it must be the part of a Firebird URL that comes
		// after the host.
		String connectionUrl = new StringBuilder("jdbc:firebirdsql:127.0.0.1:").append(url).toString();
		log.debug(new StringBuilder("zipper db url : ").append(connectionUrl).toString());
		initDb(connectionUrl);
	}

	private static void initDb(String connectionUrl) {
		Configuration config = new Configuration();
		config.setProperty("hibernate.connection.driver_class", "org.firebirdsql.jdbc.FBDriver");
		config.setProperty("hibernate.connection.url", connectionUrl);
		config.setProperty("hibernate.connection.username", "SYSDBA");
		config.setProperty("hibernate.connection.password", "masterkey");
		config.setProperty("hibernate.connection.charSet", "UTF-8");
		config.setProperty("hibernate.dialect", "org.hibernate.dialect.FirebirdDialect");

		// Connections come from a c3p0 pool that holds 5 to 20 connections and grows by one at a
		// time.
		config.setProperty("hibernate.connection.provider_class", "org.hibernate.connection.C3P0ConnectionProvider");
		config.setProperty("hibernate.c3p0.initialPoolSize", "5");
		config.setProperty("hibernate.c3p0.max_size", "20");
		config.setProperty("hibernate.c3p0.min_size", "5");
		config.setProperty("hibernate.c3p0.timeout", "30");
		config.setProperty("hibernate.c3p0.max_statements", "2");
		config.setProperty("hibernate.c3p0.idle_test_period", "120");
		config.setProperty("hibernate.c3p0.acquire_increment", "1");
		config.setProperty("hibernate.c3p0.validate", "true");
		config.setProperty("hibernate.c3p0.acquireRetryAttempts", "5");
		config.setProperty("show_sql", "true");
		// Mapping files are read from the directory Constants.HBMHOME.
		config.addDirectory(new File(Constants.HBMHOME));

		sessionFactory = config.buildSessionFactory();

		// This is set only after the factory builds, so a failed build leaves init callable again.
		hasInit = true;
	}

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}

}

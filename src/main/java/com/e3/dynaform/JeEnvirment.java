/*
 * Process-wide holder of one transactional Berkeley DB JE Environment and of its Databases, cached
 * by name. init must run before getDatabase, which opens a database on first use and creates it
 * when missing. release closes every database before the environment, and a later init opens a new
 * environment.
 */
package com.e3.dynaform;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;

/**
 * Berkeley DB JE环境（HOMEPATH/db/nosql），每个表一个Database
 */
public class JeEnvirment {
	private static JeEnvirment envirment = new JeEnvirment();
	private Environment environment;
	private Map<String, Database> databases = new HashMap<String, Database>();

	private JeEnvirment() {
	}

	public static JeEnvirment getInstance() {
		return envirment;
	}

	public synchronized void init(String home) throws Exception {
		if (environment != null) {
			return;
		}
		File dir = new File(home);
		// The directory must exist before Environment is constructed; mkdirs creates missing
		// parents and leaves an existing directory alone.
		dir.mkdirs();
		EnvironmentConfig config = new EnvironmentConfig();
		config.setAllowCreate(true);
		config.setTransactional(true);
		environment = new Environment(dir, config);
	}

	public synchronized Database getDatabase(String name) {
		Database database = databases.get(name);
		if (database == null) {
			DatabaseConfig config = new DatabaseConfig();
			config.setAllowCreate(true);
			config.setTransactional(true);
			database = environment.openDatabase(null, name, config);
			databases.put(name, database);
		}
		return database;
	}

	public synchronized void release() {
		for (Database database : databases.values()) {
			database.close();
		}
		databases.clear();
		if (environment != null) {
			environment.close();
			environment = null;
		}
	}
}

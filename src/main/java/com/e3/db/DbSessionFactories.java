/*
 * Loads one Hibernate SessionFactory for each file ending in ".hibernate.config.xml" in
 * WEB-INF/config. It keeps them in a map keyed by the part of the file name before the first dot.
 * getInstance creates the single instance lazily, and init scans the directory and builds the
 * factories once. getAllSessionFactory exposes that same map, which addSessionFactory can also
 * fill directly. A config file that fails to load is logged and skipped, so the map can hold fewer
 * entries than there are config files.
 */
package com.e3.db;

import com.e3.config.ServerConfig;
import com.e3.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/*
 * 数据库连接session工厂类
 * 
 * */
public class DbSessionFactories {
	private static final Log log = LogFactory.getLog(DbSessionFactories.class);
	private static DbSessionFactories sessionFactories;
	/**
	 * Set only after a full scan in init. Every later init call returns at once, and a new
	 * instance never clears it.
	 */
	private static boolean hasInit;
	private Map<String, SessionFactory> dbFactories = new HashMap<String, SessionFactory>();

	private DbSessionFactories() {
		hasInit = false;
	}

	public static DbSessionFactories getInstance() {
		if (sessionFactories == null) {
			sessionFactories = new DbSessionFactories();

		}
		return sessionFactories;
	}

	/*
	 * 初始化
	 * */
	public void init() {
		if (hasInit) {
			return;
		}

		File configDir = new File(ServerConfig.WEBINF_PATH + File.separator + "config");
		File[] files = configDir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				String fileName = file.getName();
				if (StringUtils.endsWith(fileName, ".hibernate.config.xml")) {
					try {
						log.debug("准备加载hibernate文件：" + fileName);
						this.initSessionFactory(file);
					} catch (Exception e) {
						log.error("hibernate文件加载失败：" + fileName);
						e.printStackTrace(LogUtil.getErrorStream(log));
					}
				}
			}
		}
		hasInit = true;
	}

	/*
	 * 
	 * 通过xml文件获取sessionFactory 注：对应的.hbm文件放置在WEB-INF/hbm/下以配置文件名第一个"."之前部分命名的目录中
	 */
	private void initSessionFactory(File configFile) throws Exception {
		Configuration config = new Configuration();
		config = config.configure(configFile);
		// For "erp.hibernate.config.xml" the prefix is "erp". It names both the mapping directory
		// WEB-INF/hbm/erp and the key the factory is stored under.
		String hbmDir = StringUtils.substringBefore(configFile.getName(), ".");
		try {
			config = config.addDirectory(new File(ServerConfig.WEBINF_PATH + File.separator + "hbm" + File.separator + hbmDir));
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		SessionFactory sessionFactory = config.buildSessionFactory();
		// A second config file with the same prefix, or a later addSessionFactory call with that
		// name, replaces the earlier factory under the key.
		dbFactories.put(hbmDir, sessionFactory);

	}

	public void addSessionFactory(String dbName, SessionFactory sessionFactory) {
		dbFactories.put(dbName, sessionFactory);
	}

	/*
	 * 获取所有SessionFactory
	 */
	public Map<String, SessionFactory> getAllSessionFactory() {
		// Returns the internal map itself, so changes made by callers change what this instance
		// holds.
		return this.dbFactories;
	}

}

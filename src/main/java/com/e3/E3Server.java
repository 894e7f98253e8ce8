/*
 * Starts the server once: the private constructor run by getInstance calls init, which loads
 * configuration, opens the session factories chosen by start mode, sets up registration, the HR
 * cache, the search database path and the workflow engine, then builds the session, plugin, menu,
 * timing and navigation managers and finally starts the stop listener. Configuration loads first
 * because the later steps read ServerConfig values. Any exception in these phases is logged and
 * ends the process with System.exit(-1). The managers live in static fields handed out by the
 * singleton's getters.
 */
package com.e3;

import com.e3.config.ServerConfig;
import com.e3.db.BopSessionFactory;
import com.e3.db.DbHibernateUtils;
import com.e3.db.E3FbdSessionFactory;
import com.e3.db.E3MssqlSessionFactory;
import com.e3.manager.MenuManager;
import com.e3.manager.NavigateManager;
import com.e3.manager.PluginManager;
import com.e3.manager.ServerStop;
import com.e3.manager.SessionManager;
import com.e3.manager.TimingManager;
import com.e3.model.hr.HrCache;
import com.e3.regist.RegistException;
import com.e3.regist.RegistModifySystemDateException;
import com.e3.regist.Register;
import com.e3.regist.RegisterFactory;
import com.e3.utils.LogUtil;
import com.e3.workflow.engineer.WorkflowEngineer;
import com.e3.workflow.engineer.WorkflowFactory;
import com.renvefen.Zipper;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *<p>Function: 获取Server</p>
 */
public class E3Server {
	private static final Log log = LogFactory.getLog(E3Server.class);

	private static E3Server e3Server;
	private static SessionManager sessionManager;
	private static PluginManager pluginManager;
	private static MenuManager menuManager;
	private static Register register;
	private static TimingManager timingManager;
	private static Boolean hasInit = false;
	
	private Zipper zipperServer;
	
	private E3Server() {
		init();
	}
	
	public static TimingManager getTimingManager() {
		return timingManager;
	}

	public void init() {
		// The flag is set before any work starts, so a later call, including one from a second
		// constructed instance, returns at once; a failed start is never retried because every
		// failure path exits the process.
		synchronized (hasInit) {
			if (hasInit) {
				return;
			}
			hasInit = true;
		}
		// WEBINF_PATH is read but not assigned here, so it has to be set before init;
		// ServerConfig.init builds the server.xml path from it.
		log.debug("server path : " + ServerConfig.WEBINF_PATH);
		try {
			initConfig();
			initHibernate();
    			initRegist();
    			initHr();
			initSoyListener();
			initWorkflowEngineer();
		} catch (RegistModifySystemDateException rse) {
			log.error("e3server system time modified");
			System.exit(-1);
		} catch (RegistException re) {
			log.error("e3server regist failed");
			re.printStackTrace(LogUtil.getErrorStream(log));
			System.exit(-1);
		} catch (Exception e) {
			log.error("部分内容初始化错误，服务将退出");
			e.printStackTrace(LogUtil.getErrorStream(log));
			System.exit(-1);
		}
		try {
			sessionManager = new SessionManager();
			pluginManager = new PluginManager();
			menuManager = new MenuManager();
			timingManager = TimingManager.getInstance();// 初始化
			NavigateManager.getInstance().init();
		} catch (RegistModifySystemDateException rse) {
			log.error("e3server system time modified");
			System.exit(-1);
		} catch (RegistException re) {
			log.error("e3server regist failed");
			System.exit(-1);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			log.error("E3Server 初始化失败，服务将退出。");
			System.exit(-1);
		}
		try {
			ServerStop.getInstance().listening();
			System.out.println("ServerStop succeed");
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			log.error("E3 Server Start Failed");
			System.exit(-1);
		}

		System.out.println("E3 Server Start succeed");
	}

	/**
	 * 获取E3Server实际单例 系统唯一，线程同步放在调用处
	 */
	public static E3Server getInstance() {
		if (e3Server != null) {
			return e3Server;
		}
		// Not synchronized: two concurrent first calls could each construct an instance, but the
		// second init returns immediately on hasInit, so startup still runs once.
		e3Server = new E3Server();
		return e3Server;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public MenuManager getMenuManager() {
		return menuManager;
	}

	public Register getRegister() {
		return register;
	}

	private void initConfig() throws Exception {
		ServerConfig.init();
	}

	private void initWorkflowEngineer() throws Exception {
		String clzName = ServerConfig.getProperty("workflowengineer");
		// The class named by the workflowengineer property is loaded reflectively and needs a
		// public no-argument constructor; a missing property or class throws, which init's generic
		// catch turns into an exit.
		WorkflowEngineer engineer = (WorkflowEngineer) Class.forName(clzName)
				.newInstance();
		WorkflowFactory.getInstance().addEngineer(engineer);
		log.debug("已添加了一个WorkflowEngineer：" + engineer.getID());
	}

	private void initRegist() throws Exception {
		RegisterFactory factory = RegisterFactory.getInstance();
		factory.init();
		register = factory.getRegister();
		register.init();
	}

	private void initHibernate() throws Exception {
		// ServerConfig.init always sets START_MODE to one of the three cases, falling back to
		// MINI, so the empty default is reached only if configuration was never loaded.
		switch (ServerConfig.START_MODE) {
		case Constants.E3_STARTMODE_MINI:
			E3FbdSessionFactory.init();
			break;
		case Constants.E3_STARTMODE_STANDARD:
			E3MssqlSessionFactory.init();
			break;
		case Constants.E3_STARTMODE_BOP:
			E3MssqlSessionFactory.init();
			if (ServerConfig.ISSYNBOP) {
				BopSessionFactory.init();
			}
			break;
		default:
		}
		// new Boolean(String) is true only for "true" in any letter case; an absent t6comm
		// property gives null and so false, skipping the extra Hibernate setup.
		if (new Boolean(ServerConfig.getProperty("t6comm"))) {
			// 初始化Hibernate
			DbHibernateUtils hibernateUtils = DbHibernateUtils.getInstance();
			hibernateUtils.init(); 
		}
	}	

	public Zipper getZipper() {
		return this.zipperServer;
	}	

	public void setZipper(Zipper zipper) {
		this.zipperServer = zipper;
	}

	private void initHr() throws Exception {
		HrCache.getInstance().init();
	}

	private void initSoyListener() throws Exception {
		// With HOMEPATH set to C:\E3\bin, DBBASE becomes C:\E3\bin\db\search on Windows.
		System.setProperty("DBBASE", ServerConfig.HOMEPATH + File.separator + "db"
				+ File.separator + "search");
	}
}

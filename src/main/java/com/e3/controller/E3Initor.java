/*
 * Starts the embedded back ends once, when the servlet is initialised. It fills the static paths
 * in ServerConfig from the e3home system property and the web root, then starts Soy, the Je store
 * and the Zipper server under that home directory.
 */
package com.e3.controller;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.dynaform.JeEnvirment;
import com.e3.utils.LogUtil;
import com.renvefen.Zipper;
import com.soy.Envirment;
import com.soy.listener.ListenerFactory;

import java.io.File;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * e3启动
 */
public class E3Initor extends HttpServlet {

	private static final long serialVersionUID = -1527477493624109025L;
	private static Log log;
	private Zipper zipper;
	@Override
	public void init() throws ServletException {
		ServerConfig.HOMEPATH = System.getProperty("e3home");
		ServerConfig.ROOTPATH = getServletContext().getRealPath("/");
		ServerConfig.WEBINF_PATH = ServerConfig.ROOTPATH + File.separator
				+ "WEB-INF";
		// The logger is created before the init helpers, because they use it to report failures.
		log = LogFactory.getLog(E3Initor.class);
		initSoy();
		initJe();
		E3Server e3Server = E3Server.getInstance();
		initZipper();
		// The static field gives Zipper the server, and setZipper gives the server this instance,
		// so each can reach the other.
		Zipper.e3Server = e3Server;
		e3Server.setZipper(zipper);
	}
	
	private void initZipper() {
		zipper = new Zipper(ServerConfig.HOMEPATH);
		// Errors are logged, not thrown, so init carries on; zipper is still handed to E3Server
		// even if opening it failed.
		try {
			zipper.initForEmbed();
			Zipper.open();
		} catch (Exception e) {
			log.error("Zipper server start error!");
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	private void initSoy() {
		// soyhome is set to <e3home>/db/search before Envirment.init runs.
		System.setProperty("soyhome", 
				new StringBuffer(ServerConfig.HOMEPATH)
		.append(File.separator)
		.append("db")
		.append(File.separator)
		.append("search").
		toString());
		try {
			Envirment.init();
			ListenerFactory factory = ListenerFactory.getInstance();
			factory.init();
			factory.startListen();
		} catch (Exception e) {
			log.error("Soy server start error!");
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
	
	private void initJe() {
		String jeHome = ServerConfig.HOMEPATH + File.separator + "db" + File.separator + "nosql";
		try {
			JeEnvirment.getInstance().init(jeHome);
		} catch(Exception e) {
			log.error("je server start error");
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	
}

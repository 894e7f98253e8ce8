/*
 * Holds one lazily created, unsynchronized instance. It sets the service status codes in
 * ConsoleConfigure before handing start and stop to ServerStarter, and ServerMonitor reads those
 * codes.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;

public class ServerManager {
	private static ServerManager serverManager;

	private ServerManager() {}

	public static ServerManager getInstance() {
		if (serverManager == null) {
			serverManager = new ServerManager();
		}
		return serverManager;
	}

	public void start() throws Exception {
		ConsoleConfigure.webServerStatus = 1;//启动中
		ServerStarter.getInstance().start();

	}

	public void stop() throws Exception {
		// The web status stays 0 if the web server is already stopped. Mail, soy and SMS are
		// always marked 4 (stopping).
		if (ConsoleConfigure.webServerStatus != 0) {//0:已停止
			ConsoleConfigure.webServerStatus = 4;//4:停止中
		}
		ConsoleConfigure.mailServerStatus = 4;
		ConsoleConfigure.soyServerStatus = 4;
		ConsoleConfigure.smsServerStatus = 4;
		ServerStarter.getInstance().stop();
	}
}

package com.e3.manager.monitor;

import com.e3.manager.SessionManager;
import com.e3.pubsub.UserSession;
import com.e3.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Run by SessionManager every minute. A user without any action for PROTECT_TIME gets the screen
 * lock (needProtected: his next request logs him out). A user whose pages have sent neither an
 * action nor a keepalive for ALIVE_TIME has left and is logged out.
 */
public class SessionMonitor implements Runnable {
	private static final Log log = LogFactory.getLog(SessionMonitor.class);

	private static final long PROTECT_TIME = 20 * 60 * 1000L;

	// as long as the servlet container keeps an unused HttpSession
	private static final long ALIVE_TIME = 30 * 60 * 1000L;

	private SessionManager sessionManager;

	public SessionMonitor(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void run() {
		long now = new Date().getTime();
		List<String> userIds;
		try {
			userIds = new ArrayList<String>(sessionManager.getAllSessionIds());
		} catch (Exception e) {
			// the map changed while it was copied: next run
			e.printStackTrace(LogUtil.getErrorStream(log));
			return;
		}
		for (String userId : userIds) {
			try {
				UserSession userSession = sessionManager.getSession(userId);
				if (userSession == null) {
					continue;
				}
				if (now - Math.max(userSession.getAliveTime(), userSession.getLastAction()) > ALIVE_TIME) {
					log.debug("用户已离开，删除session：" + userId);
					sessionManager.deleteUserSession(userId, 1);
				} else if (now - userSession.getLastAction() > PROTECT_TIME) {
					userSession.setNeedProtected(true);
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}
}

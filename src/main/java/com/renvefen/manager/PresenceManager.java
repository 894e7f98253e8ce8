/*
 * Builds a presence element from an account and its status and delivers it to each connection that
 * has a local session for another account and can deliver.
 */
package com.renvefen.manager;

import com.renvefen.ConnectionManager;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Presence;
import com.renvefen.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 把一个账号的状态变化通知给其它在线的连接
 */
public class PresenceManager {
	private static final Log log = LogFactory.getLog(PresenceManager.class);
	private static PresenceManager manager;

	public static synchronized PresenceManager getInstance() {
		if (manager == null) {
			manager = new PresenceManager();
		}
		return manager;
	}

	/**
	 * @param status 1为离线
	 */
	public void dispatchPresence(String account, int status) {
		Element element = DocumentHelper.createElement("presence");
		element.addElement("account").setText(account);
		element.addElement("status").setText(String.valueOf(status));
		Presence presence = new Presence(element);
		// Iterates over a copy of the connection collection, so connections added or removed
		// during delivery don't disturb the loop.
		List<Connection> connections = new ArrayList<Connection>(ConnectionManager.getInstance().getAllConnection());
		for (Connection conn : connections) {
			// Skips connections with no local session, those of the same account, and those that
			// can't deliver.
			if (conn.getLocalSession() == null || account.equals(conn.getLocalSession().getAccount()) || !conn.canDeliverer()) {
				continue;
			}
			try {
				conn.deliverer(presence);
			} catch (Exception e) {
				// A failure on one connection is logged, and the loop continues with the rest.
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}
}

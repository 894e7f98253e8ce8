/*
 * Handles an incoming IQ on one connection by looking up a handler by the IQ's xmln, running it,
 * and delivering any reply back over the same connection. When the reply is a successful
 * "spark:author" result and the connection has no session yet, it builds a LocalSession from the
 * reply's account and user id. It then attaches that session to the connection and registers the
 * connection with ConnectionManager, so later IQs on it are stamped with that session's user id.
 * Exceptions are logged to the error stream and never rethrown.
 */
package com.renvefen.module;

import com.renvefen.ConnectionManager;
import com.renvefen.iq.zipper.ZipperIqAuthor;
import com.renvefen.nio.Connection;
import com.renvefen.nio.LocalSession;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.utils.LogUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipperIqHandler extends Module {

	private static final Log log = LogFactory.getLog(ZipperIqHandler.class);
	
	public ZipperIqHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		Iq iq = (Iq) pocket;
		IqHandler iqHandler = null;
		try {
			iqHandler = IqRouter.getInstance().getZipperIqHandler(iq.getXmln());
			// Before login the session is null, so the IQ reaches its handler with a null user id.
			iq.setUserId(conn.getLocalSession() == null ? null : conn.getLocalSession().getUserId());	//登录会话的用户，不取包里带的userid
			Iq result = iqHandler.handlIq(iq);
			if(result != null) {
				// The null-session check makes login happen once per connection; an author result
				// on an already logged-in connection is only delivered, and the session is not
				// replaced.
				if(result.getXmln().equals("spark:author") && result.getType() == Pocket.Type.result && conn.getLocalSession() == null) {
					ZipperIqAuthor iqAuthor = (ZipperIqAuthor) result;
					if(iqAuthor.getAuthor().equals("true")) {
						if(iqAuthor.getAuthor().equals("true")) {
							log.debug("账号：" + result.getAccount() + "登录成功，建立会话");
							LocalSession localSession = generateLocalSession(iqAuthor.getAccount());
							localSession.setUserId(iqAuthor.getUserId());
							// The session must be attached before registering, because
							// Connection.close later removes the entry using this session's
							// account.
							conn.setLocalSession(localSession);
							ConnectionManager.getInstance().addConnection(conn);
						}
					} else {
						log.debug("账号：" + result.getAccount() + "登录失败");
					}
				}
				
				// Every non-null reply is delivered, including failed login results.
				conn.deliverer(result);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
	
	/**
	 * The new session starts with start and last-active time set to now, status 0 and a client
	 * pocket count of 1.
	 */
	private LocalSession generateLocalSession(String account) {
		LocalSession localSession = new LocalSession();
		localSession.setAccount(account);
		localSession.setStartTime(new Date());
		localSession.setStatus(0);
		localSession.setLastActiveTime(new Date());
		localSession.setClientPocketCount(1);
		return localSession;
	}
}

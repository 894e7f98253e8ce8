/*
 * Forwards presence IQs unchanged over the connection from MatchConnectionManager when it can
 * deliver, and otherwise drops them without logging. Delivery errors are logged, and the handler
 * always returns null.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pubsub.UnauthorizeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 处理客户端状态消息
 * 转发即可
 *
 */
public class MatchClientIqPresenceHandler  extends IqHandler{
	
	private static final Log log = LogFactory.getLog(MatchClientIqPresenceHandler.class);
	
	@Override
	public Iq handlIq(Iq pocket) throws UnauthorizeException {
		Connection conn = MatchConnectionManager.getInstance().getSparkConn();
		if (conn.canDeliverer()) {
			try {
				conn.deliverer(pocket);
			}catch(Exception ex) {
				ex.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}

}

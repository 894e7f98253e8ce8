/*
 * Saves each incoming chat message through MatchProxy, then delivers it to the local spark
 * connection.
 */
package com.renvefen.module;

import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Message;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.MatchProxy;
import com.renvefen.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 收到的聊天消息：存入本地记录后交给spark
 */
public class MatchClientMessageHandler extends Module {
	private static final Log log = LogFactory.getLog(MatchClientMessageHandler.class);

	public MatchClientMessageHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		Message message = (Message) pocket;
		// The save has its own try block, so a storage failure is logged and the message still
		// goes to spark.
		try {
			new MatchProxy().saveReceiveMessage(message);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		Connection spark = MatchConnectionManager.getInstance().getSparkConn();
		try {
			// If spark can't deliver, the message has still been stored.
			if (spark.canDeliverer()) {
				spark.deliverer(message);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}

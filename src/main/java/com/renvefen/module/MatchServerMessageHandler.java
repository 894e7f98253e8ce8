/*
 * Saves a chat message through MatchProxy, then forwards it upstream when canTransfer allows. The
 * two steps have separate try blocks, so a failed save still lets the transfer run.
 */
package com.renvefen.module;

import com.renvefen.nio.Connection;
import com.renvefen.pocket.Message;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.MatchProxy;
import com.renvefen.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * spark发出的聊天消息：存入本地记录后转给Zipper
 */
public class MatchServerMessageHandler extends Module {
	private static final Log log = LogFactory.getLog(MatchServerMessageHandler.class);

	public MatchServerMessageHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		// Only Message pockets belong here. A failed cast is not caught, because it sits outside
		// both try blocks.
		Message message = (Message) pocket;
		try {
			new MatchProxy().saveSendMessage(message);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		try {
			if (conn.canTransfer()) {
				conn.transfer(message);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}

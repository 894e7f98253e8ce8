/*
 * Handles iqs from the local spark side. A registered server handler answers on the same
 * connection, and any other iq is transferred onward.
 */
package com.renvefen.module;

import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * spark发来的iq：本地有处理者的在本地处理，其余转给Zipper
 */
public class MatchServerIqHandler extends Module {
	private static final Log log = LogFactory.getLog(MatchServerIqHandler.class);

	public MatchServerIqHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		Iq iq = (Iq) pocket;
		try {
			IqHandler handler = IqRouter.getInstance().getMatchServerIqHandler(iq.getXmln());
			if (handler == null) {
				// Without a handler, the iq is transferred if the connection allows it and dropped
				// otherwise; either way it gets no local answer.
				if (conn.canTransfer()) {
					conn.transfer(iq);
				}
				return;
			}
			Iq result = handler.handlIq(iq);
			if (result != null) {
				// A handler that returns null sends nothing back.
				conn.deliverer(result);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}

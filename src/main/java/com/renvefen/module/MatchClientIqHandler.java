/*
 * Handles iqs arriving from the remote side. It runs the matching client handler, if there is one,
 * and delivers whatever comes back to the local spark connection.
 */
package com.renvefen.module;

import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Zipper（或sparkbox）发来的iq：本地有处理者的先在本地处理，其余直接交给spark
 */
public class MatchClientIqHandler extends Module {
	private static final Log log = LogFactory.getLog(MatchClientIqHandler.class);

	public MatchClientIqHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		Iq iq = (Iq) pocket;
		Connection spark = MatchConnectionManager.getInstance().getSparkConn();
		try {
			IqHandler handler = IqRouter.getInstance().getMatchClientIqHandler(iq.getXmln());
			// With no handler, the incoming iq itself is passed on; a handler that returns null
			// means nothing is sent.
			Iq result = handler == null ? iq : handler.handlIq(iq);
			// When spark can't deliver, the result is dropped without a retry.
			if (result != null && spark.canDeliverer()) {
				spark.deliverer(result);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}

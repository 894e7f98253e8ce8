/*
 * Passes each incoming presence pocket unchanged to the local spark connection when it can
 * deliver, and logs any failure.
 */
package com.renvefen.module;

import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Pocket;
import com.renvefen.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 其他用户的状态变化交给spark
 */
public class MatchClientPresenceHandler extends Module {
	private static final Log log = LogFactory.getLog(MatchClientPresenceHandler.class);

	public MatchClientPresenceHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		Connection spark = MatchConnectionManager.getInstance().getSparkConn();
		try {
			// Nothing is queued when spark can't deliver; the presence is dropped.
			if (spark.canDeliverer()) {
				spark.deliverer(pocket);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}

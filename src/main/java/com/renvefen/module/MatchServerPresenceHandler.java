/*
 * Forwards any pocket upstream unchanged when the connection can transfer. Nothing is stored, and
 * exceptions from the check or the write are logged through LogUtil, not rethrown.
 */
package com.renvefen.module;

import com.renvefen.nio.Connection;
import com.renvefen.pocket.Pocket;
import com.renvefen.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * spark的状态变化转给Zipper
 */
public class MatchServerPresenceHandler extends Module {
	private static final Log log = LogFactory.getLog(MatchServerPresenceHandler.class);

	public MatchServerPresenceHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		try {
			if (conn.canTransfer()) {
				conn.transfer(pocket);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}

/*
 * Hands a note pocket to the local box connection held by MatchConnectionManager, not to this
 * handler's own connection. It writes the note only when that connection can deliver.
 */
package com.renvefen.module;

import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Pocket;
import com.renvefen.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * spark的便条交给本机的sparkbox
 */
public class SelfnoteHandler extends Module {
	private static final Log log = LogFactory.getLog(SelfnoteHandler.class);

	public SelfnoteHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		Connection sparkBox = MatchConnectionManager.getInstance().getSparkBoxConn();
		try {
			// When delivery isn't possible, the note is dropped without logging.
			if (sparkBox.canDeliverer()) {
				sparkBox.deliverer(pocket);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}

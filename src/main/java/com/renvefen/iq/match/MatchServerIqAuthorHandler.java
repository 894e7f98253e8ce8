/*
 * Handles get packets in the spark:author namespace. It builds an HTTP base address from the host
 * and webport children, stores it in the static Match.serverUrl, and transfers the packet
 * unchanged over the spark connection. Packets of any other type are ignored, and null is always
 * returned.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.Match;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.pubsub.UnauthorizeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MatchServerIqAuthorHandler extends IqHandler {
	private static final Log log = LogFactory
			.getLog(MatchServerIqAuthorHandler.class);

	public MatchServerIqAuthorHandler() {
		xmln = "spark:author";
	}

	@Override
	public Iq handlIq(Iq pocket) throws UnauthorizeException {
		if (pocket.getType() == Pocket.Type.get) {
			Match.serverUrl = "http://" + pocket.getElement().elementTextTrim("host") + ":"
				+ pocket.getElement().elementTextTrim("webport");
			log.debug("zipper host:" + pocket.getElement().elementTextTrim("host"));
			log.debug("zipper webport:" + pocket.getElement().elementTextTrim("webport"));
			log.debug("zipper serverUrl:" + Match.serverUrl);

			Connection conn = MatchConnectionManager
					.getInstance().getSparkConn();
			// When the connection cannot transfer, the packet is dropped silently after the
			// address is recorded.
			if (conn.canTransfer()) {
				try {
					conn.transfer(pocket);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
		}
		return null;
	}

}

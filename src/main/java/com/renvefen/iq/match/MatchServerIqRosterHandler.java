/*
 * Handles spark:roster packets of any type. It overwrites the rosterversion child with the Match
 * property hrversion and then transfers the packet over the spark connection.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.Match;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class MatchServerIqRosterHandler extends IqHandler {
	private static final Log log = LogFactory
			.getLog(MatchServerIqRosterHandler.class);

	public MatchServerIqRosterHandler() {
		xmln = "spark:roster";
	}

	@Override
	public Iq handlIq(Iq pocket) throws Exception {
		Element element = pocket.getElement();
		// 获取服务器上的版本号
		element.element("rosterversion").setText(
				Match.getProperty("hrversion"));

		Connection conn = MatchConnectionManager
				.getInstance().getSparkConn();
		// When the connection cannot transfer, the packet is dropped without a log line.
		if (conn.canTransfer()) {
			try {
				conn.transfer(pocket);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}

		return null;
	}

}

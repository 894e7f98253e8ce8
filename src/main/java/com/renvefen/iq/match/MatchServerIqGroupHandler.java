/*
 * For get packets in spark:group, finds the group version stored for the userid child. If none
 * exists, it first creates and saves one with a random UUID fid and version "0". It writes the
 * version into the groupversion child and transfers the packet over the spark connection.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.hbm.GroupVersion;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.MatchGroupProxy;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class MatchServerIqGroupHandler extends IqHandler {
	private static final Log log = LogFactory
			.getLog(MatchServerIqGroupHandler.class);
	/**
	 * Starting version for a user who has no stored record yet.
	 */
	private static final String DEFAULT_GROUPVERSION = "0";

	public MatchServerIqGroupHandler() {
		xmln = "spark:group";
	}

	@Override
	public Iq handlIq(Iq pocket) throws Exception {

		Element element = pocket.getElement();
		String userId = element.elementText("userid");
		if (pocket.getType() == Pocket.Type.get) {

			MatchGroupProxy proxy = new MatchGroupProxy();
			GroupVersion version = proxy.getGroupVersion(userId);
			// Saves the new record straight away, so the next request for the same user finds it
			// and no second record is created.
			if (version == null) {
				version = new GroupVersion();
				version.setFid(UUID.randomUUID().toString());
				version.setUserId(userId);
				version.setVersion(DEFAULT_GROUPVERSION);
				proxy.saveGroupVersion(version);
			}

			// The request must already contain a groupversion child. Otherwise element returns
			// null, and the exception leaves handlIq because it is outside the try.
			element.element("groupversion").setText(version.getVersion());

			Connection conn = MatchConnectionManager
					.getInstance().getSparkConn();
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

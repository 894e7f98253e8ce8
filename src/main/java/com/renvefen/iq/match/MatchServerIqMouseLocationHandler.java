/*
 * Answers any spark:mouselocation packet, of any type, with the current pointer position on the
 * machine this code runs on. The answer is a result-typed MatchServerIqMouseLocation that reuses
 * the request's account and thread, and it is delivered over the spark connection instead of being
 * returned.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.pubsub.UnauthorizeException;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MatchServerIqMouseLocationHandler extends IqHandler {

	private static final Log log = LogFactory
			.getLog(MatchServerIqMouseLocationHandler.class);

	public MatchServerIqMouseLocationHandler() {
		xmln = "spark:mouselocation";
	}

	@Override
	public Iq handlIq(Iq pocket) throws UnauthorizeException {


		// MouseInfo throws a HeadlessException when no display is available. That happens outside
		// the try, so it propagates to the caller of handlIq.
		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		Point mousePoint = pointerInfo.getLocation();

		MatchServerIqMouseLocation result = new MatchServerIqMouseLocation();
		// Account and thread are copied so the requester can match this reply to its request.
		result.setAccount(pocket.getAccount());
		result.setThread(pocket.getThread());
		result.setType(Pocket.Type.result);
		
		// The coordinates come from the Point in screen space that getLocation returned.
		result.setX(mousePoint.x);
		result.setY(mousePoint.y);
		Connection conn = MatchConnectionManager
				.getInstance().getSparkConn();
		// When the connection cannot deliver, the reading is discarded without a log line.
		if (conn.canDeliverer()) {
			try {
				conn.deliverer(result);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}

}

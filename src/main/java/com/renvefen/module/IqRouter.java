/*
 * Singleton that maps an iq's xmln to its handler in three separate tables, one for each side of
 * the traffic. init fills the tables and must run before any lookup; otherwise every getter
 * returns null. Modules such as MatchServerIqHandler and MatchClientIqHandler look up a handler
 * for each incoming iq and forward the iq when none is found.
 */
package com.renvefen.module;

import com.renvefen.iq.match.MatchClientIqAuthorHandler;
import com.renvefen.iq.match.MatchClientIqGroupHandler;
import com.renvefen.iq.match.MatchClientIqGroupOperationHandler;
import com.renvefen.iq.match.MatchClientIqGroupUserOperationHandler;
import com.renvefen.iq.match.MatchClientIqLogonHandler;
import com.renvefen.iq.match.MatchClientIqMessageHandler;
import com.renvefen.iq.match.MatchClientIqPresenceHandler;
import com.renvefen.iq.match.MatchClientIqRosterHandler;
import com.renvefen.iq.match.MatchClientIqUserInfoModifyHandler;
import com.renvefen.iq.match.MatchServerIqAuthorHandler;
import com.renvefen.iq.match.MatchServerIqGroupHandler;
import com.renvefen.iq.match.MatchServerIqMouseLocationHandler;
import com.renvefen.iq.match.MatchServerIqQueryOldMessageHandler;
import com.renvefen.iq.match.MatchServerIqRosterHandler;
import com.renvefen.iq.zipper.ZipperIqAuthorHandler;
import com.renvefen.iq.zipper.ZipperIqGroupHandler;
import com.renvefen.iq.zipper.ZipperIqGroupOperationHandler;
import com.renvefen.iq.zipper.ZipperIqGroupUserOperationHandler;
import com.renvefen.iq.zipper.ZipperIqHeadImageHandler;
import com.renvefen.iq.zipper.ZipperIqLogonPathHandler;
import com.renvefen.iq.zipper.ZipperIqMessageHandler;
import com.renvefen.iq.zipper.ZipperIqNoteHandler;
import com.renvefen.iq.zipper.ZipperIqPasswordModifyHandler;
import com.renvefen.iq.zipper.ZipperIqPresenceHandler;
import com.renvefen.iq.zipper.ZipperIqRosterHandler;
import com.renvefen.iq.zipper.ZipperIqUserInfoModifyHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * xmln到IqHandler的对应表：
 * zipper——Zipper处理客户端的请求；
 * matchServer——Match处理本机spark的请求，没有的直接转给Zipper；
 * matchClient——Match处理Zipper的应答，没有的直接交给spark。
 */
public class IqRouter {
	private static IqRouter router;

	/**
	 * Keys come from each handler's own xmln, except for the message handler, which is put under
	 * an explicit key.
	 */
	private final Map<String, IqHandler> zipperHandlers = new HashMap<String, IqHandler>();
	private final Map<String, IqHandler> matchServerHandlers = new HashMap<String, IqHandler>();
	/**
	 * Every key here is written out as a literal; spark:logonpath maps to
	 * MatchClientIqLogonHandler.
	 */
	private final Map<String, IqHandler> matchClientHandlers = new HashMap<String, IqHandler>();

	public static synchronized IqRouter getInstance() {
		if (router == null) {
			router = new IqRouter();
		}
		return router;
	}

	/**
	 * Calling init again replaces every entry with a new handler instance, because HashMap.put
	 * overwrites an existing key. Two handlers with the same xmln in one table leave only the
	 * later one.
	 */
	public void init() {
		add(zipperHandlers, new ZipperIqAuthorHandler());
		add(zipperHandlers, new ZipperIqRosterHandler());
		add(zipperHandlers, new ZipperIqPresenceHandler());
		// Put directly under the spark:message key rather than through add, so the key doesn't
		// depend on that handler's xmln field.
		zipperHandlers.put("spark:message", new ZipperIqMessageHandler());
		add(zipperHandlers, new ZipperIqUserInfoModifyHandler());
		add(zipperHandlers, new ZipperIqPasswordModifyHandler());
		add(zipperHandlers, new ZipperIqHeadImageHandler());
		add(zipperHandlers, new ZipperIqLogonPathHandler());
		add(zipperHandlers, new ZipperIqNoteHandler());
		add(zipperHandlers, new ZipperIqGroupHandler());
		add(zipperHandlers, new ZipperIqGroupOperationHandler());
		add(zipperHandlers, new ZipperIqGroupUserOperationHandler());

		add(matchServerHandlers, new MatchServerIqAuthorHandler());
		add(matchServerHandlers, new MatchServerIqRosterHandler());
		add(matchServerHandlers, new MatchServerIqGroupHandler());
		add(matchServerHandlers, new MatchServerIqQueryOldMessageHandler());
		add(matchServerHandlers, new MatchServerIqMouseLocationHandler());

		// These literal keys must equal the xmln of the incoming iqs, or the lookup returns null
		// and the iq goes to spark unhandled.
		matchClientHandlers.put("spark:author", new MatchClientIqAuthorHandler());
		matchClientHandlers.put("spark:roster", new MatchClientIqRosterHandler());
		matchClientHandlers.put("spark:presence", new MatchClientIqPresenceHandler());
		matchClientHandlers.put("spark:message", new MatchClientIqMessageHandler());
		matchClientHandlers.put("spark:group", new MatchClientIqGroupHandler());
		matchClientHandlers.put("spark:groupoperation", new MatchClientIqGroupOperationHandler());
		matchClientHandlers.put("spark:groupuseroperation", new MatchClientIqGroupUserOperationHandler());
		matchClientHandlers.put("spark:userinfomodify", new MatchClientIqUserInfoModifyHandler());
		matchClientHandlers.put("spark:logonpath", new MatchClientIqLogonHandler());
	}

	private void add(Map<String, IqHandler> handlers, IqHandler handler) {
		// Reads the protected xmln field directly, which is allowed because IqRouter is in
		// IqHandler's package.
		handlers.put(handler.xmln, handler);
	}

	public IqHandler getZipperIqHandler(String xmln) {
		return zipperHandlers.get(xmln);
	}

	/**
	 * Returns null when no handler is registered; MatchServerIqHandler then transfers the iq
	 * onward, and MatchClientIqHandler passes the iq unchanged to spark.
	 */
	public IqHandler getMatchServerIqHandler(String xmln) {
		return matchServerHandlers.get(xmln);
	}

	public IqHandler getMatchClientIqHandler(String xmln) {
		return matchClientHandlers.get(xmln);
	}
}

/*
 * Handles stanzas arriving on match's outbound connection to the zipper. It wraps each message, iq
 * and presence element and passes it to the matching MatchClient handler. Unknown elements are
 * ignored.
 */
package com.renvefen.acceptor;

import com.renvefen.module.MatchClientIqHandler;
import com.renvefen.module.MatchClientMessageHandler;
import com.renvefen.module.MatchClientPresenceHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Message;
import com.renvefen.pocket.Presence;
import com.renvefen.pubsub.UnauthorizeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class MatchClientStandzHandler extends StandzHandler{
	private static final Log log = LogFactory.getLog(MatchClientStandzHandler.class);
	public MatchClientStandzHandler(Connection conn) {
		super(conn);
	}

	@Override
	protected boolean processUnknowPacket(Element element)
			throws UnauthorizeException {
		// Returns false without acting, so unknown elements from the zipper are dropped.
		return false;
	}

	@Override
	protected void processMessage(Element element) {
		Message message = new Message(element);
		// The message handler, like the iq handler below, gets a null connection, while the
		// presence handler receives this handler's connection.
		MatchClientMessageHandler handler = new MatchClientMessageHandler(null);
		handler.process(message);
	}

	@Override
	protected void processIq(Element element) {
		log.debug("开始处理Zipper返回数据");
		Iq iq = new Iq(element);
		MatchClientIqHandler handler = new MatchClientIqHandler(null);
		handler.process(iq);
	}

	@Override
	protected void processPresence(Element element) {
		Presence presence = new Presence(element);
		MatchClientPresenceHandler handler = new MatchClientPresenceHandler(conn);
		handler.process(presence);
	}
	
	protected void processSelfNote(Element element) {
	}

}

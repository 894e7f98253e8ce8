/*
 * Handles stanzas on zipper-side connections. Before the base dispatch, it refreshes the session's
 * last-active time and adds one to its pocket count when a session exists. Each message, iq and
 * presence then goes to the matching Zipper handler. For get-type "spark:author" iqs it also logs
 * whether this is a first or a repeat login, and it logs unknown elements as warnings.
 */
package com.renvefen.acceptor;

import com.renvefen.module.ZipperIqHandler;
import com.renvefen.module.ZipperMessageHandler;
import com.renvefen.module.ZipperPresenceHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Message;
import com.renvefen.pocket.Pocket;
import com.renvefen.pocket.Presence;
import com.renvefen.pubsub.UnauthorizeException;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class ZipperStandzHandler extends StandzHandler{

	public ZipperStandzHandler(Connection conn) {
		super(conn);
	}
	
	private static final Log log = LogFactory.getLog(ZipperStandzHandler.class);

	@Override
	public void process(Element root) throws Exception{
		// Stanzas that arrive before a session is attached are neither timed nor counted.
		if(conn.getLocalSession() != null){
			conn.getLocalSession().setLastActiveTime(new Date());
			// For example, a session created with count 1 reads 2 after its next stanza.
			conn.getLocalSession().setClientPocketCount(conn.getLocalSession().getClientPocketCount() + 1);
		}
		
		super.process(root);
	}
	
	@Override
	protected boolean processUnknowPacket(Element element)
			throws UnauthorizeException {
		// Logs the full XML of the element and otherwise ignores it.
		log.warn("发现位置协议："+element.asXML());
		return false;
	}

	@Override
	protected void processMessage(Element element) {
		Message message = new Message(element);
		ZipperMessageHandler handler = new ZipperMessageHandler(conn);
		handler.process(message);
	}

	@Override
	protected void processIq(Element element) {
		Iq iq = new Iq(element);
		if((StringUtils.equals(iq.getXmln(), "spark:author")) && (iq.getType() == Pocket.Type.get)){
			// A missing session marks the first login on this connection, and an existing one a
			// repeat; either way the iq still goes to ZipperIqHandler.
			if(conn.getLocalSession() == null){
				log.debug("用户：" + iq.getAccount() + "登录zipper");
			}else{
				log.debug("用户：" + iq.getAccount() + "重复登录");
			}
		}
		
		ZipperIqHandler handler = new ZipperIqHandler(conn);
		handler.process(iq);
	}

	@Override
	protected void processPresence(Element element) {
		Presence presence = new Presence(element);		
		ZipperPresenceHandler handler = new ZipperPresenceHandler(conn);
		handler.process(presence);
	}

}

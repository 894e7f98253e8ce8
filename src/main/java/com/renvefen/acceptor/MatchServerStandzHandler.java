/*
 * Handles stanzas from clients connected to match. A get-type iq in the "spark:author" namespace
 * is a client's first logon: match reads the host and webport from it and connects to that zipper,
 * unless this connection already has a session pointing at the same stored address and port. On a
 * failed connect, the client gets an author=false result and the iq goes no further. On success,
 * the address and port are saved through MatchProxy and a LocalSession is attached. Every other
 * iq, and successful logons, go to MatchServerIqHandler; "selfnote" elements go to
 * SelfnoteHandler.
 */
package com.renvefen.acceptor;

import com.renvefen.Match;
import com.renvefen.iq.match.MatchIqAuthor;
import com.renvefen.module.MatchServerIqHandler;
import com.renvefen.module.MatchServerMessageHandler;
import com.renvefen.module.MatchServerPresenceHandler;
import com.renvefen.module.SelfnoteHandler;
import com.renvefen.nio.Connection;
import com.renvefen.nio.LocalSession;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Message;
import com.renvefen.pocket.Pocket;
import com.renvefen.pocket.Presence;
import com.renvefen.pocket.SelfNote;
import com.renvefen.proxy.MatchProxy;
import com.renvefen.pubsub.UnauthorizeException;
import com.renvefen.utils.LogUtil;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class MatchServerStandzHandler extends StandzHandler{
	private static final Log log = LogFactory.getLog(MatchServerStandzHandler.class);
	public MatchServerStandzHandler(Connection conn) {
		super(conn);
	}

	@Override
	protected boolean processUnknowPacket(Element element)
			throws UnauthorizeException {
		// The name match ignores case, and the result is false whether or not the element was a
		// selfnote.
		if (StringUtils.equalsIgnoreCase("selfnote", element.getName())) {
			processSelfnote(element);
		}
		return false;
	}
	
	@Override
	protected void processMessage(Element element) {
		Message message = new Message(element);
		
		MatchServerMessageHandler handler = new MatchServerMessageHandler(conn);
		handler.process(message);
	}
	
	@Override
	protected void processIq(Element element) {
		Iq iq = new Iq(element);
		if((StringUtils.equals(iq.getXmln(), "spark:author")) && (iq.getType() == Pocket.Type.get)){
			log.debug("spark first logon ,parse host and port");
			String host = element.elementText("host");
			String webport = element.elementText("webport");

			// A repeat logon only skips reconnecting when a session exists and both values equal
			// the stored properties ignoring case. For example, "Zipper.Local" matches a stored
			// "zipper.local". The iq then still reaches MatchServerIqHandler.
			if( (conn.getLocalSession()!= null) && (StringUtils.equalsIgnoreCase(Match.getProperty("zipperaddress"), host)) &&
					(StringUtils.equalsIgnoreCase(Match.getProperty("e3port"), webport))){
				log.debug("spark重复登录");
			}
			else{
				
				boolean connected = false;
				try {
					generateConnection(iq.getAccount(),host,webport);
					// Reads the shared flag that connectZipper set during generateConnection; if
					// that call throws, connected stays false.
					connected = Match.hasConnectServer;
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				if(!connected){
					// The reply carries the request's thread and account so the client can pair it
					// with its author request.
					MatchIqAuthor error = new MatchIqAuthor();
					error.setType(Pocket.Type.result);
					error.setThread(iq.getThread());
					error.setAccount(iq.getAccount());
					error.setReason("无法连接至服务器");	
					error.setAuthor("false");
					try {
						conn.deliverer(error);
					} catch (Exception e) {
						e.printStackTrace(LogUtil.getErrorStream(log));
					}
					// Returning here keeps a failed logon away from MatchServerIqHandler.
					return;
				}
			}
		}
	
		MatchServerIqHandler handler = new MatchServerIqHandler(conn);
		handler.process(iq);
	}
	
	@Override
	protected void processPresence(Element element) {
		Presence presence = new Presence(element);
		MatchServerPresenceHandler handler = new MatchServerPresenceHandler(conn);
		handler.process(presence);
	}
	
	protected void processSelfnote(Element ele){
		SelfNote selfNote = new SelfNote(ele);
		SelfnoteHandler handler = new SelfnoteHandler(conn);
		handler.process(selfNote);
	}
	
	private void generateConnection(String account,String host,String webport) throws Exception{
		try{
			// The properties are updated before the connect attempt, so they hold the new host and
			// port even if it fails.
			Match.setProperty("zipperaddress", host);
			Match.setProperty("e3port", webport);			
			Match.connectZipper(host);
			
			if(Match.hasConnectServer){
				MatchProxy proxy = new MatchProxy();
				// The host and port are persisted through MatchProxy only after a successful
				// connect.
				proxy.updateSparkSysForHost(host);
				proxy.updateSparkSysForE3Port(webport);
				log.debug("spark first conntect ot match,beging connect zipper");
				LocalSession localSession = new LocalSession();
				localSession.setAccount(account);
				localSession.setStartTime(new Date());
				localSession.setStatus(0);
				localSession.setLastActiveTime(new Date());
				// The pocket count starts at 1 here; ZipperStandzHandler adds one per stanza on
				// its connections.
				localSession.setClientPocketCount(1);
				conn.setLocalSession(localSession);
			}
		} catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// Rethrown so processIq treats the logon as failed.
			throw e;
		}
	}
	
}

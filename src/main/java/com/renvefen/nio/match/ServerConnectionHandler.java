/*
 * MINA handler for local client sessions. Each message is parsed as one complete XML document. On
 * a session with no handler yet, an iq with xmln "spark:author" binds it to the spark connection
 * with a MatchServerStandzHandler. An iq with "spark:menu" binds it to the "sparkbox" connection
 * with a MatchClientStandzHandler. Both paths store the connection under "connect" and the handler
 * under "handler", and each message, including the binding iq, is then passed to that handler. An
 * IOException on any client session ends the process.
 */
package com.renvefen.nio.match;

import com.renvefen.acceptor.MatchClientStandzHandler;
import com.renvefen.acceptor.MatchServerStandzHandler;
import com.renvefen.acceptor.StandzHandler;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.nio.Connection;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 与客户端连接消息处理
 */
public class ServerConnectionHandler extends IoHandlerAdapter {
	
	private static final Log log = LogFactory.getLog(ServerConnectionHandler.class);
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		log.debug("one spark client connected : " + session.getId());
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		log.debug("错误信息:" + cause.getMessage());
		
		if(cause instanceof IOException) {
			log.warn("Spark客户端意外退出，Match将关闭");
			// Exit status 1 stops the whole Match process, not just this session.
			System.exit(1);
		}
	}
	/**
	 * 客户端发送数据处理
	 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		String xml = message.toString();
		log.debug("RECV spark:" + xml);
		
		// Messages are not reassembled here; a partial document throws DocumentException out of
		// this method.
		Document doc = DocumentHelper.parseText(xml);
		Element root = doc.getRootElement();
		String entyName = root.getName();
		// 客户端第一次登陆
		if("iq".equals(entyName)) {
			if(root.attributeValue("xmln").equalsIgnoreCase("spark:author")) {
				// The handler check binds a session only once; later author iqs go straight to the
				// existing handler.
				if(session.getAttribute("handler") == null) {
					log.debug("Spark client first logoon");
					// 指定sparkConnection
					Connection connection = MatchConnectionManager.getInstance().getSparkConn();
					// The spark connection's client session is replaced by whichever session logs
					// in as spark.
					connection.setClientIoSession(session);
					StandzHandler serverStandzHandler = new MatchServerStandzHandler(connection);
					session.setAttribute("connect", connection);
					session.setAttribute("handler", serverStandzHandler);
				}
			}
			if(root.attributeValue("xmln").equalsIgnoreCase("spark:menu")) {
				if(session.getAttribute("handler") == null) {
					log.debug("sparkbox客户端第一次登录");
					// 指定sparkbox连接
					Connection connection = MatchConnectionManager.getInstance().getConnection("sparkbox");
					// The sparkbox connection is looked up by the name "sparkbox".
					connection.setClientIoSession(session);
					StandzHandler serverStandzHandler = new MatchClientStandzHandler(connection);
					session.setAttribute("connect", connection);
					session.setAttribute("handler", serverStandzHandler);
				}
			}
		} 
		
		// Newly bound and already bound sessions both reach this dispatch, so the login iq itself
		// is processed by the new handler.
		StandzHandler serverStandzHandler = (StandzHandler)session.getAttribute("handler");
		log.debug("handler:" + serverStandzHandler);
		serverStandzHandler.process(root);
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		
	}
}

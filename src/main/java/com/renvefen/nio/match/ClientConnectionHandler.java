/*
 * MINA handler for the link from this Match process to the server. On open it marks the server as
 * connected and attaches the session as the server side of both the spark and sparkbox
 * connections. It then clears the first-run flag when set and stores a MatchClientStandzHandler
 * under "handler". Incoming text is parsed as XML and the root is passed to that handler. Text
 * that fails to parse is kept and prepended to the next message, so a stanza split across reads is
 * rebuilt. An IOException makes it send a close message to the spark connection.
 */
package com.renvefen.nio.match;

import com.renvefen.Match;
import com.renvefen.acceptor.MatchClientStandzHandler;
import com.renvefen.acceptor.StandzHandler;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.MessageClose;
import com.renvefen.proxy.MatchProxy;
import com.renvefen.utils.LogUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 与服务端连接消息处理
 */
public class ClientConnectionHandler extends IoHandlerAdapter{

	private static final Log log = LogFactory.getLog(ClientConnectionHandler.class);
	/**
	 * Holds unparsed text between messageReceived calls and is null when nothing is pending; it
	 * belongs to this handler instance, not to a session.
	 */
	private StringBuffer buffer;
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		Match.hasConnectServer = true;
		log.debug("match connected zipper");
		
		Connection sparkConn = MatchConnectionManager.getInstance().getSparkConn();
		Connection sparkBoxConn = MatchConnectionManager.getInstance().getSparkBoxConn();
		// The spark and sparkbox connections share this single server session.
		sparkConn.setServerIoSession(session);
		sparkBoxConn.setServerIoSession(session);
		
		// When the "isfirst" property is "1", it is written back as "0" through MatchProxy.
		if(Match.getProperty("isfirst").equals("1")) {
			MatchProxy matchProxy = new MatchProxy();
			matchProxy.updateSparkSysForFirst("0");
		}
		
		// This handler is built with no connection.
		StandzHandler clientStandzHandler = new MatchClientStandzHandler(null);
		session.setAttribute("handler", clientStandzHandler);
		log.debug(session.getAttribute("handler"));
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		log.debug("错误消息：" + cause.getMessage());
		// Only I/O errors tell the spark client to exit; other errors are only logged.
		if(cause instanceof IOException) {
			Connection sparkConn = MatchConnectionManager.getInstance().getSparkConn();
			log.debug("准备关闭spark");
			MessageClose mc = new MessageClose();
			mc.setReason("服务器意外中断，应用将退出");
			sparkConn.deliverer(mc);
		}
	}
	/**
	 * 服务器返回消息处理
	 */
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		String xml = message.toString();
		log.debug("开始分析xml");
		Document doc = null;
		try {
			// Example: "<iq a='1'>" fails to parse and is buffered, then the next message "</iq>"
			// is appended to give "<iq a='1'></iq>", which parses. The buffer is cleared before
			// parsing, so if the joined text still fails, the catch buffers the whole joined text
			// again.
			if(buffer != null) {
				log.debug("开始拼装xml");
				log.debug("xml:" + xml);
				buffer.append(xml);
				xml = buffer.toString();
				buffer = null;
			} 
			doc = DocumentHelper.parseText(xml);
		} catch(DocumentException e) {
			log.warn("发现不合法的xml格式" + xml);
			log.debug("发现不完成的xml");
			buffer = new StringBuffer();
			buffer.append(xml);
		}
		// While text is buffered nothing is dispatched.
		if(doc != null) {
			try {
				log.debug("Accept Zipper Return Info:" + xml);
				Element root = doc.getRootElement();
				StandzHandler standzHandler = (StandzHandler)session.getAttribute("handler");
				standzHandler.process(root);
			} catch(Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				// Rethrowing passes the failure on to MINA, which reports it to exceptionCaught.
				throw e;
			}
		}
	}
	
	/**
	 * 发送数据到服务器
	 */
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		log.debug("Send to Zipper:" + message.toString());
	}
}

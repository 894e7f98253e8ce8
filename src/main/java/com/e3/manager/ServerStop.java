/*
 * Listens on TCP port 11225 for UTF-8 text lines and shuts the server down when the line "stop"
 * arrives from 127.0.0.1. The constructor installs the line codec, and listening binds the
 * acceptor with the inner handler. On a stop message the handler calls stopping, which releases
 * the Hibernate factories, the NOSQL environment and the session monitor. The handler then writes
 * a reply, and once a message has been sent, stopped exits the JVM.
 */
package com.e3.manager;

import com.e3.db.E3FbdSessionFactory;
import com.e3.dynaform.JeEnvirment;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/*
 * 监听控制端口
 * 接收本机发送的消息，判断是否执行停止服务器的操作
 * */

public class ServerStop {
	private static final Log log = LogFactory.getLog(ServerStop.class);
	private static ServerStop serverStop;
	private IoAcceptor acceptor = new NioSocketAcceptor();
	private static final String STOP_INFO = "stop e3 success";

	private ServerStop() {
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TextLineCodecFactory(Charset.forName("UTF-8"))));
	}

	public static ServerStop getInstance() {
		if (serverStop == null) {
			serverStop = new ServerStop();
		}
		return serverStop;
	}

	public void listening() throws Exception {
		IoHandler handler = new IoHandler();
		acceptor.setHandler(handler);
		try {
			// A bind failure is logged and rethrown, so the caller learns that the control port
			// could not be opened.
			acceptor.bind(new InetSocketAddress(11225));
		} catch (Exception e) {
			log.error("Create 11225 Port  Error，未能打开端口");
			throw e;
		}
	}

	public boolean stopping() {
		// 第一步先停掉数据库
		log.info("停HIBNATE");
		// Releases resources in this order: database factories, then the NOSQL environment, then
		// the session monitor scheduler.
		E3FbdSessionFactory.release();
		// 第二步停掉NOSQL
		log.info("停NOSQL");
		JeEnvirment.getInstance().release();
		// 第三停掉线程
		log.info("停LOG线程");
		SessionManager.shutDown();
		return true;
	}

	public void stopped() {
		log.info("E3Server stopped");
		// The process exits with status -1 whenever this runs.
		System.exit(-1);
	}

	/*
	 * 处理停止消息，收到本机的stop消息后停止服务器
	 * */

	private class IoHandler extends IoHandlerAdapter {
		@Override
		public void sessionOpened(IoSession session) throws Exception {
			log.debug("建立连接:" + session.getRemoteAddress());
		}

		@Override
		public void messageReceived(IoSession session, Object message) throws Exception {
			log.debug("recive message");
			if (session.getRemoteAddress().toString().indexOf("127.0.0.1") == 1 && message.equals("stop")) {
				log.debug("recive 127.0.0.1 message for stop");
				if (stopping()) {
					session.write(STOP_INFO);
				}
			}
		}

		@Override
		public void messageSent(IoSession session, Object message) throws Exception {
			if (STOP_INFO.equals(message)) {
				log.debug("begin to stop E3 server........");
			}
			// Runs after any message is sent on this session. This handler writes only the stop
			// reply, and only after stopping returns true.
			stopped();
		}

	}

}

/*
 * Accepts TCP connections on one port with MINA, decoding the byte stream as UTF-8 text lines so
 * the handler receives one line per message. setPort and setHandler must be called before open,
 * because open reads both when it binds.
 */
package com.renvefen.acceptor;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * 服务端
 * 在指定端口上接受连接，一行一个XML包
 */
public class Acceptor {
	private static final Log log = LogFactory.getLog(Acceptor.class);

	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	private int port;
	private IoHandler handler;

	public void setPort(int port) {
		this.port = port;
	}

	public void setHandler(IoHandler handler) {
		this.handler = handler;
	}

	public void open() throws Exception {
		TextLineCodecFactory factory = new TextLineCodecFactory(Charset.forName("UTF-8"));
		// Lines may be up to 1048576 characters in each direction; the codec rejects a longer
		// line.
		factory.setDecoderMaxLineLength(1048576);
		factory.setEncoderMaxLineLength(1048576);
		// The codec is added before binding, so every session's handler sees decoded lines rather
		// than raw bytes.
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory));
		// 2048 bytes is only the starting size of each session's read buffer.
		acceptor.getSessionConfig().setReadBufferSize(2048);
		acceptor.setHandler(handler);
		// a restart can bind while connections of the last run are still in TIME_WAIT
		acceptor.setReuseAddress(true);
		// InetSocketAddress(port) binds on every local interface.
		acceptor.bind(new InetSocketAddress(port));
		log.debug("listening on port " + port);
	}
}

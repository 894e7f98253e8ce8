/*
 * Opens one outbound MINA socket connection. The host, port and handler are set first, then
 * connect. connect adds any registered filters, then a UTF-8 line codec, sets buffer and timeout
 * options, and blocks until the attempt ends. It returns whether the socket is connected, and
 * disposes the connector when it is not.
 */
package com.renvefen.acceptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 客户端
 * 用于连接到服务端
 *
 */
public class Connector {
	private static final Log log = LogFactory.getLog(Connector.class); 
	
	private final IoConnector connector = new NioSocketConnector();
	private String host;
	private Integer port;
	private IoHandler handler;
	private final List<IoFilter> filters = new ArrayList<IoFilter>();
	
	//设置要连接的端口
	public void setPort(Integer port) {
		this.port = port;
	}
	
	public void setHost(String host){
		this.host = host;
	}
	
	//设置数据处理函数
	public void setIoHandler(IoHandler handler) {
		this.handler = handler;
	}
	
	//启动连接
	//需要进行主机、端口、数据处理函数的预先设置
	public boolean connect() throws Exception {
		// All three settings are required; a missing one fails before any filter is added.
		if((host == null)||(port == null) || (handler == null)){
			throw new IOException("打开连接前需要指定端口和操作预定");
		}
		
       for(IoFilter filter:filters){
          connector.getFilterChain().addLast(filter.toString(), filter);	
       }
       
       TextLineCodecFactory factory = new TextLineCodecFactory(Charset.forName("UTF-8"));
       // Lines longer than 1048576 characters (1 MiB) are rejected by the codec in both
       // directions.
       factory.setDecoderMaxLineLength(1048576);
       factory.setEncoderMaxLineLength(1048576);
       // A second connect on the same instance would add another filter named "codec", which
       // MINA's filter chain refuses, so each instance serves one attempt.
       connector.getFilterChain().addLast("codec",new ProtocolCodecFilter(factory));
	   connector.getSessionConfig().setReadBufferSize(2048);
	   connector.setHandler(handler);
	   connector.setConnectTimeoutMillis(5000);
	   log.debug("start connect host---"+host + ":"+ port);
	   ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
	   // Blocks the calling thread until the connection succeeds, fails, or the 5000 ms timeout
	   // set above expires.
	   future.awaitUninterruptibly();  
	   log.debug("has connected host---"+host + ":"+ port);
	   if(!future.isConnected()){
		   // Disposing releases the connector's I/O resources, so this instance cannot be used
		   // again after a failed attempt.
		   connector.dispose();
		   return false;
	   }
	   return future.isConnected();
	}
	
	/**
	 * Sets all three prerequisites and then runs the same connect sequence.
	 */
	public boolean connect(String host, Integer port, IoHandler handler) throws Exception {
		this.host = host;
		this.port = port;
		this.handler = handler;
		
		return connect();
	}
}

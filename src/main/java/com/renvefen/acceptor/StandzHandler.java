/*
 * Base for the stanza handlers. process reads the root element's name and, ignoring case,
 * dispatches it to processMessage, processIq or processPresence; any other name goes to
 * processUnknowPacket. Subclasses supply those four methods, share the connection given at
 * construction, and may override process to act before dispatch.
 */
package com.renvefen.acceptor;

import com.renvefen.nio.Connection;
import com.renvefen.pubsub.UnauthorizeException;
import com.renvefen.utils.LogUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 消息数据处理机制
 *
 */
public abstract class StandzHandler {
	private static final Log log = LogFactory.getLog(StandzHandler.class);
	protected Connection conn;
	
	public StandzHandler(Connection conn){
		this.conn = conn;
	}
	
	/**
	 * Every Exception raised by a subclass method is printed to the error log and swallowed here,
	 * so callers never see one despite the throws clause.
	 */
	public void process(Element root) throws Exception{
		String entyName;
		try{
			entyName = root.getName();
			if(StringUtils.equalsIgnoreCase("message", entyName)){
				//定义Message消息处理
				processMessage(root);
			} else if(StringUtils.equalsIgnoreCase("iq", entyName)) {
				//定义Iq消息处理
				processIq(root);
			} else if(StringUtils.equalsIgnoreCase("presence", entyName)) {
				//定义Presence消息处理
				processPresence(root);
			} else {
				//定义未知消息处理
				processUnknowPacket(root);
			}
		} catch(UnauthorizeException proE){
			proE.printStackTrace(LogUtil.getErrorStream(log));
		}catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
	
	/**
	 * process ignores the boolean this returns.
	 */
	protected abstract boolean processUnknowPacket(Element element) throws UnauthorizeException;
	protected abstract void processMessage(Element element);
	protected abstract void processIq(Element element);
	protected abstract void processPresence(Element element);
}

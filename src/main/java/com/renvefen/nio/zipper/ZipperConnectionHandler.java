/*
 * Serves as the MINA handler for Zipper client sessions. When a session opens, it builds a
 * ZipperConnection around the session and a ZipperStandzHandler around that connection, and stores
 * both as session attributes. messageReceived parses each non-blank message as XML and passes the
 * root element to the stored handler. sessionClosed removes the connection from ConnectionManager
 * and may dispatch a presence change for its account. Errors and outgoing messages are only
 * logged.
 */
package com.renvefen.nio.zipper;

import com.renvefen.ConnectionManager;
import com.renvefen.acceptor.StandzHandler;
import com.renvefen.acceptor.ZipperStandzHandler;
import com.renvefen.manager.PresenceManager;
import com.renvefen.nio.Connection;
import com.renvefen.utils.LogUtil;

import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Handles all low level communication between Zipper and client.
 */
public class ZipperConnectionHandler extends IoHandlerAdapter {

    private static final Log log = LogFactory.getLog(ZipperConnectionHandler.class);

    public ZipperConnectionHandler() {
    }


    public void sessionOpened(IoSession session) throws Exception {
        log.debug("zipper上连接到一个客户端");
        Connection conn = new ZipperConnection();
        conn.setClientIoSession(session);
        StandzHandler handler = new ZipperStandzHandler(conn);
        // The two attributes are the only link from this session to its connection.
        // messageReceived reads "handler" and sessionClosed reads "connect", so both rely on
        // sessionOpened having run first.
        session.setAttribute("handler", handler);
        session.setAttribute("connect", conn);
    }

    /**
     * 关闭在线连接  切换用户状态  在线-->离线
     * @param session
     * @throws Exception
     */
    public void sessionClosed(IoSession session) throws Exception {
        // The connection is removed before the presence change. Only the connection registered for
        // its account causes a presence dispatch: one replaced by a later logon of the same account
        // leaves without telling others.
        Connection conn = (Connection) session.getAttribute("connect");
        // This is computed before removeConnection because, once the connection is removed, the
        // lookup by account can no longer return it and the identity check would fail on every
        // close. A connection that never got a local session is removed with no presence dispatch.
        boolean registered = conn.getLocalSession() != null
                && ConnectionManager.getInstance().getConnection(conn.getLocalSession().getAccount()) == conn;
        ConnectionManager.getInstance().removeConnection(conn);                           //删除连接
        if (registered) {                                                                 //修改当前用户的状态
            PresenceManager.getInstance().dispatchPresence(conn.getLocalSession().getAccount(), 1);
        }
    }


    public void exceptionCaught(IoSession session, Throwable throwable)
            throws Exception {
        // Only prints the stack trace to the log's error stream; this method does not close the
        // session.
        throwable.printStackTrace(LogUtil.getErrorStream(log));
    }


    public void messageReceived(IoSession session, Object obj)
            throws Exception {
        String result = obj.toString();
        // Blank or whitespace-only messages are dropped without parsing.
        if (StringUtils.isNotBlank(result)) {
            log.debug("RECV:" + result);
            SAXReader reader = new SAXReader();
            // client XML must not pull in external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Malformed XML makes read throw, and the exception leaves this method before the
            // handler sees anything.
            Document doc = reader.read(new StringReader(result));
            Element root = doc.getRootElement();
            StandzHandler handler = (StandzHandler) session.getAttribute("handler");
            handler.process(root);
        }
    }

    public void messageSent(IoSession session, Object obj) throws Exception {
        log.debug("SEND:" + obj.toString());
    }

}

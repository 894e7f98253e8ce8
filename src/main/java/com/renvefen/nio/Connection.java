/*
 * Base type for one link that can hold a client-side and a server-side MINA IoSession, an optional
 * logged-in LocalSession, a string id and a user id. Subclasses decide whether and how packets are
 * delivered to the client or transferred onward. Closing shuts the client IoSession and, for a
 * logged-in connection, removes its ConnectionManager entry by the session's account.
 */
package com.renvefen.nio;

import com.renvefen.ConnectionManager;
import com.renvefen.pocket.Pocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.session.IoSession;

public abstract class Connection {
	
	private static final Log log = LogFactory.getLog(Connection.class);
	/**
	 * The session facing the connected client; close() shuts this one.
	 */
	protected IoSession clientIoSession;
	/**
	 * The session facing the upstream server; close() leaves it open.
	 */
	protected IoSession serverIoSession;
	
	public void setId(String id) {
		this.uuid = id;
	}

	public String getId() {
		return uuid;
	}
	
	public IoSession getClientIoSession() {
		return clientIoSession;
	}

	public void setClientIoSession(IoSession clientIoSession) {
		this.clientIoSession = clientIoSession;
	}

	public void setServerIoSession(IoSession serverIoSession) {
		this.serverIoSession = serverIoSession;
	}

	public IoSession getServerIoSession() {
		return serverIoSession;
	}
	
	public LocalSession getLocalSession() {
		return localSession;
	}

	public void setLocalSession(LocalSession localSession) {
		this.localSession = localSession;
	}
	
	public void close() {
		clientIoSession.close();
		
		// A connection with no LocalSession has no account to remove by, so only the socket is
		// closed.
		if(localSession != null) {
			ConnectionManager.getInstance().removeConnection(localSession.getAccount());
		}
	}
	
	/**
	 * Callers such as ZipperMessageHandler check this before calling deliverer.
	 */
	public abstract boolean canDeliverer();
	public abstract boolean canTransfer();
	public abstract void deliverer(Pocket pocket) throws Exception;
	public abstract void transfer(Pocket pocket) throws Exception;

	private String userId;
	protected LocalSession localSession;
	private String uuid;
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}

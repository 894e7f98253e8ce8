/*
 * Connection with two sides: deliverer writes a pocket's rendered text to clientIoSession, and
 * transfer writes it to serverIoSession. The can* checks guard each side by testing for null and
 * isConnected, so callers check before writing.
 */
package com.renvefen.nio.match;

import com.renvefen.nio.Connection;
import com.renvefen.pocket.Pocket;

/**
 * Match上spark或sparkbox的连接：deliverer发给本机客户端，transfer发给Zipper
 */
public class MatchConnection extends Connection {

	public MatchConnection(String id) {
		setId(id);
	}

	@Override
	public boolean canDeliverer() {
		return clientIoSession != null && clientIoSession.isConnected();
	}

	@Override
	public boolean canTransfer() {
		return serverIoSession != null && serverIoSession.isConnected();
	}

	@Override
	public void deliverer(Pocket pocket) throws Exception {
		clientIoSession.write(pocket.getResult());
	}

	@Override
	public void transfer(Pocket pocket) throws Exception {
		serverIoSession.write(pocket.getResult());
	}
}

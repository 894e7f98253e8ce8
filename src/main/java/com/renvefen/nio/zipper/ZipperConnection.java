/*
 * Client-only connection identified by a random UUID. deliverer writes a pocket's result text to
 * clientIoSession. canTransfer is always false and transfer always throws
 * UnsupportedOperationException, so callers must check canTransfer first.
 */
package com.renvefen.nio.zipper;

import com.renvefen.nio.Connection;
import com.renvefen.pocket.Pocket;

import java.util.UUID;

/**
 * Zipper上一个客户端的连接，Zipper没有上级服务器，不能转发
 */
public class ZipperConnection extends Connection {

	public ZipperConnection() {
		setId(UUID.randomUUID().toString());
	}

	@Override
	public boolean canDeliverer() {
		return clientIoSession != null && clientIoSession.isConnected();
	}

	@Override
	public boolean canTransfer() {
		return false;
	}

	@Override
	public void deliverer(Pocket pocket) throws Exception {
		clientIoSession.write(pocket.getResult());
	}

	@Override
	public void transfer(Pocket pocket) throws Exception {
		throw new UnsupportedOperationException("zipper has no server to transfer to");
	}
}

/*
 * Base type for handlers keyed by their xmln namespace.
 */
package com.renvefen.module;

import com.renvefen.pocket.Iq;

/**
 * 处理一种xmln的iq，返回的应答由调用者发送，null表示不应答
 */
public abstract class IqHandler {
	/**
	 * Subclasses set this in their constructor; IqRouter.add uses it as the map key.
	 */
	protected String xmln;

	public abstract Iq handlIq(Iq pocket) throws Exception;
}

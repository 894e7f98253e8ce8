/*
 * Base for pocket handlers. Each subclass's process method works on the connection passed to the
 * constructor.
 */
package com.renvefen.module;

import com.renvefen.nio.Connection;
import com.renvefen.pocket.Pocket;

/**
 * 处理一种包（iq、message、presence、selfnote）
 */
public abstract class Module {
	protected Connection conn;

	public Module(Connection conn) {
		this.conn = conn;
	}

	public abstract void process(Pocket pocket);
}

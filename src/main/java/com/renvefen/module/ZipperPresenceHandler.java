/*
 * Applies a presence update when the packet carries both an account and a status element. The
 * status text is parsed as an integer and written to that account's session, and then
 * PresenceManager dispatches the presence. Failures are printed and swallowed.
 */
package com.renvefen.module;

import com.renvefen.ConnectionManager;
import com.renvefen.manager.PresenceManager;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Pocket;
import com.renvefen.pocket.Presence;

import org.apache.commons.lang.StringUtils;

public class ZipperPresenceHandler extends Module {

	public ZipperPresenceHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		Presence presence = (Presence) pocket;
		String account = presence.getAccount();
		String status = presence.getElement().elementText("status");
		if(StringUtils.isNotEmpty(account) && StringUtils.isNotEmpty(status)) {
			try {
				// The session is looked up by the account in the packet, not through the
				// connection this handler was built with.
				Connection conn = ConnectionManager.getInstance().getConnection(account);
				conn.getLocalSession().setStatus(Integer.parseInt(status));
				// Dispatch uses presence.getStatus(), not the parsed status element text.
				PresenceManager.getInstance().dispatchPresence(presence.getAccount(), presence.getStatus());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

/*
 * Handles the answer to a user profile change. When the spark connection can deliver and the
 * result child says true (in any case), it copies qq, msn, officephone, email, sex and
 * signingmessages from the user child's attributes onto the stored HrUser found by fid. It saves
 * that user through MatchRosterProxy and then delivers the packet whatever the result was.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.hbm.HrUser;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.proxy.MatchRosterProxy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class MatchClientIqUserInfoModifyHandler extends IqHandler {
	private static final Log log = LogFactory
			.getLog(MatchClientIqUserInfoModifyHandler.class);
	@Override
	public Iq handlIq(Iq pocket) {
		Element element = pocket.getElement();
		// elementText gives null when result is absent. equalsIgnoreCase treats that as not equal
		// to true, so nothing is saved but the packet is still delivered.
		String result = element.elementText("result");
		Connection conn = MatchConnectionManager.getInstance()
				.getSparkConn();
		if (conn.canDeliverer()) {
			try {
				if (StringUtils.equalsIgnoreCase(result, "true")) {
					Element userE = element.element("user");
					String id = userE.attributeValue("fid");
					String qq = userE.attributeValue("qq");
					String msn = userE.attributeValue("msn");
					String officePhone = userE.attributeValue("officephone");
					String email = userE.attributeValue("email");
					String sex = userE.attributeValue("sex");

					String signingMessages = userE
							.attributeValue("signingmessages");

					MatchRosterProxy proxy = new MatchRosterProxy();
					HrUser user = proxy.getHrUserById(id);
					// An attribute missing from the user element is passed to its setter as null.
					// Only these six fields are touched; the rest of the stored user stays as
					// loaded.
					user.setQq(qq);
					user.setMsn(msn);
					user.setOfficePhone(officePhone);
					user.setEmail(email);
					user.setSex(sex);
					user.setSigningMessages(signingMessages);
					
					proxy.updateHrUser(user);
					
				}

				// Shares the try with the update, so an exception while loading or saving the user
				// skips delivery and is only logged.
				conn.deliverer(pocket);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}

		return null;
	}

}

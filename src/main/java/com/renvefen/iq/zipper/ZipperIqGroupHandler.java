/*
 * Answers a spark:group request by writing into the request element itself. It adds the user's
 * group version and a fresh groups element that lists each group with its members, then returns
 * the same iq marked as a result.
 */
package com.renvefen.iq.zipper;

import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUser;
import com.renvefen.hbm.GroupBase;
import com.renvefen.hbm.GroupUser;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.ZipperGroupProxy;

import org.dom4j.Element;

/**
 * 取用户的全部分组及成员，并带上服务器上的分组版本
 */
public class ZipperIqGroupHandler extends IqHandler {
	private static final String DEFAULT_GROUPVERSION = "1";

	public ZipperIqGroupHandler() {
		this.xmln = "spark:group";
	}

	@Override
	public Iq handlIq(Iq pocket) throws Exception {
		Element element = pocket.getElement();
		String userId = element.elementText("userid");
		ZipperGroupProxy proxy = new ZipperGroupProxy();
		// DEFAULT_GROUPVERSION is handed to the proxy together with the user id; the version of
		// the returned record is what the client receives.
		String version = proxy.getGroupVersion(userId, DEFAULT_GROUPVERSION).getVersion();

		if (element.element("groupversion") == null) {
			element.addElement("groupversion");
		}
		element.element("groupversion").setText(version);
		// Any old groups element is removed first, so a resent request doesn't end up with two
		// lists.
		if (element.element("groups") != null) {
			element.remove(element.element("groups"));
		}
		Element groupsE = element.addElement("groups");
		for (GroupBase group : proxy.getGroups(userId)) {
			Element groupE = groupsE.addElement("group").addAttribute("fid", group.getFid())
					.addAttribute("fname", group.getFname()).addAttribute("findex", String.valueOf(group.getFindex()));
			for (GroupUser groupUser : proxy.getGroupUser(group.getFid())) {
				// Names come from HrCache's HrUser, not the hbm HrUser; a user missing from the
				// cache gets an empty fname.
				HrUser hrUser = HrCache.getInstance().getUser(groupUser.getUserId());
				groupE.addElement("user").addAttribute("fid", groupUser.getUserId())
						.addAttribute("fname", hrUser == null ? "" : hrUser.getFname());
			}
		}
		pocket.setType(Pocket.Type.result);
		return pocket;
	}
}

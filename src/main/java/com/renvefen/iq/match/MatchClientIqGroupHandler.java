/*
 * Syncs the user's group list between the client and local storage, keyed by a version string. The
 * version in the packet's groupversion element is compared with the one stored for the
 * connection's user id. If they match, the packet's groups node is rebuilt from storage; if not,
 * the groups sent by the client are saved under the new version. The packet is forwarded
 * afterwards in both cases.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.hbm.GroupBase;
import com.renvefen.hbm.GroupUser;
import com.renvefen.hbm.GroupVersion;
import com.renvefen.hbm.HrUser;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.proxy.MatchGroupProxy;
import com.renvefen.proxy.MatchRosterProxy;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 处理客户端分组请求
 *
 */
public class MatchClientIqGroupHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(MatchClientIqGroupHandler.class);

	@Override
	public Iq handlIq(Iq pocket) {
		Element element = pocket.getElement();
		String groupVersion = element.elementText("groupversion");
		Connection conn = MatchConnectionManager.getInstance().getSparkConn();
		if (conn.canDeliverer()) {
			MatchGroupProxy proxy = new MatchGroupProxy();
			try {
				String userId = conn.getUserId();
				GroupVersion version = proxy.getGroupVersion(userId);
				// The comparison ignores case and is true when both sides are null. For example,
				// stored "3" with received "3" rebuilds from storage, while received "4" saves the
				// client's groups.
				if (StringUtils.equalsIgnoreCase(version.getVersion(), groupVersion)) {
					getGroup(userId, element);
				} else {
					// The new version is set before saving, so saveGroupUser stores the groups
					// against it.
					version.setVersion(groupVersion);
					proxy.saveGroupUser(pocket.getElement().element("groups").elements("group"), version, userId);
				}
				// Skipped when anything above throws, because the exception jumps straight to the
				// catch.
				conn.deliverer(pocket);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}

	/**
	 * 用已保存的分组及成员替换报文中的groups节点
	 * @param userId
	 * @param rootElement
	 * @throws Exception
	 */
	private void getGroup(String userId, Element rootElement) throws Exception {
		MatchGroupProxy proxy = new MatchGroupProxy();
		MatchRosterProxy rosterProxy = new MatchRosterProxy();
		List<GroupBase> groupList = proxy.getGroups(userId);
		// For a group g1 named F at index 0 holding user u1 named A, this yields <groups><group
		// fid="g1" fname="F" findex="0"><user fid="u1" fname="A"/></group></groups>.
		StringBuffer sb = new StringBuffer("<groups>");
		for (GroupBase group : groupList) {
			sb.append("<group").append(" fid=\"").append(group.getFid()).append("\"")
				.append(" fname=\"").append(StringEscapeUtils.escapeXml(group.getFname()))
				.append("\" findex=\"").append(group.getFindex()).append("\">");
			List<GroupUser> groupUserList = proxy.getGroupUser(group.getFid());
			for (GroupUser groupUser : groupUserList) {
				HrUser hrUser = rosterProxy.getHrUserById(groupUser.getUserId());
				sb.append("<user").append(" fid=\"").append(hrUser.getFid()).append("\"")
					.append(" fname=\"").append(StringEscapeUtils.escapeXml(hrUser.getFname())).append("\"/>");
			}
			sb.append("</group>");
		}
		sb.append("</groups>");
		// The old groups node is removed first so the packet ends up with only the rebuilt one.
		rootElement.remove(rootElement.element("groups"));
		Document document = DocumentHelper.parseText(sb.toString());
		rootElement.add(document.getRootElement());

	}
}

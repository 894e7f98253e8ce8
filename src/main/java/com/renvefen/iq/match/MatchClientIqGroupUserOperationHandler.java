/*
 * Mirrors the client's group-membership changes into local storage when operationresult is "true".
 * A handlertype of 0 replaces a group's whole member list, 1 adds members, 2 deletes, and 3 does
 * nothing. Members arrive as a comma-separated list in groupuserid. Unlike the sibling handlers, a
 * storage failure rewrites operationresult to "false". Delivery runs in its own try, so the packet
 * is forwarded whether or not storage succeeded.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.hbm.GroupUser;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.proxy.MatchGroupProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 处理客户端分组成员操作 增删改
 *
 */
public class MatchClientIqGroupUserOperationHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(MatchClientIqGroupUserOperationHandler.class);

	@Override
	public Iq handlIq(Iq pocket) {
		Element element = pocket.getElement();
		String opeartionResult = element.elementText("operationresult");

		Connection conn = MatchConnectionManager.getInstance().getSparkConn();
		if (conn.canDeliverer()) {
			MatchGroupProxy proxy = new MatchGroupProxy();
			try {
				String userId = element.elementText("userid");
				String groupId = element.elementText("groupid");
				String groupUserId = element.elementText("groupuserid");
				String handlerType = element.elementText("handlertype");
				if (StringUtils.equalsIgnoreCase(opeartionResult, "true")) {
					GroupUser groupUser = null;
					if (StringUtils.equalsIgnoreCase(handlerType, "0")) {
						// 编辑全部分组
						List<GroupUser> groupUsers = new ArrayList<GroupUser>();
						// StringUtils.split drops empty tokens, so "u1,,u2" gives two records,
						// each with a fresh random UUID fid. A null groupuserid makes split return
						// null, and the loop then throws into the catch.
						String[] groupUserIds = StringUtils.split(groupUserId, ",");
						for (String tmpId : groupUserIds) {
							groupUser = new GroupUser();
							groupUser.setFid(UUID.randomUUID().toString());
							groupUser.setGroupId(groupId);
							groupUser.setUserId(tmpId);
							groupUsers.add(groupUser);
						}
						proxy.saveFullGroupUser(groupUsers, groupId, userId);
					} else if (StringUtils.equalsIgnoreCase(handlerType, "1")) {
						// 添加分组成员
						List<GroupUser> groupUsers = new ArrayList<GroupUser>();
						String[] groupUserIds = StringUtils.split(groupUserId, ",");
						for (String tmpId : groupUserIds) {
							groupUser = new GroupUser();
							groupUser.setFid(UUID.randomUUID().toString());
							groupUser.setGroupId(groupId);
							groupUser.setUserId(tmpId);
							groupUsers.add(groupUser);
						}
						proxy.saveGroupUser(groupUsers, groupId, userId);
					} else if (StringUtils.equalsIgnoreCase(handlerType, "2")) {
						// The raw groupuserid string is passed through unsplit.
						proxy.deleteGroupUser(groupUserId, userId);
					} else if (StringUtils.equalsIgnoreCase(handlerType, "3")) {
						// 类型3暂不处理
					}
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				// The client is told the operation failed by flipping the result text in the
				// outgoing packet, but only if that element exists.
				Element result = element.element("operationresult");
				if (result != null) {
					result.setText("false");
				}
			}
			// This is kept outside the first try so a failed save does not stop forwarding.
			try {
				conn.deliverer(pocket);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}
}

/*
 * Mirrors a group create, delete or update that the client reports into local storage, then
 * forwards the packet. Storage is touched only when operationresult equals "true", ignoring case.
 * A handlertype of 1 creates a group, 2 deletes one, and 3 renames and re-indexes one; any other
 * value changes nothing. The packet is delivered even when the reported result is not true.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.hbm.GroupBase;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.proxy.MatchGroupProxy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 处理客户端分组操作 增删改
 *
 */
public class MatchClientIqGroupOperationHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(MatchClientIqGroupOperationHandler.class);

	@Override
	public Iq handlIq(Iq pocket) {
		Element element = pocket.getElement();
		String userId = element.elementText("userid");
		String id = element.elementText("id");
		String name = element.elementText("name");
		String index = element.elementText("index");
		String handlerType = element.elementText("handlertype");
		String opeartionResult = element.elementText("operationresult");

		Connection conn = MatchConnectionManager.getInstance().getSparkConn();
		if (conn.canDeliverer()) {
			MatchGroupProxy proxy = new MatchGroupProxy();
			try {
				// A missing operationresult element gives null, which never equals "true", so
				// nothing is stored.
				if (StringUtils.equalsIgnoreCase(opeartionResult, "true")) {
					GroupBase groupBase = null;
					if (StringUtils.equalsIgnoreCase(handlerType, "1")) {
						// 新增分组
						groupBase = new GroupBase();
						groupBase.setFid(id);
						groupBase.setFname(name);
						// A missing or non-numeric index makes parseInt throw; the catch logs it
						// and the packet is then not delivered.
						groupBase.setFindex(Integer.parseInt(index));
						groupBase.setCreaterId(userId);
						proxy.saveGroupBase(groupBase);
					} else if (StringUtils.equalsIgnoreCase(handlerType, "2")) {
						// 删除分组
						proxy.deleteGroupBase(id, userId);
					} else if (StringUtils.equalsIgnoreCase(handlerType, "3")) {
						// 修改分组
						groupBase = proxy.getGroup(id);
						groupBase.setFname(name);
						groupBase.setFindex(Integer.parseInt(index));
						proxy.updateGroupBase(groupBase);
					}
				}
				conn.deliverer(pocket);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}
}

/*
 * Changes group membership through ZipperGroupProxy according to handlertype and returns the
 * request itself as the result, with operationresult set through the shared setText helper.
 */
package com.renvefen.iq.zipper;

import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.ZipperGroupProxy;
import com.renvefen.utils.LogUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 分组成员的操作，handlertype：0用groupuserid（逗号分隔）替换groupid的全部成员 1添加成员
 * 2删除“分组id:成员id,…” 3从userid建的所有分组中删除成员groupuserid。
 * 应答为原请求加上operationresult
 */
public class ZipperIqGroupUserOperationHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(ZipperIqGroupUserOperationHandler.class);

	public ZipperIqGroupUserOperationHandler() {
		this.xmln = "spark:groupuseroperation";
	}

	@Override
	public Iq handlIq(Iq pocket) {
		Element element = pocket.getElement();
		String userId = element.elementText("userid");
		String groupId = element.elementText("groupid");
		String groupUserId = element.elementText("groupuserid");
		String handlerType = element.elementText("handlertype");
		ZipperGroupProxy proxy = new ZipperGroupProxy();
		String operationResult = "true";
		try {
			// The final boolean is the only difference between types 0 and 1.
			if (StringUtils.equals(handlerType, "0")) {
				proxy.saveGroupUser(groupId, groupUserId, true);
			} else if (StringUtils.equals(handlerType, "1")) {
				proxy.saveGroupUser(groupId, groupUserId, false);
			} else if (StringUtils.equals(handlerType, "2")) {
				// Only groupuserid is passed here; the group ids travel inside that text.
				proxy.deleteGroupUser(groupUserId);
			} else if (StringUtils.equals(handlerType, "3")) {
				proxy.deleteGroupUserOfCreater(groupUserId, userId);
			}
		} catch (Exception e) {
			operationResult = "false";
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		ZipperIqGroupOperationHandler.setText(element, "operationresult", operationResult);
		pocket.setType(Pocket.Type.result);
		return pocket;
	}
}

/*
 * Adds, deletes or updates a user's group according to handlertype, then sends the request back as
 * the result with operationresult set to true or false.
 */
package com.renvefen.iq.zipper;

import com.renvefen.hbm.GroupBase;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.ZipperGroupProxy;
import com.renvefen.utils.LogUtil;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 分组的增删改，handlertype：1新增 2删除（id以逗号分隔） 3修改。
 * 应答为原请求加上operationresult，新增时id为新分组的id
 */
public class ZipperIqGroupOperationHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(ZipperIqGroupOperationHandler.class);

	public ZipperIqGroupOperationHandler() {
		this.xmln = "spark:groupoperation";
	}

	@Override
	public Iq handlIq(Iq pocket) {
		Element element = pocket.getElement();
		String userId = element.elementText("userid");
		String id = element.elementText("id");
		String name = element.elementText("name");
		String index = element.elementText("index");
		String handlerType = element.elementText("handlertype");
		ZipperGroupProxy proxy = new ZipperGroupProxy();
		// Stays true when handlertype matches none of 1, 2 or 3, even though nothing is done.
		String operationResult = "true";
		try {
			if (StringUtils.equals(handlerType, "1")) {
				if (StringUtils.isBlank(id)) {
					id = UUID.randomUUID().toString();
					// The generated id is written into the request before saving so the client
					// learns it; if parsing index then fails, the reply carries the new id with
					// operationresult false.
					setText(element, "id", id);
				}
				GroupBase groupBase = new GroupBase();
				groupBase.setFid(id);
				groupBase.setFname(name);
				// Integer.parseInt throws on a missing or non-numeric index, and the catch below
				// turns that into false.
				groupBase.setFindex(Integer.parseInt(index));
				groupBase.setCreaterId(userId);
				proxy.saveGroupBase(groupBase);
			} else if (StringUtils.equals(handlerType, "2")) {
				proxy.deleteGroupBase(id);
			} else if (StringUtils.equals(handlerType, "3")) {
				proxy.updateGroupBase(id, name, Integer.parseInt(index));
			}
		} catch (Exception e) {
			operationResult = "false";
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		setText(element, "operationresult", operationResult);
		pocket.setType(Pocket.Type.result);
		return pocket;
	}

	/**
	 * Creates the named child when it is absent and replaces its text;
	 * ZipperIqGroupUserOperationHandler reuses this helper.
	 */
	static void setText(Element element, String name, String text) {
		if (element.element(name) == null) {
			element.addElement(name);
		}
		element.element(name).setText(text);
	}
}

/*
 * Answers a message request by loading messages for the requested user id through ZipperProxy and
 * grouping them by sender id into the reply. It then marks every loaded message as received with
 * the current time and saves them in one update call. Any exception, including one from the
 * update, turns the reply into an error.
 */
package com.renvefen.iq.zipper;

import com.renvefen.hbm.UserMessage;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.ZipperProxy;
import com.renvefen.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class ZipperIqMessageHandler extends IqHandler {

	private static final Log log = LogFactory.getLog(ZipperIqMessageHandler.class);


	@Override
	public Iq handlIq(Iq pocket) {
		Element element = pocket.getElement();

		String queryUserId = element.elementText("userid");

		ZipperProxy proxy = new ZipperProxy();

		ZipperIqMessage iqMessage = new ZipperIqMessage();
		iqMessage.setAccount(pocket.getAccount());
		iqMessage.setThread(pocket.getThread());

		try {
			// The result list is iterated twice, once for grouping and once for marking, so it
			// must be non-null.
			List<UserMessage> messages = proxy.getMessageByFromTo(queryUserId);

			// 按发送人分组
			Map<String, List<UserMessage>> userMessages = new HashMap<String, List<UserMessage>>();
			// Messages from senders A, B, A group into {A: [first, third], B: [second]}, keeping
			// each sender's original order.
			for (UserMessage message : messages) {
				String fromId = message.getFromId();
				List<UserMessage> messageList = userMessages.get(fromId);
				if (messageList == null) {
					messageList = new ArrayList<UserMessage>();
					userMessages.put(fromId, messageList);
				}
				messageList.add(message);
			}
			// The type is set to result before saving; a later failure in the update overwrites it
			// with error, even though the messages were already grouped into the reply.
			iqMessage.setType(Pocket.Type.result);
			iqMessage.setMessages(userMessages);

			List<UserMessage> updateMessages = new ArrayList<UserMessage>();
			// The copy holds the same message objects as the grouped lists, so the received flags
			// set below are visible through the reply's map too.
			updateMessages.addAll(messages);
			for (UserMessage message : updateMessages) {
				message.setIsRecieved(true);
				message.setRecieveDate(new Date());
			}
			proxy.updateMessages(updateMessages);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			iqMessage.setType(Pocket.Type.error);
		}
		return iqMessage;
	}

}

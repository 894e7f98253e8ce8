/*
 * Reply object for "spark:message" holding unread messages grouped by user id, serialised as an
 * XML string. Each key in the message map becomes a user element, and each message becomes a
 * message element with sender, recipient, send time, type and body. Names are resolved through the
 * HrCache singleton. Error replies carry only type, account and thread.
 */
package com.renvefen.iq.zipper;

import com.e3.model.hr.HrCache;
import com.e3.utils.CommonUtils;
import com.renvefen.hbm.UserMessage;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZipperIqMessage extends Iq {

	private String userId;

	/**
	 * Keys are the user ids used for grouping and values are that user's messages in list order;
	 * it must be non-null for any non-error reply.
	 */
	private Map<String, List<UserMessage>> messages;

	public ZipperIqMessage() {
		this.xmln = "spark:message";
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Map<String, List<UserMessage>> getMessages() {
		return messages;
	}

	public void setMessages(Map<String, List<UserMessage>> messages) {
		this.messages = messages;
	}

	@Override
	public String getResult() {
		StringBuffer sb = new StringBuffer();
		sb.append("<iq xmln=\"").append(xmln).append("\">");
		sb.append("<type>").append(type).append("</type>");
		sb.append("<account>").append(account).append("</account>");
		sb.append("<thread>").append(thread).append("</thread>");
		// Error replies stop after the envelope, so the message map may be null in that case.
		if (type == Pocket.Type.error) {
			sb.append("</iq>");
			return sb.toString();
		}
		sb.append("<users>");
		Set<String> userIds = messages.keySet();
		// Keys come out in the map's own iteration order, which for a HashMap is unspecified.
		for (String userId : userIds) {
			sb.append("<user userid=\"").append(userId).append("\">");
			for (UserMessage message : messages.get(userId)) {
				sb.append("<message>");
				sb.append("<fromname>");
				// A message whose ftype is 1 is shown as coming from "system" in both the sender
				// name and sender id, with no cache lookup for the sender.
				if (message.getFtype() == 1) {
					sb.append("system");
				} else {
					sb.append(HrCache.getInstance().getUser(message.getFromId()).getFname());
				}
				sb.append("</fromname>");
				sb.append("<fromuserid>");
				if (message.getFtype() == 1) {
					sb.append("system");
				} else {	
				    sb.append(message.getFromId());
				}
				sb.append("</fromuserid>");
				sb.append("<touserid>").append(message.getToId()).append("</touserid>");
				sb.append("<toname>").append(HrCache.getInstance().getUser(message.getToId()).getFname()).append("</toname>");
				// The pattern gives a four-digit year, month, day, then a 24-hour time to the
				// second.
				String sendTime = CommonUtils.format(message.getSendDate(), "yyyy-MM-dd HH:mm:ss");
				sb.append("<sendtime>").append(sendTime).append("</sendtime>");
				sb.append("<ftype>").append(message.getFtype()).append("</ftype>");
				// The body goes inside a CDATA section after passing through
				// CommonUtils.cdataText.
				sb.append("<talk><![CDATA[").append(CommonUtils.cdataText(message.getBody())).append("]]></talk>");
				sb.append("</message>");
			}
			sb.append("</user>");
		}
		sb.append("</users>");
		sb.append("</iq>");
		return sb.toString();
	}
}

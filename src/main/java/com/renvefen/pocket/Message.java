/*
 * Chat message pocket on a message element. The getters read child element text directly, so each
 * returns null when its child is missing. Only xmln is copied into a field.
 */
package com.renvefen.pocket;

import org.dom4j.Element;

/**
 * 聊天消息，type为数字（1为系统消息）
 */
public class Message extends BasePocket {
	protected String xmln;

	public Message() {
		super();
		element.setName("message");
	}

	public Message(Element element) {
		super(element);
		this.xmln = element.attributeValue("xmln");
	}

	public String getType() {
		// This value is untrimmed, unlike the type and status read by Iq and Presence through
		// elementTextTrim.
		return element.elementText("type");
	}

	public String getToId() {
		return element.elementText("toid");
	}

	public String getFromId() {
		return element.elementText("fromid");
	}

	public String getBody() {
		return element.elementText("body");
	}

	/**
	 * 接收人的账号，多个以逗号分隔
	 */
	public String getToAccount() {
		return element.elementText("toaccount");
	}

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public String getSendTime() {
		return element.elementText("sendtime");
	}
}

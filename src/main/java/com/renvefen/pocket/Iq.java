/*
 * Request/response pocket on an iq element. xmln and the optional type child are read when
 * parsing. setType updates the element and the field together, and getResult writes xmln back
 * before rendering.
 */
package com.renvefen.pocket;

import org.dom4j.Element;

/**
 * 请求/应答包，根结点iq，xmln属性决定处理者
 */
public class Iq extends BasePocket {
	protected String xmln;
	protected Pocket.Type type;

	public Iq() {
		super();
		element.setName("iq");
	}

	public Iq(Element element) {
		super(element);
		this.xmln = element.attributeValue("xmln");
		if (element.element("type") != null) {
			// valueOf throws IllegalArgumentException for any text other than get, set, result or
			// error.
			this.type = Pocket.Type.valueOf(element.elementTextTrim("type"));
		}
	}

	public String getXmln() {
		return xmln;
	}

	public Pocket.Type getType() {
		return type;
	}

	public void setType(Pocket.Type type) {
		if (element.element("type") == null) {
			element.addElement("type").setText(type.toString());
		} else {
			element.element("type").setText(type.toString());
		}
		this.type = type;
	}

	@Override
	public String getResult() {
		element.addAttribute("xmln", xmln);
		return super.getResult();
	}
}

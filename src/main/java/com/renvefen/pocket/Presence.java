/*
 * getStatus parses the trimmed status text, so a missing or non-numeric value throws
 * NumberFormatException.
 */
package com.renvefen.pocket;

import org.dom4j.Element;

/**
 * 在线状态，status：0在线 1离线 其它为客户端定义的状态
 */
public class Presence extends BasePocket {

	public Presence(Element element) {
		super(element);
	}

	public int getStatus() {
		return Integer.parseInt(element.elementTextTrim("status"));
	}
}

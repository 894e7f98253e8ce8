/*
 * Wraps its parsed element; all behaviour comes from BasePocket.
 */
package com.renvefen.pocket;

import org.dom4j.Element;

/**
 * 本机spark与sparkbox之间的便条，根结点selfnote
 */
public class SelfNote extends BasePocket {

	public SelfNote(Element element) {
		super(element);
	}
}

/*
 * Holds the attributes of an input field, set one by one through these setters. Subclasses read
 * the protected fields when they write the field.
 */
package com.e3.taglibs;

/**
 * Attributes of a text input field, shared by the input tags.
 */
public abstract class TextTag extends HtmlTag {

	private static final long serialVersionUID = -2710396519474880531L;

	/**
	 * notNull and maxLength arrive as attribute text and are kept as strings; nothing here parses
	 * them.
	 */
	protected String notNull;

	protected String value;

	protected String hint;

	protected String maxLength;

	protected boolean disabled;

	public void setNotNull(String notNull) {
		this.notNull = notNull;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setMaxLength(String maxLength) {
		this.maxLength = maxLength;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}

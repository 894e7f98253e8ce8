/*
 * Iq type that carries an author and a reason. Each setter writes the value both into a child
 * element of the packet and into a field.
 */
package com.renvefen.iq.match;

import com.renvefen.pocket.Iq;

import org.dom4j.Element;

public class MatchIqAuthor extends Iq {

	private String author;
	
	private String reason;

	

	/**
	 * Only hands the element to Iq. The fields are not filled from existing author or reason
	 * children, so the getters return null until a setter runs.
	 */
	public MatchIqAuthor(Element element) {
		super(element);
	}

	public MatchIqAuthor() {
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		// Adds the child on the first call and rewrites its text on later calls, so repeated calls
		// leave exactly one author child.
		if (this.element.element("author") == null) {
			this.element.addElement("author").setText(author);
		} else {
			this.element.element("author").setText(author);
		}
		this.author = author;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		// Same add-or-overwrite rule as setAuthor, for the reason child.
		if (this.element.element("reason") == null) {
			this.element.addElement("reason").setText(reason);
		} else {
			this.element.element("reason").setText(reason);
		}
		this.reason = reason;
	}

	

	

}

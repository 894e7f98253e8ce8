/*
 * Iq type in spark:mouselocation that carries an x and a y coordinate. Each one is kept in a field
 * and in a child element whose text is the decimal number.
 */
package com.renvefen.iq.match;

import com.renvefen.pocket.Iq;

import org.dom4j.Element;

public class MatchServerIqMouseLocation extends Iq {

	private int x;
	private int y;

	public MatchServerIqMouseLocation() {
		this.xmln = "spark:mouselocation";
	}
	
	/**
	 * Only the namespace is set here. x and y stay 0 until the setters run, even when the element
	 * already has x and y children.
	 */
	public MatchServerIqMouseLocation(Element element) {
		super(element);
		this.xmln = "spark:mouselocation";
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		// Adds the child on the first call and rewrites it afterwards. For example, setX(-5)
		// leaves one x child with text -5.
		if (this.element.element("x") == null) {
			this.element.addElement("x").setText(String.valueOf(x));
		} else {
			this.element.element("x").setText(String.valueOf(x));
		}
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		if (this.element.element("y") == null) {
			this.element.addElement("y").setText(String.valueOf(y));
		} else {
			this.element.element("y").setText(String.valueOf(y));
		}
		this.y = y;
	}

}

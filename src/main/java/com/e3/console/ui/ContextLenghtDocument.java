/*
 * Plain document that caps its text at maxLength characters; a limit of zero or less accepts
 * nothing.
 */
package com.e3.console.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * 限制输入长度的文本框内容：超出 maxLength 的部分不接收
 */
public class ContextLenghtDocument extends PlainDocument {
	private static final long serialVersionUID = -2861405768151328733L;
	private int maxLength;

	public ContextLenghtDocument(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) {
			return;
		}
		int room = maxLength - getLength();
		if (room <= 0) {
			return;
		}
		// Overlong input is cut, not refused: with maxLength 10 and 8 characters present, pasting
		// "abcde" inserts "ab".
		super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
	}
}

package com.e3.utils;

import org.apache.commons.codec.binary.Base64;

/**
 * Base64 of stored values (passwords, dates), as UTF-8 text.
 */
public class EncodeUtil {

	private static final String CHARSET = "UTF-8";

	public static String encodeBase64(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new String(Base64.encodeBase64(value.getBytes(CHARSET)), CHARSET);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null value (an absent setting) gives null.
	 */
	public static String decodeBase64(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new String(Base64.decodeBase64(value.getBytes(CHARSET)), CHARSET);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

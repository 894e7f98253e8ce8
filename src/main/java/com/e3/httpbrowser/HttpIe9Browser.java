/*
 * Supplies the IE9 sheet as the default-topic CSS.
 */
package com.e3.httpbrowser;

import com.e3.Constants;

/**
 * Internet Explorer 9.
 */
public class HttpIe9Browser extends HttpBrowser {

	public HttpIe9Browser() {
		super(Constants.TOPIC_TYPE_DEFAULT_IE9_CSS);
	}
}

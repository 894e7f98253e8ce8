/*
 * Supplies the IE7 sheet as the default-topic CSS.
 */
package com.e3.httpbrowser;

import com.e3.Constants;

/**
 * Internet Explorer 7.
 */
public class HttpIe7Browser extends HttpBrowser {

	public HttpIe7Browser() {
		super(Constants.TOPIC_TYPE_DEFAULT_IE7_CSS);
	}
}

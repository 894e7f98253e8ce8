package com.e3.httpbrowser;

import com.e3.Constants;

/**
 * Internet Explorer 8, also taken for any browser not recognised.
 */
public class HttpIe8Browser extends HttpBrowser {

	public HttpIe8Browser() {
		super(Constants.TOPIC_TYPE_DEFAULT_IE8_CSS);
	}
}

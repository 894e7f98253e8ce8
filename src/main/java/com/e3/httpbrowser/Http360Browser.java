package com.e3.httpbrowser;

import com.e3.Constants;

/**
 * The 360 browser on its IE engine.
 */
public class Http360Browser extends HttpBrowser {

	public Http360Browser() {
		super(Constants.TOPIC_TYPE_DEFAULT_360_CSS);
	}
}

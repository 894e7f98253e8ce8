package com.e3.httpbrowser;

import com.e3.Constants;

/**
 * The 360 browser on its Chrome engine.
 */
public class Http360EEBrowser extends HttpBrowser {

	public Http360EEBrowser() {
		super(Constants.TOPIC_TYPE_DEFAULT_360EE_CSS);
	}
}

package com.e3.httpbrowser;

import com.e3.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser a request came from, with the style sheets its pages link. Each kind of browser
 * has its own sheet for the default topic (skin).
 */
public abstract class HttpBrowser {

	private final List<String> cssPaths = new ArrayList<String>();

	private final String defaultTopicCss;

	protected HttpBrowser(String defaultTopicCss) {
		this.defaultTopicCss = defaultTopicCss;
	}

	public void addCssPath(String cssPath) {
		cssPaths.add(cssPath);
	}

	public List<String> getCssPaths() {
		return cssPaths;
	}

	/**
	 * Adds this browser's sheet of the chosen topic. Only the default topic has sheets.
	 */
	public void setTopic(int topic) {
		if (topic == Constants.TOPIC_TYPE_DEFAULT) {
			cssPaths.add(defaultTopicCss);
		}
	}
}

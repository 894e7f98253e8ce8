package com.e3.pubsub;

import com.e3.httpbrowser.HttpBrowser;

/**
 * What a logged-on user sees: the topic (skin), the menu tree he may use and his browser.
 */
public class UserConfig {

	private int topic;

	private Menu menu;

	private HttpBrowser browser;

	public int getTopic() {
		return topic;
	}

	public void setTopic(int topic) {
		this.topic = topic;
	}

	public Menu getMenu() {
		return menu;
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public HttpBrowser getBrowser() {
		return browser;
	}

	/**
	 * The browser gets the style sheets of the user's topic.
	 */
	public void setBrowser(HttpBrowser browser) {
		this.browser = browser;
		if (browser != null) {
			browser.setTopic(topic);
		}
	}
}

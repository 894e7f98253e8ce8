package com.e3.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * The breadcrumb trail of one session (session attribute "navigate"), oldest page first.
 */
public class Navigate {
	private final List<UrlLink> urls = new ArrayList<UrlLink>();

	public void clear() {
		urls.clear();
	}

	public UrlLink getLast() {
		if (urls.isEmpty()) {
			return null;
		}
		return urls.get(urls.size() - 1);
	}

	/**
	 * A page already in the trail is gone back to: the entries after it are dropped and it
	 * takes the new request's place. A new page is appended. Either way the page's description
	 * follows the page now before it.
	 */
	public void addNewUrl(UrlLink url) {
		int idx = urls.indexOf(url);
		if (idx != -1) {
			urls.subList(idx, urls.size()).clear();
		}
		UrlLink last = getLast();
		if (last != null) {
			url.getLink().checkPreLink(last.getLink());
		}
		urls.add(url);
	}

	/**
	 * Goes back to entry idx and drops the entries after it; null when there is no such entry.
	 */
	public UrlLink goBack(int idx) {
		if (idx < 0 || idx >= urls.size()) {
			return null;
		}
		urls.subList(idx + 1, urls.size()).clear();
		return urls.get(idx);
	}

	/**
	 * The trail as breadcrumbs for the views; the last entry is the current page.
	 */
	public String getHtml() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < urls.size(); i++) {
			sb.append(urls.get(i).getHtml(i == urls.size() - 1, i));
		}
		return sb.toString();
	}
}

package com.e3.pubsub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A node of the menu tree (menu.xml, see MenuManager): fid, title, url and the child menus.
 * Menus sort in the order they were read (made), a copy in the place of its original.
 */
public class Menu {

	private static final AtomicInteger made = new AtomicInteger();

	private int order = made.incrementAndGet();

	private String fid;

	private String title;

	private String url;

	private Menu parentMenu;

	private final List<Menu> childrenMenu = new ArrayList<Menu>();

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Menu getParentMenu() {
		return parentMenu;
	}

	public void setParentMenu(Menu parentMenu) {
		this.parentMenu = parentMenu;
	}

	public List<Menu> getChildrenMenu() {
		return childrenMenu;
	}

	public void addChildrenMenu(Menu menu) {
		childrenMenu.add(menu);
	}

	/**
	 * The menu with this fid among all menus below this one (depth first), or null.
	 */
	public Menu searchChildMenu(String fid) {
		for (Menu child : childrenMenu) {
			if (child.getFid() != null && child.getFid().equals(fid)) {
				return child;
			}
			Menu found = child.searchChildMenu(fid);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A copy of this menu without parent and children.
	 */
	public Menu copySelfResidesChildren() {
		Menu copy = new Menu();
		copy.setFid(fid);
		copy.setTitle(title);
		copy.setUrl(url);
		copy.order = order;
		return copy;
	}

	/**
	 * Orders the children, and theirs, as they were read.
	 */
	public void sort() {
		Collections.sort(childrenMenu, new Comparator<Menu>() {
			public int compare(Menu m1, Menu m2) {
				return m1.order < m2.order ? -1 : (m1.order == m2.order ? 0 : 1);
			}
		});
		for (Menu child : childrenMenu) {
			child.sort();
		}
	}
}

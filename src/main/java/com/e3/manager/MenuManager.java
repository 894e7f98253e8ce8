package com.e3.manager;

import com.e3.config.ServerConfig;
import com.e3.pubsub.Menu;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The whole menu tree, read from WEB-INF/config/menu.xml: nested &lt;menu fid title url&gt;
 * elements under the root menu, whose fid is "root".
 */
public class MenuManager {
	private Menu rootMenu;

	public MenuManager() throws Exception {
		File file = new File(ServerConfig.WEBINF_PATH + File.separator + "config" + File.separator + "menu.xml");
		Document doc = new SAXReader().read(file);
		rootMenu = readMenu(doc.getRootElement());
		rootMenu.sort();
	}

	private Menu readMenu(Element menuE) {
		Menu menu = new Menu();
		menu.setFid(menuE.attributeValue("fid"));
		menu.setTitle(menuE.attributeValue("title"));
		menu.setUrl(menuE.attributeValue("url"));
		List<Element> childEs = menuE.elements("menu");
		for (Element childE : childEs) {
			Menu child = readMenu(childE);
			child.setParentMenu(menu);
			menu.addChildrenMenu(child);
		}
		return menu;
	}

	public Menu getRootMenu() {
		return rootMenu;
	}
}

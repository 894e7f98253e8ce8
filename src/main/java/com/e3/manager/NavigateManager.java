package com.e3.manager;

import com.e3.config.ServerConfig;
import com.e3.navigation.LinkDes;
import com.e3.navigation.PreLinkDes;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The breadcrumb descriptions of the pages, read from WEB-INF/config/navigate.xml:
 * <pre>
 * &lt;navigate&gt;
 *   &lt;link id="..." path="/news.do?op=toNewBaseList" des="A,B" backType="reload"&gt;
 *     &lt;prelink preId="..." des="..." backType="..."/&gt;
 *   &lt;/link&gt;
 * &lt;/navigate&gt;
 * </pre>
 */
public class NavigateManager {
	private static NavigateManager navigateManager = new NavigateManager();

	private Map<String, LinkDes> links = new HashMap<String, LinkDes>();

	private NavigateManager() {
	}

	public static NavigateManager getInstance() {
		return navigateManager;
	}

	public void init() throws Exception {
		File file = new File(ServerConfig.WEBINF_PATH + File.separator + "config" + File.separator + "navigate.xml");
		Document doc = new SAXReader().read(file);
		Map<String, LinkDes> read = new HashMap<String, LinkDes>();
		List<Element> linkEs = doc.getRootElement().elements("link");
		for (Element linkE : linkEs) {
			LinkDes link = new LinkDes();
			link.setId(linkE.attributeValue("id"));
			link.setPath(linkE.attributeValue("path"));
			link.setDes(linkE.attributeValue("des"));
			link.setBackType(linkE.attributeValue("backType"));
			List<Element> preEs = linkE.elements("prelink");
			for (Element preE : preEs) {
				PreLinkDes preLink = new PreLinkDes();
				preLink.setPreId(preE.attributeValue("preId"));
				preLink.setDes(preE.attributeValue("des"));
				preLink.setBackType(preE.attributeValue("backType"));
				link.addPreLinks(preLink);
			}
			read.put(link.getPath(), link);
		}
		links = read;
	}

	/**
	 * The description of the page "uri?op=method", null for a page without breadcrumb. Each call
	 * gives its own LinkDes, since the preLink it chooses belongs to one session's trail.
	 */
	public LinkDes getNavigate(String path) {
		LinkDes link = links.get(path);
		if (link == null) {
			return null;
		}
		LinkDes copy = new LinkDes();
		copy.setId(link.getId());
		copy.setPath(link.getPath());
		copy.setDes(link.getDes());
		copy.setBackType(link.getBackType());
		copy.setPreLinks(link.getPreLinks());
		return copy;
	}
}

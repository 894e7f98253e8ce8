/*
 * Reads the key/value pairs under the extra element of the server extra XML file once, on the
 * first getInstance call, and serves them by key afterwards. A missing file, a parse error or a
 * missing extra element leaves the table empty or partly filled, and get returns null for any key
 * not loaded. Edits to the file after that first call are not seen.
 */
package com.e3.console.pubsub;

import com.e3.console.ConsoleConfigure;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * serverextra.xml 中 extra/prop 的 key/value，第一次取用时读入
 */
public class ExtraProperties {
	private static final Log log = LogFactory.getLog(ExtraProperties.class);
	private static ExtraProperties extraProperties;
	private Properties props = new Properties();

	private ExtraProperties() {
		ConsoleConfigure.getInstance();
		File file = new File(ConsoleConfigure.serverExtraFilePath);
		if (!file.exists()) {
			return;
		}
		try {
			Document doc = new SAXReader().read(file);
			// element() returns only the first extra child of the root.
			Element extraE = doc.getRootElement().element("extra");
			if (extraE != null) {
				List<Element> propEs = extraE.elements("prop");
				for (Element propE : propEs) {
					if (propE.attributeValue("key") != null && propE.attributeValue("value") != null) {
						// Entries without key or value are skipped, and a repeated key keeps its
						// last value.
						props.setProperty(propE.attributeValue("key"), propE.attributeValue("value"));
					}
				}
			}
		} catch (Exception e) {
			log.error("read serverextra.xml error", e);
		}
	}

	public static synchronized ExtraProperties getInstance() {
		if (extraProperties == null) {
			extraProperties = new ExtraProperties();
		}
		return extraProperties;
	}

	public String get(String key) {
		return props.getProperty(key);
	}
}

package com.renvefen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import com.e3.E3TestServer;
import com.e3.config.ServerConfig;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Plays an IM client: one XML pocket per line out, replies read back one line at a time, against the
 * Zipper that the web server starts, where three people a1, a2, a3 (password 000000) are added as the
 * admin adds them.
 */
class SparkClient {
	static String u1, u2, u3;

	static synchronized void start() throws Exception {
		if (u1 == null) {
			u1 = E3TestServer.addUser("a1");
			u2 = E3TestServer.addUser("a2", "mobilePhone", "13800000000");
			u3 = E3TestServer.addUser("a3");
		}
	}

	static int zipperPort() {
		return Integer.parseInt(ServerConfig.getProperty("zipperport"));
	}

	private final Socket socket;
	private final BufferedReader reader;
	private final Writer writer;

	SparkClient(int port) throws Exception {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
	}

	void send(String xml) throws Exception {
		writer.write(xml + "\n");
		writer.flush();
	}

	/** The next pocket whose root name and xmln (null: any) match; others are skipped. */
	Element expect(String root, String xmln) throws Exception {
		while (true) {
			Element element = DocumentHelper.parseText(reader.readLine()).getRootElement();
			if (element.getName().equals(root) && (xmln == null || xmln.equals(element.attributeValue("xmln")))) {
				return element;
			}
		}
	}

	/** True when nothing arrives within the given time. */
	boolean silent(int millis) throws Exception {
		socket.setSoTimeout(millis);
		try {
			return reader.readLine() == null;
		} catch (SocketTimeoutException e) {
			return true;
		} finally {
			socket.setSoTimeout(10000);
		}
	}

	/** The first child named name whose attribute or child element key holds value. */
	static Element child(Element parent, String name, String key, String value) {
		for (Object o : parent.elements(name)) {
			Element e = (Element) o;
			if (value.equals(e.attributeValue(key)) || value.equals(e.elementText(key))) {
				return e;
			}
		}
		return null;
	}

	static String iq(String xmln, String type, String account, String body) {
		return "<iq xmln=\"" + xmln + "\"><type>" + type + "</type><thread>t-" + xmln + "</thread><account>" + account
				+ "</account>" + body + "</iq>";
	}

	/** Logs on directly at Zipper. */
	static SparkClient logon(String account) throws Exception {
		SparkClient client = new SparkClient(zipperPort());
		client.send(iq("spark:author", "get", account, "<password>000000</password>"));
		client.expect("iq", "spark:author");
		return client;
	}

	void close() throws Exception {
		socket.close();
	}
}

package com.e3;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The web server as the README starts it, in the test JVM: a fresh E3 home (the e3home template, a
 * new E3.FDB from db/e3.sql on the Firebird server of this machine), the webapp of src/main/webapp
 * in Tomcat 9 with -De3home. Started once per JVM, as E3Server binds its fixed ports.
 */
public final class E3TestServer {

	private static String base;

	public static File home;

	/** serverextra.xml props (key to value) that a test class sets before the server starts. */
	public static final Map<String, String> SERVEREXTRA = new HashMap<String, String>();

	private E3TestServer() {
	}

	public static synchronized String start() throws Exception {
		if (base != null) {
			return base;
		}
		awaitFreePorts(11225, 2029);
		File dir = Files.createTempDirectory("e3test").toFile();
		home = new File(dir, "e3home");
		FileUtils.copyDirectory(new File("e3home"), home);
		for (String sub : new String[] { "db/search", "db/nosql", "uploads" }) {
			new File(home, sub).mkdirs();
		}
		createDatabase(new File(home, "db/E3.FDB"));
		File webapp = new File(dir, "ROOT");
		FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
		File extra = new File(webapp, "WEB-INF/config/serverextra.xml");
		String xml = FileUtils.readFileToString(extra, "UTF-8");
		for (Map.Entry<String, String> prop : SERVEREXTRA.entrySet()) {
			xml = xml.replaceFirst("(key=\"" + prop.getKey() + "\" value=\")[^\"]*", "$1" + prop.getValue());
		}
		FileUtils.writeStringToFile(extra, xml, "UTF-8");
		System.setProperty("e3home", home.getPath());
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(dir, "tomcat").getPath());
		tomcat.setPort(0);
		tomcat.getConnector();
		tomcat.addWebapp("", webapp.getPath());
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
		return base;
	}

	/**
	 * Waits up to two minutes for each fixed port that E3Server binds without SO_REUSEADDR (ServerStop)
	 * or as Zipper, while another E3 on this machine, such as one started by runtomcat.cmd, still
	 * holds it: E3Server exits the JVM when a bind fails.
	 */
	private static void awaitFreePorts(int... ports) throws Exception {
		for (int port : ports) {
			for (int second = 0; second < 120; second++) {
				try (ServerSocket socket = new ServerSocket()) {
					socket.setReuseAddress(false);
					socket.bind(new InetSocketAddress(port));
					break;
				} catch (IOException busy) {
					System.out.println("port " + port + " is in use, waiting");
					Thread.sleep(1000);
				}
			}
		}
	}

	/**
	 * Adds a person with an account (password 000000) to the root unit, as the admin does on the
	 * organisation page, with more of the page's fields as name/value pairs, and answers the person's
	 * user id.
	 */
	public static String addUser(String account, String... more) throws Exception {
		String userId = java.util.UUID.randomUUID().toString();
		String[] fields = { "fid", userId, "unitId", "0", "userName", account, "userNo", account, "account", account,
				"startDate", "2026-01-01", "groupIds", "-1,", "sex", "1" };
		String[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		new Browser().logon("admin", "000000").post("/hr.do?op=saveUser", all);
		return userId;
	}

	/** Runs the check with the trial over (its start moved back), then puts the start back. */
	public static void afterTrial(Callable<?> check) throws Exception {
		Object register = E3Server.getInstance().getRegister();
		Field initDate = register.getClass().getDeclaredField("initDate");
		initDate.setAccessible(true);
		Object started = initDate.get(register);
		initDate.set(register, new Date(0));
		try {
			check.call();
		} finally {
			initDate.set(register, started);
		}
	}

	/** Asserts that the page holds each part. */
	public static void has(String page, String... parts) {
		for (String part : parts) {
			assertTrue(part + " in " + page, page.contains(part));
		}
	}

	/** What the view shows of the request attribute name (its dd element), which must be there. */
	public static String dd(String page, String name) {
		Matcher m = Pattern.compile("(?s)<dd id=\"" + name + "\">(.*?)</dd>").matcher(page);
		assertTrue(name + " in " + page, m.find());
		return m.group(1);
	}

	/** Creates an E3 database on the local Firebird server from the shipped e3home/db/e3.sql. */
	public static void createDatabase(File fdb) throws Exception {
		isql("create database '127.0.0.1:" + fdb + "' user 'SYSDBA' password 'masterkey' default character set UTF8;\n"
				+ FileUtils.readFileToString(new File("e3home/db/e3.sql"), "UTF-8") + "\ncommit;\n");
	}

	private static void isql(String script) throws Exception {
		Process process = new ProcessBuilder("isql-fb", "-q", "-user", "SYSDBA", "-password", "masterkey")
				.redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(script.getBytes(StandardCharsets.UTF_8));
		}
		String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0 || out.contains("Statement failed")) {
			throw new IllegalStateException(out);
		}
	}

	/** A browser with its own session cookie. */
	public static class Browser {
		private String cookie;

		public String get(String path) throws Exception {
			return send(path, null);
		}

		/** POSTs name/value pairs. */
		public String post(String path, String... params) throws Exception {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			return send(path, body.toString());
		}

		public Browser logon(String account, String password) throws Exception {
			String answer = post("/logon.do?op=e3logonAjax", "account", account, "password", password);
			if (!answer.contains("logonSuccess") && !answer.contains("firstlogon")) {
				throw new IllegalStateException(answer);
			}
			return this;
		}

		private String send(String path, String body) throws Exception {
			HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
			connection.setInstanceFollowRedirects(false);
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			String setCookie = connection.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				cookie = setCookie.split(";")[0];
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}

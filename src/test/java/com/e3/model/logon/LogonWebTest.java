/*
 * Tests logon and session behaviour against the running test server. It covers form, ajax and
 * JSONP logons and their refusals, the first-logon reply, screen lock and keepalive, the idle
 * monitor, and a second logon from another local address. It also checks the hand and visit logs,
 * the stored portal layout and the navigation trail kept in the session. Several tests reach into
 * server state directly to age a session, run the monitor, save a layout or read the trail, then
 * check what a browser is served.
 */
package com.e3.model.logon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import com.e3.E3Server;
import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.db.E3CommonDao;
import com.e3.manager.SessionManager;
import com.e3.manager.monitor.SessionMonitor;
import com.e3.navigation.Navigate;
import com.e3.orm.e3.LayoutBase;
import com.e3.pubsub.UserSession;

public class LogonWebTest {

	/**
	 * This op replies with short text or a JSONP call rather than a page.
	 */
	private static final String LOGON = "/logon.do?op=e3logonAjax";

	/**
	 * Serves as a probe: its body shows whether the session is still logged on.
	 */
	private static final String PAGE = "/layoutwork.do?op=toMyWork";

	/** A logon from another address of this machine, as a second computer would send it. */
	private static String logonFrom(String address, String account) throws Exception {
		URL url = new URL(E3TestServer.start());
		String body = "account=" + account + "&password=000000";
		// The socket's local end is bound to the given address, so the server sees another client
		// address. HttpURLConnection cannot choose one. The HTTP/1.0 request is written by hand,
		// and Content-Length counts characters, which matches the byte count only for ASCII bodies
		// like these.
		try (Socket socket = new Socket(url.getHost(), url.getPort(), InetAddress.getByName(address), 0)) {
			socket.getOutputStream().write(("POST " + LOGON + " HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
			// Returns the whole response, status line and headers included, read until the server
			// closes the connection.
			return IOUtils.toString(socket.getInputStream(), "UTF-8");
		}
	}

	@Test
	public void logsOnByFormAjaxAndJsonpAndRefuses() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get("/").contains("/logon.do?op=e3logon"));
		// A jsonpcallback parameter wraps the JSON reply in a call to the named function.
		assertEquals("cb({\"info\":\"logonSuccess\"})", browser.post(LOGON, "account", "admin", "password", "000000",
				"logonModel", "true", "jsonpcallback", "cb").trim());
		// An empty account gets the same refusal text as a wrong password.
		assertEquals("用户名或密码错误，请重新登录。", browser.post(LOGON, "account", "", "password", "").trim());
		String index = new Browser().post("/logon.do?op=e3logon", "account", "admin", "password", "000000");
		assertTrue(index, index.contains("<p>admin | <a href=\"/logon.do?op=logout\">"));
		assertTrue(new Browser().post("/logon.do?op=e3logon", "account", "admin", "password", "1").contains("用户名或密码错误"));

		// the trial is over
		E3TestServer.afterTrial(() -> {
			assertEquals("已超过试用期，登录失败。", new Browser().post(LOGON, "account", "admin", "password", "000000").trim());
			return null;
		});

		// a person who has left
		String userId = E3TestServer.addUser("lg11gone");
		// The admin marks the user as resigned. After that, the user's logon gets the
		// wrong-credentials text.
		new Browser().logon("admin", "000000").post("/hr.do?op=resignUser", "userId", userId, "unitId", "0");
		assertEquals("用户名或密码错误，请重新登录。", new Browser().post(LOGON, "account", "lg11gone", "password", "000000").trim());

		browser.get("/logon.do?op=logout");
		// After logout, the probe page shows the logged-off text.
		assertTrue(browser.get(PAGE).contains("长时间未操作"));
	}

	@Test
	public void logonPageAndWapPageLogOn() throws Exception {
		E3TestServer.addUser("lg21page");
		Browser browser = new Browser();
		// The form's action is taken from the home page, so the post goes wherever that page
		// points.
		String action = browser.get("/").replaceAll("(?s).*<form method=\"post\" action=\"([^\"]*)\".*", "$1");
		// A new account's first logon replies "firstlogon" instead of "logonSuccess".
		assertEquals("firstlogon", browser.post(action, "account", "lg21page", "password", "000000").trim());
		assertTrue(browser.get("/logon.do?op=index").contains("<p>lg21page |"));

		HttpURLConnection wap = (HttpURLConnection) new URL(E3TestServer.start() + "/").openConnection();
		// Asking for WML returns a WAP logon form that posts to e3logon with isWap set to true.
		wap.setRequestProperty("Accept", "text/vnd.wap.wml");
		String form = IOUtils.toString(wap.getInputStream(), "UTF-8");
		assertTrue(form, form.contains("action=\"/logon.do?op=e3logon\"") && form.contains("name=\"isWap\" value=\"true\""));
	}

	@Test
	public void theSessionFromBeforeTheLogonStaysLoggedOff() throws Exception {
		// Keeps only the name=value part of the cookie for the session opened before logon.
		String before = new URL(E3TestServer.start() + "/").openConnection().getHeaderField("Set-Cookie").split(";")[0];
		HttpURLConnection logon = (HttpURLConnection) new URL(E3TestServer.start() + LOGON).openConnection();
		logon.setRequestProperty("Cookie", before);
		logon.setDoOutput(true);
		logon.getOutputStream().write("account=admin&password=000000".getBytes("UTF-8"));
		assertEquals("logonSuccess", IOUtils.toString(logon.getInputStream(), "UTF-8").trim());
		HttpURLConnection page = (HttpURLConnection) new URL(E3TestServer.start() + PAGE).openConnection();
		page.setRequestProperty("Cookie", before);
		// The logon succeeds with the old cookie, yet that cookie still sees the logged-off page,
		// so the logon must not reuse the earlier session.
		assertTrue(IOUtils.toString(page.getInputStream(), "UTF-8").contains("长时间未操作"));
	}

	@Test
	public void firstLogonOnce() throws Exception {
		E3TestServer.addUser("lg11first");
		E3TestServer.addUser("lg11form");
		Browser browser = new Browser();
		assertEquals("firstlogon", browser.post(LOGON, "account", "lg11first", "password", "000000").trim());
		assertTrue(browser.get("/logon.do?op=firstLogonAjax").contains("<p>lg11first |"));
		// Only the first logon replies "firstlogon", and the next one is a plain success. The same
		// holds after the firstLogon page.
		assertEquals("logonSuccess", new Browser().post(LOGON, "account", "lg11first", "password", "000000").trim());
		assertTrue(new Browser().logon("lg11form", "000000").get("/logon.do?op=firstLogon").contains("<p>lg11form |"));
		assertEquals("logonSuccess", new Browser().post(LOGON, "account", "lg11form", "password", "000000").trim());
	}

	@Test
	public void locksIdlesAndLosesTheSessionToASecondLogon() throws Exception {
		String userId = E3TestServer.addUser("lg11lock");
		Browser browser = new Browser().logon("lg11lock", "000000");
		// keepalive replies "failed" while the screen is unlocked and "success" while it is
		// locked. Re-logging with the right password unlocks it again.
		assertEquals("failed", browser.get("/logon.do?op=keepalive").trim());
		assertEquals("success", browser.get("/logon.do?op=lockScreen").trim());
		assertEquals("success", browser.get("/logon.do?op=keepalive").trim());
		assertEquals("failed", browser.post("/logon.do?op=reLogon", "password", "1").trim());
		assertEquals("success", browser.post("/logon.do?op=reLogon", "password", "000000").trim());
		assertEquals("failed", browser.get("/logon.do?op=keepalive").trim());
		assertTrue(browser.get(PAGE).contains("?op=toMyWork</p>"));

		// twenty minutes without an action
		SessionManager sessions = E3Server.getInstance().getSessionManager();
		UserSession session = sessions.getSession(userId);
		// Moving the last action back 21 minutes puts it past the twenty-minute idle limit. One
		// monitor run then logs the session off.
		session.setLastAction(session.getLastAction() - 21 * 60 * 1000L);
		new SessionMonitor(sessions).run();
		assertTrue(browser.get(PAGE).contains("长时间未操作，需要重新登录"));

		browser.logon("lg11lock", "000000");
		assertTrue(logonFrom("127.0.0.2", "lg11lock").contains("firstlogon"));
		assertTrue(browser.get(PAGE).contains("当前用户在其他地方被登录"));
	}

	@Test
	public void logsHomeMenuAndBreadcrumbs() throws Exception {
		// Twenty-one logons make more than one page of log entries: the first page shows 20, and
		// page 2 still has entries.
		for (int i = 0; i < 21; i++) {
			new Browser().logon("admin", "000000");
		}
		Browser admin = new Browser().logon("admin", "000000");
		assertEquals(20, StringUtils.countMatches(admin.get("/logon.do?op=showHandLog"), "{fid="));
		assertEquals(20, StringUtils.countMatches(admin.get("/logon.do?op=showVisitLog"), "{fid="));
		assertTrue(admin.get("/logon.do?op=showVisitLog&page=2&sortName=userName&sortType=asc").contains("{fid="));
		assertTrue(admin.get("/logon.do?op=showHandLog&page=2&sortName=userName").contains("{fid="));
		assertTrue(admin.get("/logon.do?op=showVisitHistoryLog").contains("?op=showVisitHistoryLog</p>"));
		assertTrue(admin.get("/logon.do?op=showOperateHistoryLog").contains("?op=showOperateHistoryLog</p>"));

		LayoutBase layout = new LayoutBase();
		layout.setFid("lg11layout");
		layout.setUserId("admin");
		layout.setPortalXml("<b>my portal</b>");
		// A layout saved directly for the admin is embedded as-is in the portal div of the index
		// page.
		new E3CommonDao().saveObject(layout);
		assertTrue(admin.get("/logon.do?op=index").contains("<div id=\"portal\"><b>my portal</b></div>"));
		assertTrue(admin.get("/menu.do?op=showUserChildMenu&fid=news").contains("<dd id=\"menuList\">[]</dd>"));

		admin.get("/inmail.do?op=toInMailStar&navigate=top");
		admin.get("/inmail.do?op=seeInMailInVolver");
		assertTrue(admin.get(PAGE).contains("<p id=\"navigate\">内部邮件&nbsp;>&nbsp;<a href='/navigate.do?op=browser&idx=0'>"));
		// The trail is read from the admin's HTTP session. The same instance is checked again
		// after later requests, so the test expects the session to keep updating this object.
		Navigate navigate = (Navigate) E3Server.getInstance().getSessionManager().getSession("admin").getSession()
				.getAttribute("navigate");
		assertEquals("内部邮件&nbsp;>&nbsp;<a href='/navigate.do?op=browser&idx=0'>星标邮件</a>&nbsp;>&nbsp;<a href='javascript:"
				+ "navigateHistoryGo()'>查看星标邮件</a>&nbsp;&nbsp;>>&nbsp;<strong>我的工作台</strong>", navigate.getHtml());
		// Viewing the same page again replaces the last crumb rather than adding another one.
		admin.get("/inmail.do?op=seeInMailInVolver");
		assertTrue(navigate.getHtml().endsWith("星标邮件</a>&nbsp;&nbsp;>>&nbsp;<strong>查看星标邮件</strong>"));
		// Browsing to index 0 cuts the trail back to that crumb.
		admin.get("/navigate.do?op=browser&idx=0");
		assertEquals("内部邮件&nbsp;&nbsp;>&nbsp;<strong>星标邮件</strong>", navigate.getHtml());
		// A request with navigate=top starts a new trail, so the next view ends it with its own
		// crumb.
		admin.get("/inmail.do?op=toInMailInVolverList&navigate=top");
		admin.get("/inmail.do?op=seeInMailInVolver");
		assertTrue(navigate.getHtml().endsWith("<strong>查看邮件</strong>"));
	}

	@Test
	public void breadcrumbGoesBackWithTheValuesOfItsPage() throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		// The title contains '&', encoded. The last crumb must replay the page and keep the
		// decoded value among its parameters.
		admin.get("/inmail.do?op=toInMailStar&navigate=top&ftitle=" + URLEncoder.encode("研发&测试", "UTF-8"));
		Navigate navigate = (Navigate) E3Server.getInstance().getSessionManager().getSession("admin").getSession()
				.getAttribute("navigate");
		assertTrue(admin.get(navigate.getLast().getHref()).contains("?op=toInMailStar</p>"));
		assertEquals("研发&测试", navigate.getLast().getParameters().get("ftitle"));
	}
}

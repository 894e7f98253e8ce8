package com.e3.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.e3.E3TestServer.Browser;

public class WebServerTest {

	@Test
	public void showsTheLogonPageAndLogsTheAdminOn() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get("/").contains("/logon.do?op=e3logon"));
		assertEquals("用户名或密码错误，请重新登录。",
				browser.post("/logon.do?op=e3logonAjax", "account", "admin", "password", "wrong").trim());
		browser.logon("admin", "000000");
		String index = browser.get("/logon.do?op=index");
		assertTrue(index, index.contains("/news.do?op=toNewBaseList"));
		assertTrue(browser.get("/news.do?op=toNewBaseList").contains("pageInfo"));
	}

	@Test
	public void sendsAPageWithoutASessionBackToTheLogon() throws Exception {
		String page = new Browser().get("/news.do?op=toNewBaseList");
		assertTrue(page, page.contains("长时间未操作"));
	}
}

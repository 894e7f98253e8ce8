/*
 * Tests the administrator's account and permission-group pages by posting forms as the admin and
 * checking both the answer text and the rows read through AccountProxy. E3TestServer.addUser
 * creates a person along with an account, which the tests then forbid, copy, reset and put into
 * groups. The trial setup grants no mobile or IM licences, so those actions answer with refusals
 * that the tests expect. Names carry a fixed "j12" prefix, so a second run finds rows left from
 * the first.
 */
package com.e3.model.manager;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;

public class AccountWebTest {

	/**
	 * Passes the path as the assertion message, so a failure shows which action did not answer
	 * "success".
	 */
	private static String ok(Browser browser, String path, String... params) throws Exception {
		String answer = browser.post(path, params).trim();
		assertEquals(path, "success", answer);
		return answer;
	}

	@Test
	public void accounts() throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		String userId = E3TestServer.addUser("j12a");
		// addUser has already made one account for the person, and the first one listed is used.
		String fid = new AccountProxy().getAccountByUserId(userId).get(0).getFid();
		has(admin.get("/account.do?op=showAccountAuthorize"), "<dd id=\"accountCount\">", "<dd id=\"sparkCount\">0</dd>");
		has(admin.get("/account.do?op=showAccountList"), "<dd id=\"accounts\">[");
		has(admin.get("/account.do?op=newAccount"), "<dd id=\"grouplist\">[{fid=");
		// the trial grants no mobile or IM licences
		assertEquals("e3NoRegister", admin.post("/account.do?op=updateUseMobile", "fid", fid).trim());
		// The IM licence is refused while granting, but the forbidden update below succeeds.
		assertEquals("pc客户端授权已用完，无法继续授权。", admin.post("/account.do?op=updateUseSpark", "fid", fid).trim());
		ok(admin, "/account.do?op=updateUseSpark", "fid", fid, "updateStatus", "forbidden");
		// The built-in admin account cannot be forbidden.
		assertEquals("admin为系统默认帐户,不允许禁用!", admin.post("/account.do?op=setAccountForbidden", "accountFid", "admin").trim());
		ok(admin, "/account.do?op=setAccountForbidden", "accountFid", fid);
		// A forbidden account is stored with state 2.
		assertEquals(2, new AccountProxy().getAccount(fid).getState());
		assertEquals("e3NoRegister", admin.post("/account.do?op=setAccountRestart", "accountFid", fid).trim());
		// checkAccount fails for a name that is already taken and succeeds for a free one.
		assertEquals("failed", admin.post("/account.do?op=checkAccount", "account", "j12a").trim());
		ok(admin, "/account.do?op=checkAccount", "account", "j12new");

		ok(admin, "/account.do?op=saveAccount", "accountname", "j12b", "accountpasswd", "pw", "userid", userId, "groupIds", "");
		String json = admin.post("/account.do?op=searchAccount", "searchname", "j12b");
		has(json, "j12b");
		// Takes the fid out of the search JSON by capturing the quoted value after fid:.
		String second = json.replaceAll("(?s).*fid:\"([^\"]+)\".*", "$1");
		// The stored password is a fixed encoded form of "pw", and resumeAccount replaces it with
		// a different fixed form.
		assertEquals("cHc=", new AccountProxy().getAccount(second).getPasswd());
		ok(admin, "/account.do?op=resumeAccount", "accountFid", second);
		assertEquals("MDAwMDAw", new AccountProxy().getAccount(second).getPasswd());
		// Even though the admin id in the list makes the answer a refusal, the other ids are still
		// deleted, so no "j12b" account remains.
		assertEquals("admin为系统默认帐户,不允许删除!", admin.post("/account.do?op=deleteAccounts", "accountIds", second + ",admin,").trim());
		assertEquals(0, new AccountProxy().getAccountCount("j12b"));
		assertEquals("admin为系统默认帐户,不允许删除!", admin.post("/account.do?op=deleteAccounts", "accountIds", "admin,").trim());
		// Saving account powers with no groupIds fails.
		assertEquals("failed", admin.post("/account.do?op=saveAccountPower", "accountId", fid).trim());
	}

	@Test
	public void pagesSortedByImLicence() throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		String userId = E3TestServer.addUser("j12c");
		// Twenty-one accounts for one person make a second page of the authorize list.
		for (int i = 0; i < 21; i++) {
			ok(admin, "/account.do?op=saveAccount", "accountname", "j12c" + i, "userid", userId, "groupIds", "");
		}
		String page = admin.get("/account.do?op=showAccountAuthorize&sortName=useSpark&sortType=asc&page=2");
		// The page is given as the message, so a failure prints what was rendered when sorting by
		// the IM licence left page 2 empty.
		assertFalse(page, page.contains("<dd id=\"accounts\">[]</dd>"));
	}

	@Test
	public void groups() throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		String userId = E3TestServer.addUser("j12g");
		has(admin.get("/account.do?op=newAuthorGroup"), "<dd id=\"menus\">[");
		// Module ids are sent as a comma-terminated list, and the edit page shows them back in the
		// same form.
		ok(admin, "/account.do?op=saveAuthorGroup", "groupName", "j12组", "groupCode", "j12g", "finfo", "i", "moduleids", "m1,m2,");
		String groupId = new AccountProxy().getAuthorGroupByCode("j12g", null).getFid();
		String fid = new AccountProxy().getAccountByUserId(userId).get(0).getFid();
		// a second account of the person joins the group as the person
		ok(admin, "/account.do?op=saveAccount", "accountname", "j12g2", "userid", userId + ",", "groupIds", groupId + ",");
		has(admin.post("/account.do?op=showGroupByAccount", "accountid", fid), "j12组");
		has(admin.get("/account.do?op=showAccoutGroup"), "<dd id=\"groups\">[");
		assertEquals("have", admin.post("/account.do?op=checkGroupCode", "code", "j12g").trim());
		// With filterId set to the group itself, its own code no longer counts as taken.
		assertEquals("noHave", admin.post("/account.do?op=checkGroupCode", "code", "j12g", "filterId", groupId).trim());
		assertEquals("have", admin.post("/account.do?op=checkGroupName", "name", "j12组").trim());
		assertEquals("noHave", admin.post("/account.do?op=checkGroupName", "name", "j12x").trim());
		has(admin.get("/account.do?op=editAuthorGroup&groupId=" + groupId), "<dd id=\"hasChoicedmodule\">m1,m2,</dd>");
		// The update replaces the module list rather than adding to it, as the edit page then
		// shows only m3.
		ok(admin, "/account.do?op=updateAuthorGroup", "groupId", groupId, "groupName", "j12组2", "groupCode", "j12g",
				"moduleids", "m3,");
		has(admin.get("/account.do?op=editAuthorGroup&groupId=" + groupId), "<dd id=\"hasChoicedmodule\">m3,</dd>");
		ok(admin, "/account.do?op=saveAuthorGroupPower", "groupId", groupId, "userIds", userId + ",");
		has(admin.get("/account.do?op=authorGroupPower&groupId=" + groupId), "<dd id=\"groupuser\">[{userid=" + userId);
		ok(admin, "/account.do?op=saveAccountPower", "accountId", fid, "groupIds", groupId);
		has(admin.post("/account.do?op=showGroupByAccount", "accountid", fid), "j12组2");
		ok(admin, "/account.do?op=forbidAuthorGroup", "groupId", groupId);
		assertTrue(new AccountProxy().getAuthorGroup(groupId).getIsForbid());
		ok(admin, "/account.do?op=restartAuthorGroup", "groupId", groupId);
		assertFalse(new AccountProxy().getAuthorGroup(groupId).getIsForbid());
		ok(admin, "/account.do?op=deleteGroup", "groupId", groupId);
		// Once the group is deleted, its code is free again.
		assertEquals("noHave", admin.post("/account.do?op=checkGroupCode", "code", "j12g").trim());
		// a group with no module yet
		ok(admin, "/account.do?op=saveAuthorGroup", "groupName", "j12空", "groupCode", "j12e", "finfo", "i", "moduleids", "");
	}
}

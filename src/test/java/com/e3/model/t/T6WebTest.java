/*
 * Drives the web side of the T6 link through test browsers. A person first maps his login to a T6
 * account, and after that a T6 logon request carrying that account and the current time opens a
 * session for him. The second test turns the T6 settings on and records vouchers for one workflow
 * id through the callback, checking that only the first voucher from a mapped account is kept.
 */
package com.e3.model.t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.UUID;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;

/** The parts of the T6 link that the T6 client calls on the web server: its logon and vouchers. */
public class T6WebTest {

	/**
	 * Five characters of a random UUID, appended to every user and account name so that each run
	 * creates names no earlier run used.
	 */
	static final String SFX = UUID.randomUUID().toString().substring(0, 5);

	static String t6Logon(Browser browser, String account, long time) throws Exception {
		// The i parameter is Base64 of the UTF-8 text account|time, where time is in epoch
		// milliseconds.
		String i = Base64.getEncoder().encodeToString((account + "|" + time).getBytes("UTF-8"));
		return browser.get("/logon.do?op=T6Logon&i=" + i);
	}

	@Test
	public void aT6UserLogsOnWithTheAccountMappedToHim() throws Exception {
		E3TestServer.addUser("t" + SFX);
		Browser user = new Browser().logon("t" + SFX, "000000");
		// Maps the logged-on user to T6 account demo plus SFX, so a later T6 logon under that
		// account opens his session, shown by reaching the task workflow page.
		assertEquals("success", user.post("/hr.do?op=saveHrUserT6", "acctUserID", "demo" + SFX, "acctPWD", "x", "acctClientPath", "c:\\t6"));
		Browser t6 = new Browser();
		t6Logon(t6, "demo" + SFX, System.currentTimeMillis());
		assertTrue(t6.post("/workflow.do?op=showTaskWorkflow", "rowCount", "10").contains("taskWorkflow"));
		// 600000 ms is ten minutes, and a stamp that far in the past or in the future gets the
		// same timeout message.
		assertTrue(t6Logon(new Browser(), "demo" + SFX, System.currentTimeMillis() - 600000).contains("T6用户登陆超时。"));
		assertTrue(t6Logon(new Browser(), "demo" + SFX, System.currentTimeMillis() + 600000).contains("T6用户登陆超时。"));
		assertTrue(t6Logon(new Browser(), "nobody" + SFX, System.currentTimeMillis()).contains("未发现与该T6用户关联的账户,请手动登陆。"));
		assertTrue(new Browser().get("/logon.do?op=T6Logon&i=eHl6").contains("T6用户登陆参数错误。"));
		assertTrue(new Browser().get("/logon.do?op=T6Logon").contains("T6用户登陆参数丢失。"));
	}

	@Test
	public void theFirstVoucherMadeForAFlowIsKept() throws Exception {
		E3TestServer.addUser("v" + SFX);
		Browser user = new Browser().logon("v" + SFX, "000000");
		String wf = UUID.randomUUID().toString();
		assertEquals("failed", user.post("/t6voucher.do?op=checkT6"));
		assertEquals("success", user.post("/hr.do?op=saveHrUserT6", "acctUserID", "acc" + SFX, "acctPWD", "x", "acctClientPath", "c:\\t6"));
		new Browser().logon("admin", "000000").post("/userset.do?op=saveT6Set", "acct_id", "001", "acct_year", "2012", "acct_server", "127.0.0.1");
		assertEquals("", user.post("/t6voucher.do?op=checkT6"));
		assertEquals("success", user.post("/t6voucher.do?op=checkVoucher", "wfid", wf));
		// A callback from an account that no user is mapped to records nothing, so the check still
		// reports success.
		user.post("/t6voucher.do?op=callback", "wfid", wf, "fcode", "V1", "account", "nobody");
		assertEquals("success", user.post("/t6voucher.do?op=checkVoucher", "wfid", wf));
		user.post("/t6voucher.do?op=callback", "wfid", wf, "fcode", "V1", "account", "acc" + SFX);
		// The later V2 callback does not replace V1: the message names the mapped user and voucher
		// V1.
		user.post("/t6voucher.do?op=callback", "wfid", wf, "fcode", "V2", "account", "acc" + SFX);
		assertEquals("凭证已被v" + SFX + "制作，凭证号为:V1", user.post("/t6voucher.do?op=checkVoucher", "wfid", wf));
	}
}

/*
 * Drives the mail pages through a logged-on Browser against a GreenMail server that gives the mail
 * accounts real SMTP, POP3 and IMAP endpoints. Each test makes its own users from a random tag, so
 * the shared server and database never see name clashes. Each step posts or gets a page and then
 * checks either the answer text or the stored rows, read back through MailProxy. Account checks
 * and saves need a matching GreenMail user, so setUser always runs before the pages are called.
 */
package com.e3.model.mail;

import static com.e3.E3TestServer.dd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.inmail.InMailProxy;
import com.e3.orm.e3.MailInbox;
import com.e3.orm.e3.MailOutbox;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailWebTest {

	/**
	 * Shared by every test in the class; it is started once before the first test and stopped
	 * after the last, so the users registered on it pile up for the whole run.
	 */
	private static GreenMail server;

	/**
	 * Reads the database directly, so the tests can check what a page stored rather than only what
	 * it answered.
	 */
	private final MailProxy proxy = new MailProxy();

	@BeforeClass
	public static void startMailServer() {
		// Dynamic ports keep the run from clashing with mail servers or other runs that hold the
		// fixed test ports.
		server = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		server.start();
	}

	@AfterClass
	public static void stopMailServer() {
		server.stop();
	}

	/** The account form of the pages: a POP3 (1) or IMAP (2) account, SMTP when smtp is true. */
	private static String account(Browser b, String op, String fid, String account, String passwd, int type,
			boolean smtp) throws Exception {
		// The receive port follows the account type: type 1 takes the POP3 port, and any other
		// value takes the IMAP port.
		int port = type == 1 ? server.getPop3().getPort() : server.getImap().getPort();
		return b.post("/mailconfig.do?op=" + op, "fid", fid, "mailaccount", account, "passwd", passwd, "receivetype",
				String.valueOf(type), "receiveserver", "localhost", "receiveport", String.valueOf(port), "smtpflag",
				String.valueOf(smtp), "smtpserver", "localhost", "smtpport", String.valueOf(server.getSmtp().getPort()),
				"autoflag", "true", "saveinserver", "true").trim();
	}

	@Test
	public void accountsAreCheckedAgainstTheMailServer() throws Exception {
		// An eight-character random prefix keeps the accounts and mail addresses of this run apart
		// from earlier runs in the same database.
		String tag = UUID.randomUUID().toString().substring(0, 8);
		String userId = E3TestServer.addUser("ma" + tag);
		// The mail server must know the address and password before checkMailConfig or
		// saveMailConfig can log in.
		server.setUser("ma" + tag + "@localhost", "ma" + tag, "secret");
		Browser b = new Browser().logon("ma" + tag, "000000");
		// A new user has no mail account yet, so the list page has no mailConfigList.
		assertFalse(b.get("/mailconfig.do?op=listMailConfig").contains("mailConfigList"));
		String address = "ma" + tag + "@localhost";
		// The answers follow the account: POP3 with SMTP gives "2", IMAP without SMTP gives "1",
		// and a wrong password or an address the server does not know gives "0".
		assertEquals("2", account(b, "checkMailConfig", "", address, "secret", 1, true));
		assertEquals("1", account(b, "checkMailConfig", "", address, "secret", 2, false));
		assertEquals("0", account(b, "checkMailConfig", "", address, "wrong", 1, true));
		assertEquals("0", account(b, "checkMailConfig", "", "ma" + tag + "@example.com", "secret", 1, true));

		// The form of a new account carries the fid that the save must reuse.
		String first = dd(b.get("/mailconfig.do?op=newMailConfig"), "fid");
		// A save with a wrong password is refused, so the same fid is still free for the correct
		// save on the next line.
		assertEquals("failed", account(b, "saveMailConfig", first, address, "wrong", 1, true));
		assertEquals("success", account(b, "saveMailConfig", first, address, "secret", 1, true));
		String second = UUID.randomUUID().toString();
		assertEquals("success", account(b, "saveMailConfig", second, address, "secret", 2, false));
		assertEquals("2", dd(b.get("/mailconfig.do?op=listMailConfig"), "mailcount"));
		// The second saved account is numbered after the first, so its ordernum is 2.
		assertEquals(2, (int) proxy.getMailConfigByfId(second).getOrdernum());
		// Moving it to ordernum 0 puts it ahead of the first account in the user's list, as the
		// next line checks.
		assertEquals("success", b.post("/mailconfig.do?op=orderMailConfig", "fid", second, "ordernum", "0").trim());
		assertEquals(second, proxy.getMailConfigListByUserId(userId, null).get(0).getFid());
		assertNotNull(dd(b.get("/mailconfig.do?op=editMailConfig&fid=" + first), "mailconfig"));
		assertEquals("success", account(b, "updateMailConfig", first, address, "secret", 2, true));
		// Updating the first account changes its receive type but keeps its place at 1.
		assertEquals(1, (int) proxy.getMailConfigByfId(first).getOrdernum());
		assertEquals("success", b.post("/mailconfig.do?op=delMailConfig", "fid", second).trim());
		assertEquals("1", dd(b.get("/mailconfig.do?op=listMailConfig"), "mailcount"));
	}

	@Test
	public void anotherUsersAccountAndMailStayHis() throws Exception {
		String tag = UUID.randomUUID().toString().substring(0, 8);
		String userId = E3TestServer.addUser("md" + tag);
		E3TestServer.addUser("me" + tag);
		String address = "md" + tag + "@localhost";
		server.setUser(address, "md" + tag, "secret");
		Browser owner = new Browser().logon("md" + tag, "000000");
		String fid = UUID.randomUUID().toString();
		assertEquals("success", account(owner, "saveMailConfig", fid, address, "secret", 1, true));
		String sent = UUID.randomUUID().toString();
		// Status "2" queues the mail in the owner's outbox; the other user then tries to read and
		// delete that row.
		assertEquals("success", mail(owner, sent, "2", address, null));
		Browser other = new Browser().logon("me" + tag, "000000");
		// Neither an update nor a save under the owner's fid may move the account to the other
		// user, and the stored userid proves it.
		assertEquals("failed", account(other, "updateMailConfig", fid, address, "secret", 2, true));
		assertEquals("failed", account(other, "saveMailConfig", fid, address, "secret", 2, true));
		assertEquals(userId, proxy.getMailConfigByfId(fid).getUserid());
		// The other user's edit page must not show the owner's password.
		assertFalse(other.get("/mailconfig.do?op=editMailConfig&fid=" + fid).contains("secret"));
		assertEquals("failed", other.post("/mailconfig.do?op=delMailConfig", "fid", fid).trim());
		assertNotNull(proxy.getMailConfigByfId(fid));
		assertFalse(other.get("/mail.do?op=showMail&mailtype=mailoutbox&fid=" + sent).contains("<dd id=\"mailoutbox\">"));
		// The answer is not checked; only the stored isdel flag on the next line counts.
		other.post("/mail.do?op=delOutMail", "fid", sent);
		assertFalse(proxy.getMailOutboxByfId(sent).getIsdel());
	}

	/**
	 * Posts a mail with two fixed recipients; colleague, when given, is also sent an internal
	 * mail, and isic tells the page whether one is set.
	 */
	private static String mail(Browser b, String fid, String status, String from, String colleague) throws Exception {
		return b.post("/mail.do?op=saveMail", "fid", fid, "status", status, "frommail", from, "tomail",
				"x@example.com;y@example.com", "mailtitle", "t" + fid, "mailcontent", "body", "isic",
				String.valueOf(colleague != null), "inmailids", colleague == null ? "" : colleague, "inmailnames", "c")
				.trim();
	}

	@Test
	public void mailIsQueuedFiledAndReplied() throws Exception {
		String tag = UUID.randomUUID().toString().substring(0, 8);
		String userId = E3TestServer.addUser("mb" + tag);
		String colleague = E3TestServer.addUser("mc" + tag);
		server.setUser("mb" + tag + "@localhost", "mb" + tag, "secret");
		Browser b = new Browser().logon("mb" + tag, "000000");
		String from = "mb" + tag + "@localhost";
		// Without a mail account, the new-mail form lists no accounts to send from.
		assertFalse(b.get("/mail.do?op=newMail").contains("mailConfigList"));
		assertEquals("success", account(b, "saveMailConfig", UUID.randomUUID().toString(), from, "secret", 1, true));
		String draft = dd(b.get("/mail.do?op=newMail"), "fid");
		assertNotNull(dd(b.get("/mail.do?op=newCustomerMail&toMailList=x@example.com"), "toMailLists"));
		assertEquals("success", mail(b, draft, "0", from, null));
		String auto = UUID.randomUUID().toString();
		// Status "1" also stores the mail as a draft, the same as status "0", so the draft box
		// counts two.
		assertEquals("success", mail(b, auto, "1", from, colleague));
		assertTrue(proxy.getMailOutboxByfId(auto).getIsdraft());
		assertEquals("2", dd(b.get("/mail.do?op=mailDraftBox"), "idraftcount"));
		assertNotNull(dd(b.get("/mail.do?op=editMail&from=draftbox&fid=" + draft), "mailoutbox"));
		assertEquals("success", b.post("/mail.do?op=delMailDraft", "fid", auto).trim());
		String sent = UUID.randomUUID().toString();
		assertEquals("success", mail(b, sent, "2", from, colleague));
		MailOutbox queued = proxy.getMailOutboxByfId(sent);
		// A status "2" mail is neither a draft nor marked sent; it stays queued until the mail is
		// actually sent.
		assertFalse(queued.getIsdraft() || queued.getSendflag());
		// Each recipient is stored as a pair of the address twice, split by a colon, and the pairs
		// are joined by semicolons.
		assertEquals("x@example.com:x@example.com;y@example.com:y@example.com", queued.getTomail());
		// The colleague gets exactly one internal mail, found by the title "t" plus the fid.
		assertEquals(1, new InMailProxy().getInMailInVolverList(colleague, null, "t" + sent, false, null, null, null,
				null, null, null, null).size());
		assertTrue(dd(b.get("/mail.do?op=mailOutBox"), "todayList").contains("{fid="));
		assertNotNull(dd(b.get("/mail.do?op=editMail&from=outbox&fid=" + sent), "mailoutbox"));

		// The inbox row is written straight to the database. Every flag is set so it starts
		// unread, unstarred, unanswered and not deleted, and inoread then counts it as the single
		// unread mail.
		MailInbox in = new MailInbox();
		in.setFid(UUID.randomUUID().toString());
		in.setUserid(userId);
		in.setMailaccount(from);
		in.setFrommail("z@example.com");
		in.setTomail(from);
		in.setMailtitle("in" + tag);
		in.setMailcontent("line\nline");
		in.setReceivedate(new Date());
		in.setAttachflag(false);
		in.setIsread(false);
		in.setIsstar(false);
		in.setIsanswer(false);
		in.setIsdel(false);
		in.setIsrealdel(false);
		in.setIsresend(false);
		proxy.saveInMail(in);
		String id = in.getFid();
		assertEquals("1", dd(b.get("/mail.do?op=mailInBox"), "inoread"));
		assertNotNull(dd(b.get("/mail.do?op=showMail&mailtype=mailinbox&fid=" + id), "mailinbox"));
		// Opening the mail marks it read.
		assertTrue(proxy.getMailInboxByfId(id).getIsread());
		assertEquals("success", b.post("/mail.do?op=setHasRead", "fid", id, "mailstatus", "false").trim());
		assertEquals("success", b.post("/mail.do?op=setMailStar", "fid", id, "mailtype", "mailinbox", "isstar", "false").trim());
		assertTrue(dd(b.get("/mail.do?op=mailStar"), "starList").contains("{fid="));
		assertNotNull(dd(b.get("/mail.do?op=showStarMail&mailType=mailinbox&fid=" + id), "mailTagStar"));
		String tagId = b.post("/inmail.do?op=saveTag", "fname", "m" + tag, "color", "red").trim();
		// The tag actions take the mail id with a ":2" suffix, and cancelTagMail below uses the
		// same form.
		assertEquals("success", b.post("/mail.do?op=addTagMail", "fid", id + ":2", "tagId", tagId).trim());
		assertTrue(dd(b.get("/mail.do?op=mailTag"), "tagmailList").contains("{fid="));
		assertNotNull(dd(b.get("/mail.do?op=showTagMail&mailType=mailinbox&fid=" + id), "mailTagStar"));
		assertEquals("success", b.post("/mail.do?op=cancelTagMail", "fid", id + ":2").trim());

		assertNotNull(dd(b.get("/mail.do?op=editMail&from=reSend&fid=" + id), "mailoutbox"));
		assertNotNull(dd(b.get("/mail.do?op=editMail&from=answer&fid=" + id), "mailoutbox"));
		// The count is taken before answering, because answerMail must add exactly one outbox row
		// and mark the inbox mail answered.
		int outbox = proxy.getMailOutboxCount(userId, null, null, null, null, null, false);
		assertEquals("success", b.post("/mail.do?op=answerMail", "fid", id, "mailcontent", "thanks").trim());
		assertEquals(outbox + 1, proxy.getMailOutboxCount(userId, null, null, null, null, null, false));
		assertTrue(proxy.getMailInboxByfId(id).getIsanswer());

		assertEquals("success", b.post("/mail.do?op=delInMail", "fid", id).trim());
		assertEquals("success", b.post("/mail.do?op=delOutMail", "fid", sent).trim());
		// The trash holds two mails: the deleted inbox mail and the deleted outbox mail.
		assertEquals("2", dd(b.get("/mail.do?op=mailTrashBox"), "iallcount"));
		assertNotNull(dd(b.get("/mail.do?op=showTrashMail&mailType=mailinbox&fid=" + id), "mailtrash"));
		// unDelMail takes several ids joined by semicolons and restores both mails.
		assertEquals("success", b.post("/mail.do?op=unDelMail", "fid", id + ";" + sent).trim());
		assertEquals("success", b.post("/mail.do?op=delMail", "fid", id).trim());
		assertEquals("success", b.post("/mail.do?op=realDelMail", "fid", id).trim());
		assertEquals("success", b.post("/mail.do?op=realDelOutMail", "fid", sent).trim());
		// After both real deletes the trash is empty again.
		assertEquals("0", dd(b.get("/mail.do?op=mailTrashBox"), "iallcount"));
	}
}

/*
 * Tests internal mail through the inmail.do ops and InMailProxy. Each send makes an outbox row
 * (InMailOutVolver) for the sender and an inbox row (InMailInVolver) per recipient, and most
 * checks read those rows directly. The first test covers send with copy, timed send, read
 * receipts, reply, quick reply, read-flag toggles and recall, and finally waits for the timed mail
 * to arrive. The second covers drafts, search visibility, stars, tags, forwards, and the recycle
 * bin with restore and real delete. Many ops take a row id with a :2 suffix, as the tests pass it.
 * A random tag keeps titles and users apart across runs.
 */
package com.e3.model.inmail;

import static com.e3.E3TestServer.dd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.attention.AttentionProxy;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.InMailOutVolver;

public class InMailWebTest {

	/**
	 * One proxy instance serves all direct row lookups in both tests.
	 */
	private final InMailProxy proxy = new InMailProxy();

	/**
	 * Builds the fixed form fields, appends the extra name and value pairs from more, and returns
	 * the trimmed body. The tests pass status 0 for a draft, 2 for an immediate send and 3
	 * together with onTimeSend.
	 */
	private static String send(Browser b, String fid, String status, String to, String cc, String title, String... more)
			throws Exception {
		String[] base = { "fid", fid, "status", status, "isSaveOutVolver", "true", "isImportant", "false",
				"recieveFlag", "true", "recieverIds", to, "recieverNames", "names",
				"copyRecieverIds", cc, "copyRecieverNames", "names", "ftitle", title, "content", "<p>hello</p>" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return b.post("/inmail.do?op=saveOrSendInMail", all).trim();
	}

	/**
	 * Returns the recipient's inbox row id. The proxy returns null when no row exists, as the
	 * recall check shows, and getFid then throws NullPointerException.
	 */
	private String inbox(String mailId, String userId) throws Exception {
		return proxy.getInMailInVolverByMUId(mailId, userId).getFid();
	}

	/**
	 * Returns the first outbox row for the mail.
	 */
	private InMailOutVolver outbox(String mailId) throws Exception {
		return proxy.getInMailOutVolverByMailId(mailId).get(0);
	}

	/**
	 * Counts the user's inbox rows whose title matches.
	 */
	private int inboxByTitle(String userId, String title) throws Exception {
		return proxy.getInMailInVolverList(userId, null, title, false, null, null, null, null, null, null, null).size();
	}

	@Test
	public void mailSentIsReadRepliedAndRecalled() throws Exception {
		String tag = UUID.randomUUID().toString().substring(0, 8);
		String aliceId = E3TestServer.addUser("ia" + tag);
		String bobId = E3TestServer.addUser("ib" + tag);
		String carolId = E3TestServer.addUser("ic" + tag);
		Browser alice = new Browser().logon("ia" + tag, "000000");
		Browser bob = new Browser().logon("ib" + tag, "000000");
		Browser carol = new Browser().logon("ic" + tag, "000000");

		String mail = dd(alice.get("/inmail.do?op=toNewInMail"), "fid");
		assertEquals("success", send(alice, mail, "2", bobId + ",", carolId + ",", "hello" + tag));
		String bobRow = inbox(mail, bobId);
		assertNotNull(inbox(mail, carolId));
		// The new mail is bob's only unread one.
		assertEquals("1", dd(bob.get("/inmail.do?op=toSearchNotReadMailList"), "inMailInVolver_nowCount"));
		String timed = UUID.randomUUID().toString();
		// The send time is already past, but right after sending the mail is still not in bob's
		// inbox; the loop at the end waits for its delivery.
		assertEquals("success", send(alice, timed, "3", bobId, "", "timed" + tag, "onTimeSend", "true", "onTime",
				"2020-01-01 08:00"));
		assertEquals(0, inboxByTitle(bobId, "timed" + tag));

		// Opening the mail sets hasRead on the sender's outbox row, and the sender gets both an
		// attention entry and a receipt mail whose title starts with 已读回执：.
		assertNotNull(dd(bob.get("/inmail.do?op=seeInMailInVolver&fid=" + bobRow), "inMailInVolver"));
		assertTrue(outbox(mail).getHasRead());
		assertEquals(1, new AttentionProxy().getAttentionList("hello" + tag, "5", aliceId, null, null, null, null, null,
				0, 10).size());
		assertEquals(1, inboxByTitle(aliceId, "已读回执：hello" + tag));

		assertNotNull(dd(bob.get("/inmail.do?op=toAnswerInMailAll&fid=" + bobRow), "inMailBase"));
		assertNotNull(dd(bob.get("/inmail.do?op=toAnswerInMail&fid=" + bobRow), "parentId"));
		// A reply to the sender, copied to carol, lands in both inboxes and sets hasAnswer on
		// bob's inbox row and on the sender's outbox row.
		assertEquals("success", bob.post("/inmail.do?op=answerInMail", "fid", UUID.randomUUID().toString(),
				"inMailType", "2", "parentId", bobRow, "isSaveOutVolver", "true", "recieverIds", aliceId,
				"recieverNames", "a", "copyRecieverIds", carolId, "copyRecieverNames", "c", "ftitle", "re" + tag,
				"content", "answer<star>old</star>").trim());
		assertEquals(1, inboxByTitle(aliceId, "re" + tag));
		assertEquals(1, inboxByTitle(carolId, "re" + tag));
		assertTrue(proxy.getInMailInVolverById(bobRow).getHasAnswer());
		assertTrue(outbox(mail).getHasAnswer());
		// A quick reply reaches the sender under a title starting with 快速回复：.
		assertEquals("success", carol.post("/inmail.do?op=speedAnswerInMail", "fid", inbox(mail, carolId),
				"answerContent", "ok").trim());
		assertEquals(1, inboxByTitle(aliceId, "快速回复：hello" + tag));

		assertEquals("success", alice.post("/inmail.do?op=speedSendInMail", "recieverIds", bobId, "recieverNames",
				"b", "ftitle", "quick" + tag, "content", "q").trim());
		String quickRow = ((InMailInVolver) proxy.getInMailInVolverList(bobId, null, "quick" + tag, false, null, null,
				null, null, null, null, null).get(0)).getFid();
		// inMailStatus false marks the row unread, and the sender's outbox hasRead follows; true
		// sets it back.
		assertEquals("success", bob.post("/inmail.do?op=setHasRead", "fid", quickRow + ":2", "inMailStatus", "false").trim());
		String quickMail = proxy.getInMailInVolverById(quickRow).getMailId();
		assertFalse(outbox(quickMail).getHasRead());
		assertEquals("success", bob.post("/inmail.do?op=setHasRead", "fid", quickRow + ":2", "inMailStatus", "true").trim());
		assertTrue(outbox(quickMail).getHasRead());

		String recall = UUID.randomUUID().toString();
		assertEquals("success", send(alice, recall, "2", bobId + "," + carolId, "", "recall" + tag));
		// Carol reads the mail before the recall, so the recall response names her user with a
		// trailing comma, and bob's unread row is removed.
		carol.get("/inmail.do?op=seeInMailInVolver&fid=" + inbox(recall, carolId));
		assertEquals("ic" + tag + ",", alice.post("/inmail.do?op=reCallInMail", "fid", outbox(recall).getFid()).trim());
		assertNull(proxy.getInMailInVolverByMUId(recall, bobId));
		assertNotNull(dd(alice.get("/inmail.do?op=toReEditInMail&fid=" + outbox(recall).getFid()), "inMailBase"));
		assertTrue(dd(alice.get("/inmail.do?op=toInMailOutVolverList&sortName=sendDate&___searchName=" + tag),
				"inMailOutVolverList").contains("{fid="));
		assertNotNull(dd(alice.get("/inmail.do?op=seeInMailOutVolver&fid=" + outbox(mail).getFid()), "inMailOutVolver"));

		// Polls once a second for at most 75 tries until the timed mail arrives; its inbox row
		// must then point to the mail's outbox row.
		for (int i = 0; i < 75 && inboxByTitle(bobId, "timed" + tag) == 0; i++) {
			Thread.sleep(1000);
		}
		assertEquals(outbox(timed).getFid(), proxy.getInMailInVolverByMUId(timed, bobId).getInMailOutVolverId());
	}

	@Test
	public void boxesTagsStarsAndForwards() throws Exception {
		String tag = UUID.randomUUID().toString().substring(0, 8);
		E3TestServer.addUser("ja" + tag);
		String bobId = E3TestServer.addUser("jb" + tag);
		Browser alice = new Browser().logon("ja" + tag, "000000");
		Browser bob = new Browser().logon("jb" + tag, "000000");

		String draft = UUID.randomUUID().toString();
		assertEquals("success", send(alice, draft, "0", bobId, "", "draft" + tag));
		assertTrue(dd(alice.get("/inmail.do?op=toInMailDraft"), "inMailDarftList_Now").contains("{fid="));
		assertNotNull(dd(alice.get("/inmail.do?op=toEditInMailDraft&fid=" + draft), "inMailBase"));
		assertEquals("success", alice.post("/inmail.do?op=deleteInMailDraft", "fid", draft).trim());
		// Deleting a draft removes its mail base entirely.
		assertNull(proxy.getInMailBaseById(draft));

		String mail = UUID.randomUUID().toString();
		assertEquals("success", send(alice, mail, "2", bobId, "", "box" + tag));
		String row = inbox(mail, bobId);
		assertTrue(dd(bob.get("/inmail.do?op=toInMailInVolverList&sortName=recieveDate&___searchName=box" + tag),
				"inMailInVolverList").contains("{fid="));
		assertNotNull(dd(bob.get("/inmail.do?op=seeInMailBySearch&fid=" + mail), "inMailBase"));
		assertNotNull(dd(alice.get("/inmail.do?op=seeInMailBySearch&fid=" + mail), "inMailBase"));
		E3TestServer.addUser("jc" + tag);
		// A user who neither sent nor received the mail gets no mail base from the search view.
		assertFalse(new Browser().logon("jc" + tag, "000000").get("/inmail.do?op=seeInMailBySearch&fid=" + mail)
				.contains("<dd id=\"inMailBase\">"));

		assertEquals("success", bob.post("/inmail.do?op=addOrCancelStar", "fid", row + ":2").trim());
		assertTrue(dd(bob.get("/inmail.do?op=toInMailStar"), "inMailStarList_Now").contains("{fid="));
		assertNotNull(dd(bob.get("/inmail.do?op=seeInMailByStar&inMailType=2&fid=" + row), "inMailBase"));
		// An unknown row id is refused with failed.
		assertEquals("failed", bob.post("/inmail.do?op=addOrCancelStar", "fid", "none:2").trim());

		// The response body is the new tag's id.
		String tagId = bob.post("/inmail.do?op=saveTag", "fname", "t" + tag, "color", "red").trim();
		assertEquals("success", bob.post("/inmail.do?op=reNameTag", "fid", tagId, "fname", "u" + tag).trim());
		// The sender's rename and delete of bob's tag are not asserted; the tag list then still
		// shows bob's name and adding the tag succeeds.
		alice.post("/inmail.do?op=reNameTag", "fid", tagId, "fname", "x" + tag);
		alice.post("/inmail.do?op=deleteInMailTag", "fid", tagId);
		assertEquals("success", bob.post("/inmail.do?op=addTagInMail", "fid", row + ":2", "tagId", tagId).trim());
		String tags = bob.get("/inmail.do?op=toInMailTagList");
		// The tag list comes back as one brace-wrapped object.
		assertTrue(tags, tags.startsWith("{") && tags.endsWith("}") && tags.contains("fname:\"u" + tag));
		assertTrue(dd(bob.get("/inmail.do?op=toInMailTagMenu&fid=" + tagId), "tagInMailList_Now").contains("{fid="));
		assertNotNull(dd(bob.get("/inmail.do?op=seeInMailByTag&inMailType=2&fid=" + row), "inMailBase"));
		assertEquals("success", bob.post("/inmail.do?op=cancelTagInMail", "fid", row + ":2").trim());
		assertEquals("success", bob.post("/inmail.do?op=deleteInMailTag", "fid", tagId).trim());

		assertNotNull(dd(bob.get("/inmail.do?op=toForwordInMail&fid=" + row + ":2"), "inMailBase"));
		String many = bob.get("/inmail.do?op=toForwordMuchInMail&fid=" + row + ":2");
		// The forward-many page supplies the fid for the new mail, and affixationIds attaches
		// bob's row to it, which the sender can then open.
		String fwd = dd(many, "fid");
		assertEquals("success", send(bob, fwd, "2", proxy.getInMailBaseById(mail).getSender(), "", "fwd" + tag,
				"affixationIds", row + ":2"));
		assertNotNull(dd(alice.get("/inmail.do?op=seeMuchForwordInMail&inMailType=2&fid=" + row), "inMailBase"));
		assertEquals("success", bob.post("/inmail.do?op=deleteInMailAffixation", "fid", fwd, "affixationId", row).trim());

		// Deleting moves the row to the litter list; restoring clears isDel, and real delete sets
		// isRealDel and empties the litter list.
		assertEquals("success", bob.post("/inmail.do?op=deleteInMailBase", "fid", row + ":2").trim());
		assertTrue(dd(bob.get("/inmail.do?op=toInMailLitter"), "inMailLitterList_Now").contains("{fid="));
		assertNotNull(dd(bob.get("/inmail.do?op=seeInMailLitter&inMailType=2&fid=" + row), "inMailInVolver"));
		assertEquals("success", bob.post("/inmail.do?op=reSumeInMailLitter", "fid", row + ":2").trim());
		assertFalse(proxy.getInMailInVolverById(row).getIsDel());
		assertEquals("success", bob.post("/inmail.do?op=realDelInMail", "fid", row + ":2").trim());
		assertTrue(proxy.getInMailInVolverById(row).getIsRealDel());
		assertEquals("[]", dd(bob.get("/inmail.do?op=toInMailLitter"), "inMailLitterList_Now"));
	}
}

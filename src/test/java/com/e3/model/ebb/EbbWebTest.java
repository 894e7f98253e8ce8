/*
 * Exercises announcements through the ebb.do ops: drafts and autosaves, issuing to a reader list,
 * per-reader reminders, unread counts, read tracking, editing, stopping, reissuing and deletion. A
 * random eight-character tag goes into every user name and title, so lookups by title only count
 * this run's announcements. save posts the announcement form with a chosen saveType, and reminders
 * counts a user's attention entries for a title.
 */
package com.e3.model.ebb;

import static com.e3.E3TestServer.dd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.attention.AttentionProxy;

public class EbbWebTest {

	/**
	 * Counts attention entries of kind 20 for userId whose title matches. The page starts at 0
	 * with size 10, so the count cannot exceed 10.
	 */
	static int reminders(String userId, String title) throws Exception {
		return new AttentionProxy().getAttentionList(title, "20", userId, null, null, null, null, null, 0, 10).size();
	}

	/**
	 * saveType picks the action (save, autoSave, issue or edit); readers is a comma-separated,
	 * comma-terminated list of user ids. Returns the trimmed response body.
	 */
	private static String save(Browser b, String fid, String title, int ftype, String saveType, String readers)
			throws Exception {
		return b.post("/ebb.do?op=saveEbb", "fid", fid, "ebbTitle", title, "content", "<b>notice</b>", "ftype",
				String.valueOf(ftype), "issueUnitId", "0", "inceptUserIds", readers, "hasAccessory", "false",
				"saveType", saveType).trim();
	}

	@Test
	public void announcementsReachTheirReadersOnly() throws Exception {
		String tag = UUID.randomUUID().toString().substring(0, 8);
		E3TestServer.addUser("ei" + tag);
		String r1 = E3TestServer.addUser("er" + tag);
		String r2 = E3TestServer.addUser("es" + tag);
		String other = E3TestServer.addUser("eo" + tag);
		Browser issuer = new Browser().logon("ei" + tag, "000000");
		Browser reader = new Browser().logon("er" + tag, "000000");
		Browser second = new Browser().logon("es" + tag, "000000");
		Browser outsider = new Browser().logon("eo" + tag, "000000");
		String readers = r1 + "," + r2 + ",";

		// The draft uses the fid that the new-form page hands out, while the other announcements
		// use random UUIDs; both kinds of id are accepted.
		String draft = dd(issuer.get("/ebb.do?op=toSaveEbb"), "fid");
		assertEquals("success", save(issuer, draft, "draft" + tag, 1, "save", readers));
		String auto = UUID.randomUUID().toString();
		// An autosave with an empty title is stored under a name ending in _自动保存.
		assertEquals("success", save(issuer, auto, "", 1, "autoSave", readers));
		assertTrue(new EbbProxy().getEbbById(auto).getFname().endsWith("_自动保存"));
		// Counts drafts by splitting on {fid= and subtracting one; for example [{fid=a},{fid=b}]
		// splits into 3 pieces, meaning 2 drafts.
		assertEquals(2, dd(issuer.get("/ebb.do?op=toEbbDraftList&sortName=fname"), "ebbDraftList").split("\\{fid=").length - 1);
		String ebb = UUID.randomUUID().toString();
		assertEquals("success", save(issuer, ebb, "ebb" + tag, 2, "issue", readers));
		// Issuing creates a reminder for a listed reader but none for a user outside the list.
		assertEquals(1, reminders(r1, "ebb" + tag));
		assertEquals(0, reminders(other, "ebb" + tag));
		// A draft issued later reaches its readers the same way.
		assertEquals("success", issuer.post("/ebb.do?op=issueEbb", "fid", draft).trim());
		assertEquals(1, reminders(r2, "draft" + tag));

		// Two unread for the reader: the issued announcement and the issued draft.
		assertEquals("2", reader.get("/ebb.do?op=getNoReadEbbCount").trim());
		assertTrue(dd(reader.get("/ebb.do?op=toEbbBaseList&___searchName=" + tag), "ebbBaseList").contains("{fid="));
		assertTrue(!outsider.get("/ebb.do?op=showMyEbbList&___searchName=" + tag).contains("ebbBaseList"));
		assertTrue(reader.get("/ebb.do?op=viewEbbDetail&ebbId=" + ebb).startsWith("{fid:\"" + ebb + "\""));
		assertTrue(dd(reader.get("/ebb.do?op=toSeeEbbDetailByIndex&fid=" + draft), "ebbBase") != null);
		// Opening both announcements, once by detail and once by index, brings the unread count to
		// zero.
		assertEquals("0", reader.get("/ebb.do?op=getNoReadEbbCount").trim());
		assertTrue(dd(issuer.get("/ebb.do?op=toSeeEbbDetail&fid=" + ebb), "ebbBase") != null);
		// Only r1 has opened the announcement, so 1 of its 2 readers has read it.
		assertTrue(issuer.get("/ebb.do?op=searchEbbReadList&ebbId=" + ebb).contains("readCount:\"1\",allCount:\"2\""));
		assertTrue(dd(second.get("/ebb.do?op=showHasnotReadEbbs"), "ebbs").contains("{fid="));
		assertTrue(dd(issuer.get("/ebb.do?op=toEbbReadList&ebbId=" + ebb), "ebb") != null);
		assertTrue(dd(issuer.get("/ebb.do?op=toEbbBaseManager&sortName=issueUnitName"), "ebbBaseList").contains("{fid="));
		String userIds = dd(issuer.get("/ebb.do?op=toUpdateEbb&type=edit&fid=" + ebb), "userIds");
		assertTrue(userIds, userIds.contains(r1 + ",") && userIds.contains(r2 + ","));

		// The edit narrows the readers to r1 alone.
		assertEquals("success", save(issuer, ebb, "edited" + tag, 2, "edit", r1));
		assertEquals("success", issuer.get("/ebb.do?op=ebbOperateCheck&ebbId=" + ebb).trim());
		assertEquals("success", issuer.post("/ebb.do?op=stopEbb", "fid", ebb).trim());
		// Once stopped, the check reports over and readers get cantSee; after reissue and delete
		// it reports del.
		assertEquals("over", issuer.get("/ebb.do?op=ebbOperateCheck&ebbId=" + ebb).trim());
		assertEquals("cantSee", reader.get("/ebb.do?op=viewEbbDetail&ebbId=" + ebb).trim());
		assertEquals("success", issuer.post("/ebb.do?op=reIssueEbb", "fid", ebb).trim());
		assertEquals("success", issuer.post("/ebb.do?op=deleteEbb", "fid", ebb).trim());
		assertEquals("del", issuer.get("/ebb.do?op=ebbOperateCheck&ebbId=" + ebb).trim());
	}
}

/*
 * Tests schedules and notes through users' web sessions. The calendar editor's protocol is posted
 * directly to actionDispatcher, using parameter sets built by event(). Ids are lifted from XML and
 * JSON-like answers with regexes and then reused. Alice's events are checked for visibility to,
 * and protection from, a second user. Notes sent from one user to another are read, marked as read
 * and searched, and the home page's latest-notes list is checked to be capped at four.
 */
package com.e3.model.schedule;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.orm.e3.NotePaperBase;

public class ScheduleWebTest {

	/** The parameters the scheduler sends for one event. */
	private static String[] event(String id, String status, String text, String day) {
		// Every field key is prefixed with the event id, and the status field selects insert,
		// update or delete. The event runs from 10:00 to 11:00 on the given day and is marked
		// shared.
		return new String[] { "ids", id, id + "_!nativeeditor_status", status, id + "_text", text, id + "_details", "细节",
				id + "_start_date", day + " 10:00", id + "_end_date", day + " 11:00", id + "_isShared", "true" };
	}

	@Test
	public void schedulesThroughTheSchedulerAndTheIndex() throws Exception {
		String aliceId = E3TestServer.addUser("s14a");
		E3TestServer.addUser("s14b");
		Browser alice = new Browser().logon("s14a", "000000");
		Browser bob = new Browser().logon("s14b", "000000");
		String today = LocalDate.now().toString();

		// A user with no events gets an empty data element.
		assertTrue(alice.get("/schedule.do?op=actionDispatcher").endsWith("<data></data>"));
		String inserted = alice.post("/schedule.do?op=actionDispatcher", event("t1", "inserted", "看牙", today));
		has(inserted, "<action type='inserted' sid='t1' tid='");
		// The answer maps the client's temporary sid t1 to the server's tid, which all later calls
		// use.
		String id = inserted.replaceAll("(?s).*tid='([^']*)'.*", "$1");
		// checkScheduleIsNew answers "1" for the server id and "0" for the temporary id.
		assertEquals("1", alice.post("/schedule.do?op=checkScheduleIsNew", "fid", id).trim());
		assertEquals("0", alice.post("/schedule.do?op=checkScheduleIsNew", "fid", "t1").trim());
		has(alice.post("/schedule.do?op=actionDispatcher", event(id, "updated", "复诊", today)), "type='updated'");
		// Bob's update of Alice's event is refused with noModify. Reading her calendar by userid
		// still shows her own text 复诊.
		has(bob.post("/schedule.do?op=actionDispatcher", event(id, "updated", "改", today)), "type='noModify'");
		has(bob.get("/schedule.do?op=actionDispatcher&userid=" + aliceId), "<text><![CDATA[复诊]]></text>");

		assertEquals("success", alice.post("/schedule.do?op=addScheduleItem", "fmemo", "买菜").trim());
		// An empty memo is also accepted.
		assertEquals("success", alice.post("/schedule.do?op=addScheduleItem", "fmemo", "").trim());
		has(alice.get("/schedule.do?op=getTodayScheduleList"), "title=\"复诊\"", "title=\"买菜\"");
		String day = alice.get("/schedule.do?op=loadDaySchedule");
		has(day, "fname:\"复诊\"", "fname:\"买菜\"");
		// The regex keeps the fid of the item with ftype 3 named 买菜, the quick item just added.
		String quick = day.replaceAll("(?s).*fid:\"([^\"]*)\",ftype:\"3\",fname:\"买菜\".*", "$1");
		assertEquals("success", alice.post("/schedule.do?op=batchUpdateSchedule", "fids", quick, "action", "finished", "isFinished", "true").trim());
		// Marking the quick item finished removes it from the day list.
		assertFalse(alice.get("/schedule.do?op=loadDaySchedule").contains("买菜"));
		// Because the event was saved as shared, Bob can load Alice's day and see it first.
		has(bob.post("/schedule.do?op=loadDaySchedule", "userId", aliceId, "date", today), "{schedules:[{fid:\"" + id + "\"");

		// Bob's delete answers noDelete. Alice's delete echoes the id as both sid and tid, and the
		// event then no longer appears in her calendar.
		has(bob.post("/schedule.do?op=actionDispatcher", "ids", id, id + "_!nativeeditor_status", "deleted"), "type='noDelete'");
		has(alice.post("/schedule.do?op=actionDispatcher", "ids", id, id + "_!nativeeditor_status", "deleted"),
				"<action type='deleted' sid='" + id + "' tid='" + id + "'>");
		assertFalse(alice.get("/schedule.do?op=actionDispatcher").contains(id));
		has(alice.get("/schedule.do?op=toIndex"), "/logon.do?op=logout");
	}

	@Test
	public void notesSentReadAndSearched() throws Exception {
		E3TestServer.addUser("s14c");
		String danId = E3TestServer.addUser("s14d");
		Browser carol = new Browser().logon("s14c", "000000");
		Browser dan = new Browser().logon("s14d", "000000");

		// The note is dated tomorrow at 09:00 and addressed to Dan.
		assertEquals("success", carol.post("/schedule.do?op=addNote", "fid", "n14", "receiverid", danId,
				"notedate", LocalDate.now().plusDays(1) + " 09:00", "notefmemo", "记得开会").trim());
		// The lookup is filtered only by the receiver, so exactly one note means only Carol's note
		// reached Dan.
		List<NotePaperBase> notes = new ScheduleProxy().getNoteList(null, danId, null, null, null, null, null);
		assertEquals(1, notes.size());
		assertFalse(notes.get(0).getHasAccessory());

		has(dan.get("/schedule.do?op=getLatestNoteList"), "<strong>s14c</strong>说：记得开会</li>");
		String week = dan.get("/schedule.do?op=getLatestWeekNoteList");
		has(week, "fmemo:\"记得开会\"", "hasRead:\"false\"");
		// The greedy ".*" takes the last fid in the answer; with one note there is only one.
		String note = week.replaceAll("(?s).*fid:\"([^\"]*)\".*", "$1");
		has(dan.post("/schedule.do?op=getSingleNoteItemContent", "fid", note), "senderName:\"s14c\"");
		assertEquals("success", dan.post("/schedule.do?op=batchUpdateNoteList", "fids", note, "action", "readed", "hasRead", "true").trim());
		has(dan.post("/schedule.do?op=searchNotesList", "fmemo", "开会", "hasRead", "1"), "hasRead:\"true\"");
		// Once the note is marked read, the unread filter (hasRead 0) answers an empty array.
		assertEquals("[]", dan.post("/schedule.do?op=searchNotesList", "fmemo", "开会", "hasRead", "0").trim());
		has(dan.get("/schedule.do?op=showNoteHistory"), "<dd id=\"unitIds\">0</dd>");
	}

	@Test
	public void ownDaysSchedulesByDate() throws Exception {
		E3TestServer.addUser("s14e");
		Browser eve = new Browser().logon("s14e", "000000");
		assertEquals("success", eve.post("/schedule.do?op=addScheduleItem", "fmemo", "取快递").trim());
		has(eve.post("/schedule.do?op=loadDaySchedule", "date", LocalDate.now().toString()), "fname:\"取快递\"");
	}

	@Test
	public void homePageShowsTheFourLatestNotes() throws Exception {
		E3TestServer.addUser("s14f");
		String gusId = E3TestServer.addUser("s14g");
		Browser fay = new Browser().logon("s14f", "000000");
		for (int i = 1; i <= 5; i++) {
			assertEquals("success", fay.post("/schedule.do?op=addNote", "fid", "n14f" + i, "receiverid", gusId,
					"notedate", LocalDate.now().plusDays(1) + " 09:00", "notefmemo", "便签" + i).trim());
		}
		String latest = new Browser().logon("s14g", "000000").get("/schedule.do?op=getLatestNoteList");
		// Five notes are sent but the list shows four. Four occurrences split the text into five
		// pieces, minus 1 gives 4.
		assertEquals(4, latest.split("说：便签").length - 1);
	}
}

/*
 * Tests the meeting pages: rooms, booking times, drafts, publishing, invitee replies, stopping a
 * meeting, and the minutes with their tasks and answers. Users get separate Browser sessions, and
 * the admin manages the rooms. A meeting is first given a meetId by the newMeetSecond page and
 * then saved under it, so every later call uses that id. Names carry fixed "m14" prefixes, and the
 * meeting dates lie in 2030.
 */
package com.e3.model.meet;

import static com.e3.E3TestServer.dd;
import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;

public class MeetWebTest {

	/** A room and a meeting published in it from 09:00 to 10:00 on the day, by the master. */
	private static String[] publish(Browser master, String masterId, String inviteeId, String name, String day)
			throws Exception {
		// Rooms are created by the admin; the answer of meetRoomOperate is the new room's fid.
		Browser admin = new Browser().logon("admin", "000000");
		String room = admin.post("/meet.do?op=meetRoomOperate", "state", "new", "fname", name, "findex", name).trim();
		String meet = dd(master.get("/meet.do?op=newMeetSecond&roomId=" + room), "meetId");
		assertEquals("success", master.post("/meet.do?op=saveMeet", "fid", meet, "roomId", room, "masterId", masterId,
				"userIds", inviteeId, "fname", name, "startTime", day + " 09:00:00", "endTime", day + " 10:00:00",
				"memo", "<p>议程</p>", "ftype", "3").trim());
		return new String[] { room, meet };
	}

	@Test
	public void roomsMeetingsAndReplies() throws Exception {
		String aliceId = E3TestServer.addUser("m14a");
		String bobId = E3TestServer.addUser("m14b");
		Browser admin = new Browser().logon("admin", "000000");
		Browser alice = new Browser().logon("m14a", "000000");
		Browser bob = new Browser().logon("m14b", "000000");

		String room = admin.post("/meet.do?op=meetRoomOperate", "state", "new", "fname", "一号室", "findex", "1", "seats", "8").trim();
		// A second room with a name already in use is refused with the answer "fname".
		assertEquals("fname", admin.post("/meet.do?op=meetRoomOperate", "state", "new", "fname", "一号室", "findex", "2").trim());
		assertEquals("success", admin.post("/meet.do?op=meetRoomOperate", "fid", room, "fname", "大会议室", "findex", "1", "seats", "").trim());
		// An empty seats field is stored as "0".
		has(admin.post("/meet.do?op=editMeetRoom", "fid", room), "fname:\"大会议室\"", "seats:\"0\"");
		has(alice.get("/meet.do?op=newMeetFirst"), "<dd id=\"roomList\">[{fid=");

		// a draft without a name is named by the time and listed with the drafts
		String meet = dd(alice.get("/meet.do?op=newMeetSecond&roomId=" + room), "meetId");
		String[] times = { "startTime", "2030-01-07 09:00:00", "endTime", "2030-01-07 10:00:00" };
		String[] meeting = { "fid", meet, "roomId", room, "masterId", aliceId, "userIds", bobId, "memo", "<p>议程</p>",
				times[0], times[1], times[2], times[3] };
		assertEquals("success", alice.post("/meet.do?op=saveMeet", concat(meeting, "fname", "", "ftype", "2")).trim());
		has(alice.get("/meet.do?op=showDraftMeet"), "{fid=");
		// A save without start and end times fails.
		assertEquals("failed", alice.post("/meet.do?op=saveMeet", "fid", meet, "roomId", room, "startTime", "", "endTime", "", "ftype", "2").trim());
		assertEquals("success", alice.post("/meet.do?op=saveMeet", concat(meeting, "fname", "周会", "ftype", "3")).trim());
		has(alice.get("/meet.do?op=editMeet&meetId=" + meet), "<dd id=\"userNames\">m14b</dd>", "<dd id=\"startMeetDay\">2030-01-07 09:00</dd>");
		has(alice.get("/meet.do?op=showDraftMeet"), "<dd id=\"target\">会议草稿</dd>");

		// the room is taken from 09:00 to 10:00 only
		assertEquals("false", alice.post("/meet.do?op=checkRoomTimeMeet", "roomId", room, "startTime", "2030-01-07 10:00:00", "endTime", "2030-01-07 11:00:00").trim());
		// "true" marks a clash: 09:30 to 11:00 overlaps the meeting, but 10:00 to 11:00, which
		// only touches its end, does not.
		assertEquals("true", alice.post("/meet.do?op=checkRoomTimeMeet", "roomId", room, "startTime", "2030-01-07 09:30:00", "endTime", "2030-01-07 11:00:00").trim());
		// When the meeting's own id is passed, its own slot does not count as a clash.
		assertEquals("false", alice.post("/meet.do?op=checkRoomTimeMeet", "roomId", room, "meetId", meet, times[0], times[1], times[2], times[3]).trim());
		assertEquals("failed", bob.post("/meet.do?op=saveMeet", "fid", "m14other", "roomId", room, "masterId", bobId, "userIds", aliceId,
				"fname", "撞车", "startTime", "2030-01-07 09:30:00", "endTime", "2030-01-07 10:30:00", "ftype", "3").trim());
		// The day listing gives the start as the hour alone, "9".
		has(alice.post("/meet.do?op=checkDateMeet", "startDate", "2030-01-07"), "title:\"周会\"", "startTime:\"9\"", "master:\"m14a\"");
		assertEquals("false", admin.post("/meet.do?op=checkRoom", "roomId", room).trim());
		assertEquals("true", alice.post("/meet.do?op=checkRoomExit", "meetId", meet).trim());
		has(alice.get("/meet.do?op=showMeet"), "{fid=");

		// the invitee reads, agrees (a meeting schedule is his), and the stop finishes that schedule
		has(bob.get("/meet.do?op=showMyMeet"), "{fid=");
		has(bob.get("/meet.do?op=lookMeetDetail&meetId=" + meet), "<dd id=\"masterName\">m14a</dd>");
		has(bob.get("/meet.do?op=replyMyMeet&meetId=" + meet), "<dd id=\"onlyReturn\">false</dd>");
		assertEquals("success", bob.post("/meet.do?op=answerMyMeet", "meetId", meet, "isAgree", "1", "answercontent", "好").trim());
		has(bob.get("/meet.do?op=replyMyMeet&meetId=" + meet), "<dd id=\"onlyReturn\">true</dd>");
		has(bob.get("/schedule.do?op=actionDispatcher"), "会议提醒:周会", "<isFinished><![CDATA[false]]>");
		// resumeMeetCheck answers "noResume" before resumeMeet and "resume" after it.
		assertEquals("noResume", alice.post("/meet.do?op=resumeMeetCheck", "meetId", meet).trim());
		assertEquals("success", alice.post("/meet.do?op=resumeMeet", "meetId", meet).trim());
		assertEquals("resume", alice.post("/meet.do?op=resumeMeetCheck", "meetId", meet).trim());
		has(bob.get("/schedule.do?op=actionDispatcher"), "会议已终止:周会", "<isFinished><![CDATA[true]]>");
		// Once the meeting is stopped, replies and saves are refused with a message instead.
		assertEquals("会议已经终止！", bob.post("/meet.do?op=answerMyMeet", "meetId", meet, "isAgree", "1").trim());
		assertEquals("该会议已经终止！", alice.post("/meet.do?op=saveMeet", concat(meeting, "fname", "周会", "ftype", "3")).trim());

		assertEquals("success", alice.post("/meet.do?op=deleteMeet", "meetId", meet).trim());
		has(alice.get("/meet.do?op=showMeet"), "<dd id=\"targetUrl\">/meet.do?op=showMeet</dd>");
		assertEquals("success", admin.post("/meet.do?op=deleteMeetRoomBase", "fid", room).trim());
		// A second delete of the same room fails, and the room's page then answers "noexist".
		assertEquals("failed", admin.post("/meet.do?op=deleteMeetRoomBase", "fid", room).trim());
		assertEquals("noexist", admin.post("/meet.do?op=editMeetRoom", "fid", room).trim());
	}

	@Test
	public void minutesDraftedPublishedAnsweredAndDeleted() throws Exception {
		String carolId = E3TestServer.addUser("m14c");
		String danId = E3TestServer.addUser("m14d");
		Browser carol = new Browser().logon("m14c", "000000");
		Browser dan = new Browser().logon("m14d", "000000");
		// Only the meeting id is needed; the room id of publish is dropped.
		String meet = publish(carol, carolId, danId, "纪要会", "2030-02-04")[1];

		assertEquals("noReport", carol.post("/meet.do?op=checkMeetReport", "meetId", meet).trim());
		String report = dd(carol.get("/meet.do?op=addMeetReport&meetId=" + meet), "reportId");
		String[] minutes = { "reportId", report, "meetId", meet, "hasAccessory", "false", "hasFile", "false",
				"joinedUser", danId, "notJoinedUser", "", "otherUser", "" };
		assertEquals("success", carol.post("/meet.do?op=saveMeetReport", concat(minutes, "content", "草稿",
				"taskValue", "备课/02030-02-05/02030-02-06/0" + danId + "/0尽快", "state", "2")).trim());
		has(carol.get("/meet.do?op=showDraftMeetReport"), "{fid=");
		has(carol.get("/meet.do?op=editMeetReport&reportId=" + report), "<dd id=\"tasklist\">[{fid=");
		// The invitee's check already finds the minutes while they are still a draft.
		assertEquals("hasReport", dan.post("/meet.do?op=checkMeetReport", "meetId", meet).trim());
		// State "3" publishes the same minutes, which then appear in the invitee's reply list.
		assertEquals("success", carol.post("/meet.do?op=saveMeetReport", concat(minutes, "content", "结论", "state", "3")).trim());
		has(carol.get("/meet.do?op=showMyMeetReport"), "{fid=");
		has(carol.get("/meet.do?op=lookMeetDetail&meetId=" + meet), "<dd id=\"meetReportBase\">{fid=" + report);

		has(dan.get("/meet.do?op=showReplyMeetReport"), "{fid=");
		has(dan.get("/meet.do?op=replyMeetReport&reportId=" + report + "&meetId=" + meet), "<dd id=\"curuserId\">" + danId + "</dd>");
		assertEquals("success", dan.post("/meet.do?op=saveAnswerReport", "reportId", report, "meetId", meet, "answercontent", "收到").trim());
		// The answer is stored on the invitee's send row for the report and meeting.
		assertEquals("收到", new MeetProxy().getMeetReportSendUsers(report, meet, danId).getAnswer());

		assertEquals("success", carol.post("/meet.do?op=deleteReport", "reportId", report).trim());
		assertEquals("noReport", dan.post("/meet.do?op=checkMeetReport", "meetId", meet).trim());
	}

	/**
	 * Returns a new array of a followed by b, leaving both inputs unchanged, so the shared field
	 * lists can be reused with different trailing fields.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}

/*
 * Checks reminders (attention records) and queued SMS produced by publishing news and answering
 * meetings over the web. Users get a mobile number and an SMS subscription by type.
 * ServerConfig.SENDSMS is on only around the publishing or answering call, and finally always
 * switches it off again. Queued messages are read back through SmsProxy and filtered by type. The
 * news test also walks the reminder list: paging, current, next, previous, deletion by owner and
 * delete-all.
 */
package com.e3.model.attention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.config.ServerConfig;
import com.e3.model.sms.SmsProxy;
import com.e3.orm.e3.SmsBase;

public class AttentionWebTest {

	private static final String OP = "/attention.do?op=";

	private static String time(Date date) throws Exception {
		// Reminder queries take a yyyy-MM-dd HH:mm:ss time, URL-encoded because of its space and
		// colons.
		return URLEncoder.encode(DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss"), "UTF-8");
	}

	/** Mobile phone and the reminder types that come as SMS. */
	private static void phone(Browser user, String mobile, String types) throws Exception {
		// The phone fields are posted comma-terminated, and the stored number is read back later
		// without the comma.
		assertEquals("success", user.post("/userset.do?op=changeUserInfo", "fname", "n", "qq", "", "msn", "", "officePhone",
				",", "mobilePhone", mobile + ",", "email", "", "birthday", "", "signingMessages", "").trim());
		// subscript sets the message type sent to this user as SMS; sms(type) later filters the
		// queue by the same value.
		assertEquals("success", user.post("/userset.do?op=saveOrUpdateSmsRegist", "subscript", types).trim());
	}

	private static String news(Browser admin, String name, String ftype, String content) throws Exception {
		// nanoTime makes each news fid unique, even for the same name.
		String fid = name + System.nanoTime();
		assertEquals("success", admin.post("/news.do?op=saveOrUpdateNew", "fid", fid, "fname", name, "content", content,
				"ftype", ftype, "issueUnit", "0", "hasAccessory", "false", "introduce", "i", "status", "2", "isSendSms",
				"true").trim());
		return fid;
	}

	private static String fid(String answer, String title) {
		// The greedy prefix takes the last fid followed by this title; with no match the whole
		// answer is returned.
		return answer.replaceAll("(?s).*fid:\"([^\"]*)\",title:\"" + title + "\".*", "$1");
	}

	private static List<SmsBase> sms(String type) throws Exception {
		List<SmsBase> queued = new ArrayList<SmsBase>();
		for (SmsBase one : new SmsProxy().getAllSms()) {
			if (type.equals(one.getMessageType())) {
				queued.add(one);
			}
		}
		return queued;
	}

	@Test
	public void newsFeedRemindersAndSms() throws Exception {
		E3TestServer.addUser("at11a");
		E3TestServer.addUser("at11b");
		Browser ann = new Browser().logon("at11a", "000000");
		phone(ann, "13900000001", "19");
		Browser bob = new Browser().logon("at11b", "000000");
		// Bob subscribes only to type 4, so neither type-19 news message goes to his number.
		phone(bob, "13900000002", "4");
		Browser admin = new Browser().logon("admin", "000000");
		ServerConfig.SENDSMS = true;
		String n1;
		String n2;
		try {
			n1 = news(admin, "N1", "2", "<p><img src=\"/n1.png\">pic</p>");
			n2 = news(admin, "N2", "1", "text");
		} finally {
			ServerConfig.SENDSMS = false;
		}
		List<SmsBase> sms = sms("19");
		// Two news items give two type-19 messages, both to ann's number.
		assertEquals(2, sms.size());
		for (SmsBase one : sms) {
			assertEquals("13900000001", one.getPhoneNumbers());
			assertTrue(one.getContent(), one.getContent().startsWith("您收到系统管理员发布的新闻：N"));
		}
		// N1's content holds an image, so it leads the picture list with that src; N2 leads the
		// common list, dated today.
		assertTrue(ann.get("/index.do?op=getNewsPic").startsWith("[{fid:\"" + n1 + "\",fname:\"N1\",imgSrc:\"/n1.png\"}"));
		assertTrue(ann.get("/index.do?op=getCommonNews").startsWith("[{fid:\"" + n2 + "\",fname:\"N2\",pubDate:\""
				+ DateFormatUtils.format(new Date(), "yyyy-MM-dd") + "\"}"));

		String list = OP + "getAttentionList&startDate=" + time(new Date());
		String all = ann.get(list);
		// Newest comes first, so N2 precedes N1.
		assertTrue(all, all.matches("(?s).*title:\"新闻：N2\".*title:\"新闻：N1\".*"));
		// With one row per page, page 2 holds only the older N1.
		String second = ann.get(list + "&rows=1&page=2");
		assertTrue(second, second.contains("新闻：N1") && !second.contains("新闻：N2"));
		assertEquals("success", ann.get(OP + "getCurAttention&startDate=" + time(new Date())).trim());
		String newer = fid(all, "新闻：N2");
		String older = fid(all, "新闻：N1");
		// Next moves from newer to older and previous the other way; past the oldest, a warning is
		// answered.
		assertTrue(ann.get(OP + "getNextAttention&fid=" + newer).contains("fid:\"" + older + "\""));
		assertTrue(ann.get(OP + "getPreAttention&fid=" + older).contains("fid:\"" + newer + "\""));
		assertEquals("{warninfo:'没有【下一条】提醒记录。'}", ann.get(OP + "getNextAttention&fid=" + older).trim());

		// Bob's delete of ann's reminder fails, and the reminder stays in her list.
		assertEquals("failed", bob.get(OP + "deleteAttention&attentionId=" + newer).trim());
		assertTrue(ann.get(list).contains("新闻：N2"));
		assertEquals("success", ann.get(OP + "deleteAttention&attentionId=" + newer).trim());
		assertFalse(ann.get(list).contains("新闻：N2"));
		assertEquals("success", ann.get(OP + "deleteAllAttention").trim());
		assertEquals("{warninfo:'没有最新的提醒记录。'}", ann.get(OP + "getCurAttention&startDate=" + time(new Date())).trim());
	}

	@Test
	public void meetingReminderAndReplySms() throws Exception {
		String userId = E3TestServer.addUser("at11m");
		E3TestServer.addUser("at11o");
		Browser user = new Browser().logon("at11m", "000000");
		Browser organizer = new Browser().logon("at11o", "000000");
		phone(organizer, "13900000003", "16");
		Date now = new Date();
		// The meeting starts 615 seconds from now, just over ten minutes ahead.
		Date start = DateUtils.addSeconds(now, 615);
		String room = organizer.post("/meet.do?op=meetRoomOperate", "state", "new", "fname", "at11room", "findex", "1").trim();
		// The new-meeting page carries the meeting id in a dd element, taken out with a regex.
		String meet = organizer.get("/meet.do?op=newMeetSecond&roomId=" + room).replaceAll("(?s).*<dd id=\"meetId\">([^<]*)<.*", "$1");
		assertEquals("success", organizer.post("/meet.do?op=saveMeet", "fid", meet, "roomId", room, "masterId", userId,
				"userIds", userId, "fname", "周会", "startTime", DateFormatUtils.format(start, "yyyy-MM-dd HH:mm:ss"),
				"endTime", DateFormatUtils.format(DateUtils.addHours(start, 1), "yyyy-MM-dd HH:mm:ss"), "memo", "m",
				"ftype", "3").trim());
		// Saving the meeting adds a reminder for the attendee at once.
		assertTrue(user.get(OP + "getAttentionList&startDate=" + time(now)).contains("title:\"会议提醒：周会\""));

		ServerConfig.SENDSMS = true;
		try {
			assertEquals("success", user.post("/meet.do?op=answerMyMeet", "meetId", meet, "isAgree", "1", "answercontent", "好").trim());
		} finally {
			ServerConfig.SENDSMS = false;
		}
		// The attendee's reply queues a type-16 SMS for the organizer, who subscribed to type 16.
		assertEquals("您发布的会议：周会,已被at11m批复", sms("16").get(0).getContent());
	}
}

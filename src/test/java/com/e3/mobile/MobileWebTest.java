/*
 * Drives the phone endpoints (.mo) of the shared test server and checks their JSON-like answers
 * against what web pages and proxies show. The m helper posts form parameters with a phone user
 * agent, and server_nonce names the acting user. failed builds the status-2 answer for a refusal,
 * and field pulls the first quoted value of a key. Tests create their own users, often with random
 * suffixes, because they share one server and database. Web Browser sessions and SparkWebTest
 * helpers set up mail, meetings, flows and files that the phone side then reads or acts on.
 */
package com.e3.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.spark.SparkWebTest;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.utils.CommonUtils;

public class MobileWebTest {

	/** The phone client: user agent MEP/1.0, form parameters posted. */
	public static String m(String path, String... params) throws Exception {
		// params must come in name, value pairs; only values are URL-encoded, so names are sent as
		// given.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// For ("a", "x y", "b", "1") the body is a=x+y&b=1.
			body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// E3TestServer.start() gives the base URL that path is appended to.
		HttpURLConnection c = (HttpURLConnection) new URL(E3TestServer.start() + path).openConnection();
		c.setRequestProperty("User-Agent", "Nokia6300/2.0 Profile/MIDP-2.0 MEP/1.0");
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		// Codes 400 and up are read from the error stream, so an error body is returned as text
		// instead of raising an exception.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return IOUtils.toString(in, StandardCharsets.UTF_8);
	}

	static String failed(String type, String message) {
		return "{head:{type:\"" + type + "\",status:\"2\",message:\"" + message + "\"},body:[]}";
	}

	static String field(String answer, String name) {
		// The lazy prefix picks the first match, so for {fid:"a1",fid:"b2"} and "fid" the result
		// is a1; if the key is absent, the whole answer comes back unchanged.
		return answer.replaceFirst("(?s).*?" + name + ":\"([^\"]*)\".*", "$1");
	}

	@Test
	public void authenticatesAndRefusesWhatIsNotAPhoneOrAUser() throws Exception {
		// On success the nonce the phone must send afterwards is the user id, here admin.
		assertEquals("{head:{type:\"auth\",status:\"1\",message:\"\"},body:[{server_nonce:\"admin\"}]}",
				m("/mob.mo?op=auth", "userid", "admin", "password", "000000"));
		assertEquals(failed("auth", "验证失败"), m("/mob.mo?op=auth", "userid", "admin", "password", "bad"));
		// A request without the phone agent is refused even when it carries a valid nonce.
		assertTrue(new Browser().get("/mob.mo?op=push&server_nonce=admin").startsWith(
				"{head:{type:\"auth\",status:\"2\",message:\"非法的访问JAVA/"));
	}

	@Test
	public void mailBetweenTwoUsers() throws Exception {
		String to = E3TestServer.addUser("mob17mail");
		String title = "m17-" + UUID.randomUUID();
		// With no server_nonce the send is refused as unauthenticated.
		assertEquals(failed("auth", "验证失败"), m("/mobInmail.mo?op=mailsend", "receivers", to, "subject", title));
		// Each of the eleven sends must succeed, and together they must show as total 11, new 11
		// in the receiver's push.
		for (int i = 0; i < 11; i++) {
			assertEquals("{head:{type:\"mail_send\",status:\"1\",message:\"\"},body:[]}", m("/mobInmail.mo?op=mailsend",
					"server_nonce", "admin", "receivers", to, "subject", title, "body", "body" + i, "save_outbox", "1"));
		}
		String push = m("/mob.mo?op=push", "server_nonce", to);
		assertTrue(push, push.contains("{source:\"int_mail\",total:\"11\",new:\"11\"}"));
		String inbox = m("/mobInmail.mo?op=mailinbox", "server_nonce", to);
		assertTrue(inbox, inbox.contains("ftitle:\"" + title + "\",sender:\"admin\""));
		String detail = m("/mobInmail.mo?op=maildetail", "server_nonce", to, "mail_type", "0", "fid", field(inbox, "fid"));
		assertTrue(detail, detail.startsWith("{head:{type:\"mail_detail\",status:\"1\"") && detail.contains("content:\"body"));
		// admin did not receive this mail, so its detail is refused to admin.
		assertEquals(failed("mail_detail", "查看邮件详细失败"),
				m("/mobInmail.mo?op=maildetail", "server_nonce", "admin", "mail_type", "0", "fid", field(inbox, "fid")));
		Thread.sleep(1000); // the outbox lists what was sent before the current second
		String out = m("/mobInmail.mo?op=mailoutbox", "server_nonce", "admin");
		assertTrue(out, out.contains("ftitle:\"" + title + "\",receivernames:\"mob17mail\""));
		Browser web = new Browser().logon("admin", "000000");
		// A logged-on browser can post to the .mo path too; here it saves a draft (status 0) with
		// the same title.
		assertEquals("success", web.post("/mobInmail.mo?op=saveOrSendInMail", "fid", UUID.randomUUID().toString(),
				"status", "0", "ftitle", title, "content", "draft", "recieverIds", to, "recieverNames", "mob17mail"));
	}

	@Test
	public void contactsScheduleAndMeetings() throws Exception {
		String user = E3TestServer.addUser("mob17cal");
		// Category 0 is the company, and the new user is listed both under id 0 and under root0.
		assertTrue(m("/mobContact.mo?op=contactcategory", "server_nonce", user).contains("{fid:\"0\",fname:\"公司\""));
		String people = m("/mobContact.mo?op=contact", "server_nonce", user, "id", "0");
		assertTrue(people, people.contains("{fid:\"" + user + "\",fname:\"mob17cal\""));
		assertTrue(m("/mobContact.mo?op=contact", "server_nonce", user, "id", "root0").contains("{fid:\"" + user + "\""));

		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Both dates are today, so the event falls in the current list.
		assertEquals("{head:{type:\"event_add\",status:\"1\",message:\"新建日程成功\"},body:[]}", m("/mobSchedule.mo?op=eventadd",
				"server_nonce", user, "fname", "m17event", "fmemo", "memo", "startDate", today, "endDate", today));
		String events = m("/mobSchedule.mo?op=event", "server_nonce", user);
		assertTrue(events, events.contains("fname:\"m17event\",status:\"未完成\""));
		assertTrue(m("/mobSchedule.mo?op=eventdetail", "server_nonce", user, "fid", field(events, "fid")).contains("fmemo:\"memo\""));
		// admin is refused another user's event.
		assertEquals(failed("event_detail", "查看日程失败"), m("/mobSchedule.mo?op=eventdetail", "server_nonce", "admin", "fid", field(events, "fid")));

		Browser admin = new Browser().logon("admin", "000000");
		// newMeetRoom answers with the new room's id, which saveMeet takes as roomId.
		String room = admin.post("/meet.do?op=newMeetRoom", "fname", "m17room", "seats", "5");
		String meet = UUID.randomUUID().toString();
		assertEquals("success", admin.post("/meet.do?op=saveMeet", "fid", meet, "roomId", room, "masterId", "admin",
				"userIds", user, "fname", "m17meet", "startTime", "2030-01-01 09:00:00", "endTime", "2030-01-01 10:00:00", "ftype", "3"));
		assertTrue(m("/mobMeet.mo?op=meeting", "server_nonce", user).contains("fname:\"m17meet\",roomName:\"m17room\",masterName:\"系统管理员\""));
		assertTrue(m("/mobMeet.mo?op=meetingdetail", "server_nonce", user, "meetingid", meet).contains("type:\"meeting_detail\",status:\"1\""));
		assertEquals(failed("meeting_detail", "查看会议详细"), m("/mobMeet.mo?op=meetingdetail", "server_nonce", user, "meetingid", "none"));
		String push = m("/mob.mo?op=push", "server_nonce", user);
		// The fresh user has exactly one event and one meeting, listed in that order in the push
		// answer.
		assertTrue(push, push.contains("{source:\"event\",total:\"1\",new:\"1\"},{source:\"meeting\",total:\"1\",new:\"1\"}"));
	}

	@Test
	public void meetingsSecondPage() throws Exception {
		String user = E3TestServer.addUser("mob17page");
		Browser admin = new Browser().logon("admin", "000000");
		String room = admin.post("/meet.do?op=newMeetRoom", "fname", "m17room2", "seats", "5");
		for (int i = 1; i <= 2; i++) {
			assertEquals("success", admin.post("/meet.do?op=saveMeet", "fid", UUID.randomUUID().toString(), "roomId", room, "masterId", "admin",
					"userIds", user, "fname", "m17page" + i, "startTime", "2030-01-0" + i + " 09:00:00", "endTime", "2030-01-0" + i + " 10:00:00", "ftype", "3"));
		}
		// With two meetings, start=1 asks for the later page; splitting on the name counts exactly
		// one entry there.
		String page = m("/mobMeet.mo?op=meeting", "server_nonce", user, "start", "1");
		assertEquals(page, 1, page.split("fname:\"m17page").length - 1);
	}

	@Test
	public void workflowOnThePhone() throws Exception {
		// Four random characters keep user names unique across runs on the same database.
		String sfx = UUID.randomUUID().toString().substring(0, 4);
		String initiator = E3TestServer.addUser("mi" + sfx);
		String a = E3TestServer.addUser("ma" + sfx), b = E3TestServer.addUser("mb" + sfx), c = E3TestServer.addUser("mc" + sfx);
		// sendFlow starts a flow from the initiator to a, and task gives the id of a's owner
		// record for that flow.
		String wf = SparkWebTest.sendFlow("mi" + sfx, a);
		String owner = SparkWebTest.task(wf, a);
		String list = m("/mobWorkflow.mo?op=process", "server_nonce", a);
		assertTrue(list, list.contains("{wfId:\"" + wf + "\",ownerId:\"" + owner + "\",fname:\"flow17\""));
		String detail = m("/mobWorkflow.mo?op=processdetail", "server_nonce", a, "wfId", wf, "ownerId", owner);
		assertTrue(detail, detail.startsWith("{head:{type:\"process_detail\",status:\"1\"") && detail.contains("审批中"));
		assertEquals(failed("process_detail", "查看流程详细失败"), m("/mobWorkflow.mo?op=processdetail", "server_nonce", a, "wfId", "none"));
		String all = m("/mobWorkflow.mo?op=findAllHrUser", "server_nonce", a);
		assertTrue(all, all.contains("\"fname\":\"mb" + sfx + "\""));

		new Browser().logon("mb" + sfx, "000000"); // reminders are kept for users who are on line
		assertEquals("success", m("/mobWorkflow.mo?op=workflowForward", "server_nonce", a, "wfId", wf, "ownerId", owner,
				"toUserId", b, "answerContent", "look"));
		String forwarded = SparkWebTest.task(wf, b);
		// The reminder for b links to b's own new owner record, not to a's.
		assertTrue(new AttentionProxy().getCurAttention("1", b, a).getUrl().endsWith("&ownerId=" + forwarded));
		assertTrue(m("/mobWorkflow.mo?op=searchWfInstanceOwnerAddition", "server_nonce", b, "ownerId", forwarded).contains("isTransmit:\"true\""));
		assertEquals("success", m("/mobWorkflow.mo?op=workflowMailForward", "server_nonce", a, "wfId", wf, "toUserId", c, "mailForwardContent", "fyi"));
		assertEquals("success", m("/mobWorkflow.mo?op=workflowDeliver", "server_nonce", a, "wfId", wf, "ownerId", owner,
				"toUserId", c, "answerContent", "yours"));
		// Delivering hands a's owner record itself to c, whereas forwarding made a separate record
		// for b.
		assertEquals(c, new WorkflowProxy().getWfInstanceOwnerById(owner).getUserId());
		assertEquals("success", m("/mobWorkflow.mo?op=workflowAnswer", "server_nonce", c, "wfId", wf, "ownerId", owner,
				"isAgree", "true", "answerChief", "ok", "answerContent", "fine"));
		String seen = m("/mobWorkflow.mo?op=seeWorkflow", "server_nonce", initiator, "wfId", wf);
		// In the initiator's view the answer text is followed by <br/> and a date starting with
		// 20.
		assertTrue(seen, seen.contains("fine<br/>20"));

		String wf2 = SparkWebTest.sendFlow("mi" + sfx, a);
		assertEquals("success", m("/mobWorkflow.mo?op=workflowNeedRestart", "server_nonce", a, "ownerId", SparkWebTest.task(wf2, a), "answerContent", "redo"));
		// Asking for a restart leaves the second flow in status 6.
		assertEquals(6, new WorkflowProxy().getWfInstanceById(wf2).getFstatus().intValue());
	}

	@Test
	public void answerWithAnAmpersandIsShownAsText() throws Exception {
		String sfx = UUID.randomUUID().toString().substring(0, 4);
		String initiator = E3TestServer.addUser("mj" + sfx), a = E3TestServer.addUser("mk" + sfx);
		String wf = SparkWebTest.sendFlow("mj" + sfx, a);
		assertEquals("success", m("/mobWorkflow.mo?op=workflowAnswer", "server_nonce", a, "wfId", wf, "ownerId", SparkWebTest.task(wf, a),
				"isAgree", "true", "answerChief", "ok", "answerContent", "R&D"));
		String seen = m("/mobWorkflow.mo?op=seeWorkflow", "server_nonce", initiator, "wfId", wf);
		assertTrue(seen, seen.contains("R&amp;D<br/>20"));
	}

	@Test
	public void weekPlanCoordinationAndAttachment() throws Exception {
		String owner = E3TestServer.addUser("mob17plan");
		Browser planner = new Browser().logon("mob17plan", "000000");
		// The plan spans the current week's first and last day.
		String monday = CommonUtils.getFirstDayOfWeek(), sunday = CommonUtils.getLastDayOfWeek();
		assertEquals("success", planner.post("/weekplan.do?op=saveOrSendWeekPlan", "unitId", "0", "type", "0",
				"startDate", monday, "endDate", sunday, "weekPlanItems", ""));
		// searchWeekPlan answers with the planner's plan, and field takes its planId.
		String plan = field(planner.post("/weekplan.do?op=searchWeekPlan"), "planId");
		planner.post("/weekplan.do?op=addOrUpdateExceptionPlan", "planId", plan, "content", "work", "result", "done",
				"startDate", monday, "endDate", sunday, "process", "0");
		String shown = m("/mobPlan.mo?op=searchWeekPlanByFid", "server_nonce", owner, "fid", plan);
		assertTrue(shown, shown.contains("workContent:\"work\",workResult:\"done\""));
		// admin does not own the plan, so the phone answer is the bare word failed.
		assertEquals("failed", m("/mobPlan.mo?op=searchWeekPlanByFid", "server_nonce", "admin", "fid", plan));

		Browser admin = new Browser().logon("admin", "000000");
		// The answer begins with the new item's 36-character id.
		String coord = admin.post("/coordinator.do?op=saveCoordinator", "action", "insert", "fname", "m17coord", "userids", "admin").substring(0, 36);
		// No server_nonce is sent; the show answer is looked up by fid alone.
		shown = m("/mobCoord.mo?op=toCoordShow", "fid", coord);
		assertTrue(shown, shown.startsWith("{fid:\"" + coord + "\",fname:\"m17coord\""));

		// upload answers with eight characters before the accessory id, which substring(8) drops.
		String accessory = SparkWebTest.upload(coord, "m17.txt", "phone file".getBytes(StandardCharsets.UTF_8)).substring(8);
		// The download answer is the file's bytes as text.
		assertEquals("phone file", m("/mobAttach.mo?op=down", "attach_id", accessory));
	}
}

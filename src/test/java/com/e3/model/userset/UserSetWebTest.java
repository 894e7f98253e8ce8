/*
 * Exercises the personal-settings web actions as a logged-on user sees them: password change, head
 * image, profile and phone lists, delegation to another user, SMS subscription, CRM login,
 * personal groups and the home-page panels. Each test creates its own users through E3TestServer
 * and drives the server with Browser sessions. It then checks the answers either as raw text or
 * through HrCache and the proxies that read the stored data. Steps within a test depend on earlier
 * ones, such as the password changing before the second logon or a group existing before members
 * are added.
 */
package com.e3.model.userset;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.config.ServerConfig;
import com.e3.model.hr.HrCache;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;

public class UserSetWebTest {

	/**
	 * Every user-settings action is this path followed by an op name.
	 */
	private static final String OP = "/userset.do?op=";

	/**
	 * Returns the first capture group of pattern. The lazy prefix and greedy suffix, with (?s)
	 * letting both span lines, are replaced by group 1, so for page a<dd id="fid">42<b and pattern
	 * <dd id="fid">([^<]*)< the result is 42. If the pattern does not match, replaceAll leaves the
	 * page unchanged and the whole page is returned.
	 */
	private static String field(String page, String pattern) {
		return page.replaceAll("(?s).*?" + pattern + ".*", "$1");
	}

	@Test
	public void passwordProfileDelegationSmsAndLinks() throws Exception {
		String meId = E3TestServer.addUser("us11a");
		String otherId = E3TestServer.addUser("us11b");
		Browser me = new Browser().logon("us11a", "000000");
		assertEquals("failed", me.post(OP + "checkOldPassword", "oldPassword", "1").trim());
		assertEquals("success", me.post(OP + "checkOldPassword", "oldPassword", "000000").trim());
		assertEquals("failed", me.post(OP + "changePassword", "oldPassword", "1", "newPassword", "111111").trim());
		assertEquals("success", me.post(OP + "changePassword", "oldPassword", "000000", "newPassword", "111111").trim());
		// A fresh logon with the new password proves that the change was stored.
		new Browser().logon("us11a", "111111");

		// the head image is the person's last upload; the page ends each phone list with a separator
		assertEquals("failed", me.get(OP + "getImg").trim());
		AccessoryBase image = new AccessoryBase();
		image.setFid(UUID.randomUUID().toString());
		image.setRelateId(meId);
		image.setFilePath("/e3/uploads/2026-01-01/me.png");
		image.setIsDel(false);
		// The accessory row is written straight through UploadProxy, tying the file path to this
		// person's id, and getImg then answers a ShowPic URL whose path has lost its leading /e3/
		// part.
		new UploadProxy().saveAccessory(image);
		assertEquals("/servlet/ShowPic?filePath=uploads/2026-01-01/me.png", me.get(OP + "getImg").trim());
		// The file itself must exist under the test server home for ShowPic to stream its content.
		FileUtils.writeStringToFile(new File(E3TestServer.home, "uploads/2026-01-01/me.png"), "png", "UTF-8");
		assertEquals("png", me.get("/servlet/ShowPic?filePath=uploads/2026-01-01/me.png"));
		// A path that climbs with ../ must not reach the web application's own web.xml.
		assertFalse(me.get("/servlet/ShowPic?filePath=../ROOT/WEB-INF/web.xml").contains("<web-app"));
		// Both phone lists end with a comma, and the settings page shows them without an empty
		// last entry, so 010-1,010-2, becomes [010-1, 010-2].
		assertEquals("success", me.post(OP + "changeUserInfo", "fname", "安", "qq", "1", "msn", "m", "officePhone",
				"010-1,010-2,", "mobilePhone", "139,", "email", "a@b.c", "birthday", "2000-01-01", "signingMessages", "hi").trim());
		has(me.get(OP + "toUserSet"), "<dd id=\"officePhoneList\">[010-1, 010-2]</dd>", "<dd id=\"mobilePhonelist\">[139]</dd>");
		// The cache already holds the new name once the save answers.
		assertEquals("安", HrCache.getInstance().getUser(meId).getFname());
		assertEquals("/servlet/ShowPic?filePath=uploads/2026-01-01/me.png",
				new UserSetProxy().getHrUserExtById(meId).getImageUrl());

		// The last key has no value here, and concat supplies the delegate's id, so one array
		// serves both the refused self-delegation and the accepted one.
		String[] authorize = { "fid", "us11auth", "startTime", "2026-01-01", "endTime", "2030-01-01", "authorizedUserId" };
		assertEquals("failed", me.post(OP + "saveAuthorize", concat(authorize, meId)).trim());
		assertEquals("success", me.post(OP + "saveAuthorize", concat(authorize, otherId)).trim());
		has(me.get(OP + "getAuthorizeList"), "authorizedName:\"us11b\",startDate:\"2026-01-01\",endDate:\"2030-01-01\",isEnd:\"委托中\"");
		has(me.get(OP + "toUserSet"), "<dd id=\"authorizedName\">us11b</dd>");
		assertEquals("success", me.post(OP + "stopAuthorize", "fid", "us11auth").trim());
		has(me.get(OP + "getAuthorizeList"), "isEnd:\"已结束\"");

		// With no subscription saved the answer is all, and the second save replaces the first,
		// leaving only 4.
		assertEquals("all", me.get(OP + "getSmsSet").trim());
		assertEquals("success", me.post(OP + "saveOrUpdateSmsRegist", "subscript", "19,4").trim());
		assertEquals("success", me.post(OP + "saveOrUpdateSmsRegist", "subscript", "4").trim());
		assertEquals("4", me.get(OP + "getSmsSet").trim());

		// The save answers the fid of the new CRM record, which initHrUserCRM lists and
		// delHrUserCRM removes, after which init answers an empty body.
		String crm = me.post(OP + "saveHrUserCRM", "crmURL", "http://crm", "crmUserId", "u1", "crmPwd", "p1").trim();
		has(me.get(OP + "initHrUserCRM"), "crmPwd:\"p1\"", "crmFid:\"" + crm + "\"");
		assertEquals("success", me.post(OP + "delHrUserCRM", "crmFid", crm).trim());
		assertEquals("", me.get(OP + "initHrUserCRM").trim());

		// The admin session sets the logo, and the value lands in the server configuration
		// property logo.
		assertEquals("success", new Browser().logon("admin", "000000").post(OP + "updateLogo", "url", "/logo.png").trim());
		assertEquals("/logo.png", ServerConfig.getProperty("logo"));
		File step = new File(ServerConfig.ROOTPATH, "step");
		FileUtils.writeStringToFile(new File(step, "OA.apk"), "apk", "UTF-8");
		FileUtils.writeStringToFile(new File(step, "CC.zip"), "zip", "UTF-8");
		// downloadAndroidApk serves OA.apk from the step folder even though apkName asks for
		// x.apk, and downloadSpark serves CC.zip.
		assertEquals("apk", me.get(OP + "downloadAndroidApk&apkName=x.apk"));
		assertEquals("zip", me.get(OP + "downloadSpark"));
	}

	@Test
	public void settingsOfAPersonWithoutPhones() throws Exception {
		E3TestServer.addUser("us11c");
		// A person who never saved phones still gets an empty list rather than a missing one.
		has(new Browser().logon("us11c", "000000").get(OP + "toUserSet"), "<dd id=\"officePhoneList\">[]</dd>");
	}

	/**
	 * Joins two arrays with head first, so a seven-element head plus one tail value gives eight
	 * elements, pairing the final key with its value.
	 */
	private static String[] concat(String[] head, String... tail) {
		String[] all = new String[head.length + tail.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	@Test
	public void personalGroups() throws Exception {
		String meId = E3TestServer.addUser("us11g");
		String otherId = E3TestServer.addUser("us11h");
		Browser me = new Browser().logon("us11g", "000000");
		String group = me.post(OP + "newPersonGroup", "fname", "同事").trim();
		assertEquals("success", me.post(OP + "updatePersonGroup", "fid", group, "fname", "项目组").trim());
		assertEquals("项目组", new UserSetProxy().getPersonGroupList(meId).get(0).getFname());
		// userIds is comma-separated, and the members get findex 0 and 1 in the order given, with
		// admin appearing under its display name.
		assertEquals("success", me.post(OP + "addPersonUser", "groupId", group, "userIds", otherId + ",admin").trim());
		String members = me.post(OP + "getUserList", "groupId", group);
		has(members, "userName:\"us11h\"", "findex:\"0\"", "userName:\"系统管理员\"", "findex:\"1\"");
		// field picks the fid of the member row that stands just before us11h.
		String other = field(members, "fid:\"([^\"]*)\",userName:\"us11h\"");
		// Moving us11h to findex 5 puts it after admin at findex 1, which the next regex checks by
		// order of appearance.
		assertEquals("success", me.post(OP + "orderPersonUser", "fid", other, "findex", "5").trim());
		assertTrue(me.post(OP + "getUserList", "groupId", group).matches("(?s).*系统管理员.*us11h.*"));
		assertEquals("success", me.post(OP + "deletePersonUser", "fids", other).trim());
		assertFalse(me.post(OP + "getUserList", "groupId", group).contains("us11h"));
		assertEquals("success", me.post(OP + "deletePersonGroup", "fid", group).trim());
		// Without a groupId, and with the only group gone, the list is empty.
		has(me.post(OP + "getUserList"), "datas:[]");
	}

	@Test
	public void portalPanels() throws Exception {
		String meId = E3TestServer.addUser("us11p");
		Browser me = new Browser().logon("us11p", "000000");
		Browser admin = new Browser().logon("admin", "000000");
		// The new-mail page already carries the fid that the mail must be saved under.
		String mail = field(admin.get("/inmail.do?op=toNewInMail"), "<dd id=\"fid\">([^<]*)<");
		assertEquals("success", admin.post("/inmail.do?op=saveOrSendInMail", "fid", mail, "status", "2", "isSaveOutVolver",
				"true", "isImportant", "false", "recieveFlag", "true", "recieverIds", meId + ",", "recieverNames", "us11p",
				"ftitle", "周报", "content", "<p>内容</p>").trim());
		assertEquals("success", admin.post("/ebb.do?op=saveEbb", "fid", UUID.randomUUID().toString(), "ebbTitle", "停电通知",
				"content", "c", "ftype", "2", "issueUnitId", "0", "inceptUserIds", meId + ",", "hasAccessory", "false",
				"saveType", "issue").trim());
		String room = admin.post("/meet.do?op=meetRoomOperate", "state", "new", "fname", "us11room", "findex", "1").trim();
		String meet = field(admin.get("/meet.do?op=newMeetSecond&roomId=" + room), "<dd id=\"meetId\">([^<]*)<");
		// Tomorrow's date, so the meeting has not yet taken place when the panels are read.
		String day = DateFormatUtils.format(DateUtils.addDays(new Date(), 1), "yyyy-MM-dd");
		assertEquals("success", admin.post("/meet.do?op=saveMeet", "fid", meet, "roomId", room, "masterId", "admin",
				"userIds", meId, "fname", "周会", "startTime", day + " 09:00:00", "endTime", day + " 10:00:00", "memo", "m",
				"ftype", "3").trim());
		assertEquals("success", admin.post("/news.do?op=saveOrUpdateNew", "fid", UUID.randomUUID().toString(), "fname",
				"新品发布", "content", "c", "ftype", "1", "issueUnit", "0", "hasAccessory", "false", "introduce", "i",
				"status", "2").trim());
		String poll = field(admin.get("/poll.do?op=newPoll"), "<dd id=\"pollId\">([^<]*)<");
		assertEquals("success", admin.post("/poll.do?op=savePoll", "pollId", poll, "pollUsers", meId, "issueDate",
				"2026-01-01", "endDate", "", "pollType", "1", "unitId", "0", "memo", "", "pollItemsValue", "颜色/02/0红|蓝|",
				"saveType", "2", "pollName", "午餐").trim());
		assertEquals("success", admin.post("/poll.do?op=publicPoll", "fid", poll).trim());

		has(me.get("/layoutwork.do?op=toMyWork"), "?op=toMyWork</p>");
		String work = "/layoutwork.do?op=getMyWork&workType=";
		has(me.get(work + "inmail"), "inmailcount:\"1\"", "ftitle:\"周报\"");
		has(me.get(work + "ebb"), "count:\"1\"", "fname:\"停电通知\"", "hasRead:\"false\"");
		has(me.get(work + "poll"), "count:\"1\"", "pollName:\"午餐\"", "userName:\"admin\"", "unitName:\"公司\"");
		has(me.get(work + "news"), "count:\"1\"", "fname:\"新品发布\"");
		has(me.get(work + "meet"), "count:\"1\"", "fname:\"周会\"", "roomName:\"us11room\"", "state:\"2\"", "hasReturn:\"false\"");
		String[] panels = { "mail", "mailList", "joinmeet", "meetList", "meetreport", "meetreportList", "note", "noteList",
				"knowledge", "articlesList", "coordinator", "coordinatorList", "schedule", "scheduleList",
				"weekplan", "weekPlanList" };
		// The array holds pairs, so i steps by two: for i equal to 0 the panel mail must report
		// count 0 and a mailList object.
		for (int i = 0; i < panels.length; i += 2) {
			has(me.get(work + panels[i]), "count:\"0\"", panels[i + 1] + ":{");
		}
		has(me.get("/layoutwork.do?op=getNewsList"), "新品发布");
		has(me.get("/layoutwork.do?op=getEbbList"), "停电通知[公司]");
		has(me.get("/layoutwork.do?op=getinMailList"), "周报</a></td><td>系统管理员");
		has(me.get("/layoutwork.do?op=getPollList"), "<td align='left'>午餐</td><td>公司</td>");
		has(me.get("/layoutwork.do?op=getWeekPlanList"), "暂无周计划!");
		has(me.get("/layoutwork.do?op=getMeetList"), "周会</a></td><td>" + day + " 09:00</td><td>未召开");
		has(me.get("/layoutwork.do?op=getMailList"), "未设置外部邮件!");
		has(me.get("/layoutwork.do?op=getKnowledgeList"), "暂无知识库");
	}

	@Test
	public void mailTitleWithAnAmpersandOnTheHomePage() throws Exception {
		String meId = E3TestServer.addUser("us11m");
		Browser admin = new Browser().logon("admin", "000000");
		String mail = field(admin.get("/inmail.do?op=toNewInMail"), "<dd id=\"fid\">([^<]*)<");
		assertEquals("success", admin.post("/inmail.do?op=saveOrSendInMail", "fid", mail, "status", "2", "isSaveOutVolver",
				"true", "isImportant", "false", "recieveFlag", "true", "recieverIds", meId + ",", "recieverNames", "us11m",
				"ftitle", "研发&测试", "content", "<p>内容</p>").trim());
		// The ampersand in the title must come back HTML-escaped as &amp; in the home-page mail
		// list.
		has(new Browser().logon("us11m", "000000").get("/layoutwork.do?op=getinMailList"), "研发&amp;测试</a>");
	}
}

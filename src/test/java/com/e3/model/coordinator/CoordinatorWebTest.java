/*
 * Walks the coordination module over the web as fresh users. The first test covers an item with
 * its steps, answers and files, from creation through finishing to deletion. The second covers the
 * manager-page lists and show pages for mail, bulletins, news and meetings made through their own
 * modules. Item counts are read from the coordinatorListNumber element of the list pages, and id
 * checks that an answer is a new record id before passing it on.
 */
package com.e3.model.coordinator;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.inmail.InMailProxy;

public class CoordinatorWebTest {

	private static String id(String answer) {
		// Accepts only 36 characters of hex digits and dashes, so an error answer fails here with
		// its text as the message.
		assertTrue(answer, answer.matches("[0-9a-f-]{36}"));
		return answer;
	}

	@Test
	public void itemsStepsAnswersAndFiles() throws Exception {
		E3TestServer.addUser("c14a");
		String bobId = E3TestServer.addUser("c14b");
		Browser alice = new Browser().logon("c14a", "000000");
		Browser bob = new Browser().logon("c14b", "000000");
		String op = "/coordinator.do?op=";

		has(alice.get(op + "toCoordinatorList"), "<dd id=\"coordinatorListNumber\">0</dd>");
		// insert answers with the new item's id; bob is its related user.
		String item = id(alice.post(op + "saveCoordinator", "action", "insert", "fname", "筹备年会", "userids", bobId).trim());
		assertEquals("success", alice.post(op + "saveCoordinator", "action", "modify", "fid", item, "fname", "年会").trim());
		has(alice.get(op + "toCoordinatorList"), "<dd id=\"coordinatorListNumber\">1</dd>");
		// bob sees the renamed item because he is its related user.
		has(bob.post(op + "getCoordinatorBaseListOnManagerPage"), "resultCount:\"1\"", "fname:\"年会\"");
		has(bob.post(op + "getCoordinatorBaseOnManagerPage", "fid", item), "createrName:\"c14a\"", "relateUserNames:\"c14b\"");
		has(alice.get(op + "toCoordinatorShow&fid=" + item), "<dd id=\"coordinatorBase\">{fid=" + item);
		has(alice.get(op + "toCoordShow&fid=" + item), "<dd id=\"fid\">" + item + "</dd>");

		// Shared insert parameters for steps; concat appends each step's own name.
		String[] step = { "action", "insert", "coordinationid", item, "isfinish", "false" };
		// The quotes in this name come back as &quot; in the step list.
		String first = id(alice.post(op + "saveCoordinatorStep", concat(step, "fname", "订\"场地\"")).trim());
		String second = id(alice.post(op + "saveCoordinatorStep", concat(step, "fname", "发通知")).trim());
		// The first inserted step has findex 1.
		has(alice.post(op + "getCoordinatorStepListOnManagerPage", "coordinationid", item),
				"{steps:[{fid:\"" + first + "\",fname:\"订&quot;场地&quot;\"", "findex:\"1\"");
		// stepids gives the new order, second before first, which the next list shows.
		assertEquals("success", alice.post(op + "saveCoordinatorStepOrder", "coordinationid", item, "stepids", second + "," + first).trim());
		has(alice.post(op + "getCoordinatorStepListOnManagerPage", "coordinationid", item), "{steps:[{fid:\"" + second + "\"");
		assertEquals("success", alice.post(op + "saveCoordinatorStep", "action", "finish", "fid", first, "isfinish", "true").trim());

		String answer = id(bob.post(op + "saveCoordinatorAnswer", "coordinationid", item, "stepid", first, "answermemo", "已订").trim());
		// Alice's reply names bob's answer as its parent.
		id(alice.post(op + "saveCoordinatorAnswer", "coordinationid", item, "stepid", first, "answermemo", "好", "answerparentid", answer).trim());
		// An answer with neither item nor step still returns success.
		assertEquals("success", alice.post(op + "saveCoordinatorAnswer", "answermemo", "无步骤").trim());
		has(alice.post(op + "getCoordinatorAnswerListOnManagerPage", "coordinationid", item, "stepid", first),
				"answermemo:\"已订\"", "answerusername:\"c14b\"", "answerparentid:\"" + answer + "\"");
		has(alice.post(op + "searchCoordinator"), "fname:\"年会\"", "answermemo:\"好\"");
		// After bob's answer is deleted the list is empty, so the reply that named it as parent is
		// not listed either.
		assertEquals("success", alice.post(op + "deleteCoordinatorAnswer", "fid", answer).trim());
		assertEquals("{answers:[]}", alice.post(op + "getCoordinatorAnswerListOnManagerPage", "coordinationid", item, "stepid", first).trim());

		// fileids k1,k2 give two accessory rows, one per file id.
		assertEquals("success", alice.post(op + "saveCoordinatorAccessory", "coordinationid", item, "stepid", first,
				"refermemo", "见附件", "fileids", "k1,k2", "filetype", "2").trim());
		String files = alice.post(op + "getCoordinatorAccessoryListOnManagerPage", "coordinationid", item, "stepid", first);
		has(files, "fileid:\"k1\"", "fileid:\"k2\"", "refername:\"c14a\"");
		// Deletes the first listed accessory by its fid, leaving one fileid.
		assertEquals("success", alice.post(op + "deleteCoordinatorAccessory", "fid", files.replaceAll("(?s).*?fid:\"([^\"]*)\".*", "$1")).trim());
		assertEquals(1, alice.post(op + "getCoordinatorAccessoryListOnManagerPage", "coordinationid", item, "stepid", first).split("fileid").length - 1);
		assertEquals("{accessorys:[]}", alice.post(op + "getCoordinatorAccessoryList", "coordinationid", item, "stepid", first).trim());
		assertEquals("success", alice.post(op + "deleteCoordinatorStep", "fid", second).trim());

		// Finishing moves the item from the open list (count 0) to history (count 1); deleting it
		// then empties history.
		assertEquals("success", alice.post(op + "saveCoordinator", "action", "finish", "fid", item, "isfinish", "true", "finishmemo", "办完").trim());
		has(alice.get(op + "toCoordinatorList"), "<dd id=\"coordinatorListNumber\">0</dd>");
		has(alice.get(op + "toCoordinatorListHistory"), "<dd id=\"coordinatorListNumber\">1</dd>");
		has(alice.post(op + "getCoordinatorBaseListOnManagerPage", "isfinish", "1"), "fname:\"年会\"");
		assertEquals("success", alice.post(op + "deleteCoordinator", "fid", item).trim());
		has(alice.get(op + "toCoordinatorListHistory"), "<dd id=\"coordinatorListNumber\">0</dd>");
	}

	@Test
	public void otherModulesOnTheManagerPage() throws Exception {
		String carolId = E3TestServer.addUser("c14c");
		String danId = E3TestServer.addUser("c14d");
		Browser carol = new Browser().logon("c14c", "000000");
		Browser dan = new Browser().logon("c14d", "000000");
		String op = "/coordinator.do?op=";

		// The new-mail page supplies the mail's fid in a dd element.
		String mail = carol.get("/inmail.do?op=toNewInMail").replaceAll("(?s).*<dd id=\"fid\">([^<]*)<.*", "$1");
		assertEquals("success", carol.post("/inmail.do?op=saveOrSendInMail", "fid", mail, "status", "2", "isSaveOutVolver", "true",
				"isImportant", "false", "recieveFlag", "true", "recieverIds", danId + ",", "recieverNames", "c14d",
				"ftitle", "周报", "content", "<p>内容</p>").trim());
		has(dan.post(op + "getInMailBaseListReceivedOnManagerPage"), "fname:\"周报\"", "resultCount:\"1\"");
		has(carol.post(op + "getInMailBaseListSendedOnManagerPage"), "fname:\"周报\"", "resultCount:\"1\"");
		InMailProxy inMail = new InMailProxy();
		// The proxies look up the receiver's and sender's records of the mail, whose fids open the
		// show pages.
		has(dan.get(op + "toInmailInShow&fid=" + inMail.getInMailInVolverByMUId(mail, danId).getFid()), "<dd id=\"inMailInVolver\">");
		has(carol.get(op + "toInmailOutShow&fid=" + inMail.getInMailOutVolverByMailId(mail).get(0).getFid()), "<dd id=\"inMailOutVolver\">");

		String ebb = UUID.randomUUID().toString();
		assertEquals("success", carol.post("/ebb.do?op=saveEbb", "fid", ebb, "ebbTitle", "停电通知", "content", "c", "ftype", "2",
				"issueUnitId", "0", "inceptUserIds", danId + ",", "hasAccessory", "false", "saveType", "issue").trim());
		has(dan.post(op + "getEbbBaseListOnManagerPage"), "fname:\"停电通知\"", "issueUnit:\"公司\"");
		has(dan.get(op + "toEbbShow&fid=" + ebb), "<dd id=\"ebbBase\">{fid=" + ebb);
		String news = UUID.randomUUID().toString();
		assertEquals("success", carol.post("/news.do?op=saveOrUpdateNew", "fid", news, "fname", "新品发布", "content", "c", "ftype", "1",
				"issueUnit", "0", "hasAccessory", "false", "introduce", "i", "status", "2").trim());
		has(dan.post(op + "getNewsBaseListOnManagerPage"), "fname:\"新品发布\"");
		has(dan.get(op + "toNewsShow&fid=" + news), "<dd id=\"newBase\">");

		Browser admin = new Browser().logon("admin", "000000");
		// meetRoomOperate with state new answers with the room's id.
		String room = admin.post("/meet.do?op=meetRoomOperate", "state", "new", "fname", "c14室", "findex", "c14").trim();
		String meet = UUID.randomUUID().toString();
		assertEquals("success", carol.post("/meet.do?op=saveMeet", "fid", meet, "roomId", room, "masterId", carolId, "userIds", danId,
				"fname", "评审会", "startTime", "2030-03-04 09:00:00", "endTime", "2030-03-04 10:00:00", "ftype", "3").trim());
		has(carol.post(op + "getMeetListOnManagerPage"), "fname:\"评审会\"", "roomName:\"c14室\"", "masterName:\"c14c\"");
		has(dan.get(op + "toMeetShow&fid=" + meet), "<dd id=\"masterName\">c14c</dd>");

		// dan has none of these records, so each list reports zero results.
		for (String list : new String[] { "getRuleBaseListOnManagerPage", "getKnowledgeListOnManagerPage",
				"getWeekplanListOnManagerPage", "getTaskWorkflowList" }) {
			has(dan.post(op + list), "resultCount:\"0\"");
		}
		// An unknown week plan fid shows the failure page.
		has(dan.get(op + "toWeekPlanShow&fid=none"), "操作失败");
	}

	private static String[] concat(String[] a, String... b) {
		// Copies a and appends b after it, leaving both inputs unchanged.
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}

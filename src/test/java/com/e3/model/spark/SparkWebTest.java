/*
 * Tests the IM client's endpoints under /spark.t, mostly from a Browser that is not logged on,
 * where a tid or userId parameter names the acting user. The public helpers build fixtures: upload
 * posts a hand-made multipart body, sendFlow creates a one-approver flow template through the
 * admin screens and sends a flow of it, and task finds a user's open owner record. The tests cover
 * mail, schedule and files, workflow actions, and logon links, including a DES-encrypted op
 * parameter that the server decrypts and redirects to.
 */
package com.e3.model.spark;

import static com.e3.E3TestServer.dd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.manager.LogonManager;
import com.e3.utils.DESCoder;
import com.e3.mobile.MobileWebTest;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.manager.UploadProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.InMailInVolver;
import com.e3.orm.e3.WfInstanceOwner;

public class SparkWebTest {

	/** Uploads one file as the IM client's upload page posts it; answers "success,<accessory id>". */
	public static String upload(String relateId, String name, byte[] data) throws Exception {
		// E3TestServer.start() is used as the base URL prefix of the server.
		HttpURLConnection c = (HttpURLConnection) new URL(E3TestServer.start() + "/spark.t?op=uploadFile&relateId=" + relateId).openConnection();
		c.setDoOutput(true);
		// The body is written by hand with the boundary b17: one part named file, then the closing
		// delimiter. The file bytes must not contain "--b17", or the part would end early.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b17");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--b17\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			out.write("\r\n--b17--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// Reading the input stream sends the request and returns the server's answer as text.
		return IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8);
	}

	/**
	 * A one-node template whose approvers are the given users, and a flow of it sent by the
	 * initiator (an account); answers the flow id.
	 */
	public static String sendFlow(String initiator, String approverIds) throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		// Each call creates a new type, form and template, so calling sendFlow repeatedly adds
		// more of them.
		String type = admin.post("/flowset.do?op=newWfType", "fname", "t17", "fmemo", "");
		String form = admin.post("/flowform.do?op=saveForm", "action", "insert", "fname", "f17", "html", "<input fieldname=\"d\"/>");
		String mod = UUID.randomUUID().toString();
		admin.post("/flowset.do?op=saveStepOne", "fId", mod, "caption", "c17", "wfType", type, "wfPage", form, "wfMemo", "");
		String first = admin.post("/flowset.do?op=saveFirstNode", "fId", mod, "userlist", "");
		// The node ids for the single approval node are cut out of saveFirstNode's answer with
		// regexes. Its approvers are approverIds, with the oneSign audit type and an answer period
		// of 3.
		admin.post("/flowset.do?op=saveWfNode", "fId", mod, "nodeName", "n17", "preNodeID", first.replaceAll(".*preNodeId:'([^']*)'.*", "$1"),
				"currNodeID", first.replaceAll(".*currNodeId:'([^']*)'.*", "$1"), "answerDate", "3", "auditUser", "users",
				"selectUser", approverIds, "auditType", "oneSign");
		admin.post("/flowset.do?op=finishedTest", "wfModuleId", mod);
		String wf = UUID.randomUUID().toString();
		// The initiator sends from their own logged-on session, and the answer is compared without
		// trimming.
		assertEquals("success", new Browser().logon(initiator, "000000").post("/workflow.do?op=sendWorkflow", "wfId", wf,
				"wfModuleId", mod, "unitId", "0", "fname", "flow17", "content", "<input fieldname=\"d\" value=\"2\"/>", "formId", form,
				"importanceDegree", "1", "hasAccessory", "false"));
		return wf;
	}

	/** The task (owner id) of the user in the flow. */
	public static String task(String wf, String userId) throws Exception {
		// Answers the first owner record of the user whose nodeStatus is 0, or null when there is
		// none, for example after the user has answered.
		for (WfInstanceOwner owner : new WorkflowProxy().getWfInstanceOwnerByWfId(wf)) {
			if (owner.getUserId().equals(userId) && owner.getNodeStatus() == 0) {
				return owner.getFid();
			}
		}
		return null;
	}

	@Test
	public void mailFromTheImClient() throws Exception {
		String to = E3TestServer.addUser("spark17mail");
		Browser spark = new Browser();
		String page = spark.get("/spark.t?op=newSparkMail&tid=admin&userIds=" + to);
		assertEquals("spark17mail", dd(page, "userNames"));
		String mail = dd(page, "fid");
		// status 2 sends the mail, with the receiver given by id and name. The receiver's copy is
		// then looked up by mail and user.
		assertEquals("success", spark.post("/spark.t?op=saveOrSendInMail", "tid", "admin", "fid", mail, "status", "2",
				"ftitle", "s17", "content", "hello", "recieverIds", to, "recieverNames", "spark17mail", "isSaveOutVolver", "true"));
		InMailInVolver in = new InMailProxy().getInMailInVolverByMUId(mail, to);
		page = spark.get("/spark.t?op=seeSparkMailInVolver&userId=" + to + "&fid=" + mail);
		assertEquals(to, dd(page, "tid"));
		// Opening the receiver's copy through the IM page marks it as read.
		assertTrue(new InMailProxy().getInMailInVolverById(in.getFid()).getHasRead());

		page = spark.get("/spark.t?op=toAnswerInMail&tid=" + to + "&fid=" + in.getFid());
		assertEquals(in.getFid(), dd(page, "parentId"));
		page = spark.get("/spark.t?op=toAnswerInMailAll&tid=" + to + "&fid=" + in.getFid());
		assertEquals("2", dd(page, "inMailType"));
		// The forward and delete calls pass the receiver copy's id followed by ":2".
		page = spark.get("/spark.t?op=toForwordInMail&tid=" + to + "&fid=" + in.getFid() + ":2");
		assertEquals(to, dd(page, "tid"));
		assertEquals("success", spark.post("/spark.t?op=answerInMail", "tid", to, "fid", UUID.randomUUID().toString(),
				"inMailType", "2", "parentId", in.getFid(), "ftitle", "re", "content", "answer", "recieverIds", "admin",
				"recieverNames", "系统管理员"));
		assertEquals("success", spark.post("/spark.t?op=speedAnswerInMail", "tid", to, "fid", in.getFid(), "answerContent", "quick"));
		// The reply and the quick answer leave the original mail's content unchanged.
		assertEquals("hello", new InMailProxy().getInMailInVolverById(in.getFid()).getInMailBase().getContent());
		// Deletion is two-step: the first call sets isDel and the second sets isRealDel on the
		// same copy.
		assertEquals("success", spark.post("/spark.t?op=deleteInMailBase", "tid", to, "fid", in.getFid() + ":2"));
		assertTrue(new InMailProxy().getInMailInVolverById(in.getFid()).getIsDel());
		assertEquals("success", spark.post("/spark.t?op=realDelInMail", "tid", to, "fid", in.getFid() + ":2"));
		assertTrue(new InMailProxy().getInMailInVolverById(in.getFid()).getIsRealDel());
	}

	@Test
	public void scheduleAndFiles() throws Exception {
		Browser spark = new Browser();
		assertEquals("admin", dd(spark.get("/spark.t?op=showSparkScheduler&userId=admin&selfFlag=true"), "userId"));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The event is created through the mobile endpoint and then read back through the IM
		// scheduler XML for today's range.
		MobileWebTest.m("/mobSchedule.mo?op=eventadd", "server_nonce", "admin", "fname", "s17event", "startDate", today, "endDate", today);
		String xml = spark.get("/spark.t?op=actionSchedulerDispatcher&userId=admin&selfFlag=true&startTime=" + today + "&endTime=" + today);
		assertTrue(xml, xml.startsWith("<?xml version='1.0' encoding='utf-8' ?><data><event ") && xml.contains("<text><![CDATA[s17event]]></text>"));

		String relate = UUID.randomUUID().toString();
		assertEquals(relate, dd(spark.get("/spark.t?op=sparkupload&fid=" + relate), "fid"));
		String answer = upload(relate, "a.txt", "file body".getBytes(StandardCharsets.UTF_8));
		assertTrue(answer, answer.startsWith("success,"));
		// "success," is 8 characters long, so substring(8) leaves the accessory id.
		String accessory = answer.substring(8);
		assertEquals("file body", spark.get("/spark.t?op=downloadFile&accessoryId=" + accessory));
		assertEquals("success", spark.get("/spark.t?op=removeFile&accessoryId=" + accessory));
		assertTrue(new UploadProxy().getAccessorys(relate).isEmpty());
		// 1024 × 1024 zero bytes make 1,048,576 bytes; divided by 1024 twice that is 1.00, stored
		// as "1.00MB".
		upload(relate, "b.bin", new byte[1024 * 1024]);
		assertEquals("1.00MB", new UploadProxy().getAccessorys(relate).get(0).getFsize());
	}

	@Test
	public void workflowFromTheImClient() throws Exception {
		String sfx = UUID.randomUUID().toString().substring(0, 4);
		String initiator = E3TestServer.addUser("si" + sfx);
		// Only a is the approver; b and c receive the task later by forwarding and delivery.
		String a = E3TestServer.addUser("sa" + sfx), b = E3TestServer.addUser("sb" + sfx), c = E3TestServer.addUser("sc" + sfx);
		Browser spark = new Browser();
		String wf = sendFlow("si" + sfx, a);
		String owner = task(wf, a);
		String page = spark.get("/spark.t?op=toWorkflowManager&ownerId=" + owner + "&tid=" + a);
		assertEquals("c17", dd(page, "wfCaption"));
		assertEquals(a, dd(page, "tid"));
		String node = new WorkflowProxy().getWfInstanceOwnerById(owner).getNodeId();
		new Browser().logon("sb" + sfx, "000000"); // reminders are kept for users who are on line
		assertEquals("success", spark.post("/spark.t?op=workflowForward", "tid", a, "wfId", wf, "ownerId", owner, "nodeId", node,
				"toUserId", b, "forwardContent", "look"));
		String forwarded = task(wf, b);
		// Forwarding gives b a new owner record, and b's reminder from a links to that record's
		// id.
		assertTrue(new AttentionProxy().getCurAttention("1", b, a).getUrl().endsWith("&ownerId=" + forwarded));
		assertTrue(spark.post("/spark.t?op=searchWfInstanceOwnerAddition", "ownerId", forwarded).contains("isTransmit:\"true\""));
		assertEquals("success", spark.post("/spark.t?op=workflowMailForward", "tid", a, "wfId", wf, "ownerId", owner,
				"toUserId", c, "mailForwardContent", "fyi"));
		assertEquals("success", spark.post("/spark.t?op=workflowDeliver", "tid", a, "wfId", wf, "ownerId", owner,
				"toUserId", c, "deliverContent", "yours"));
		// Delivering hands the original owner record itself over to c, so c answers it below, and
		// a second answer is refused with hasAnswered.
		assertEquals(c, new WorkflowProxy().getWfInstanceOwnerById(owner).getUserId());
		assertEquals("success", spark.post("/spark.t?op=workflowOwnerFeedback", "tid", initiator, "ownerId", owner, "content", "thanks"));
		assertTrue(spark.post("/spark.t?op=searchOwnerFeedback", "ownerId", owner).contains("feedbackContent:\"thanks\""));
		assertEquals("success", spark.post("/spark.t?op=workflowAnswer", "tid", c, "wfId", wf, "ownerId", owner,
				"isAgree", "true", "answerChief", "ok", "answerContent", "fine"));
		assertEquals("hasAnswered", spark.post("/spark.t?op=workflowAnswer", "tid", c, "wfId", wf, "ownerId", owner, "isAgree", "true"));

		String wf2 = sendFlow("si" + sfx, a);
		assertEquals("success", spark.post("/spark.t?op=workflowNeedRestart", "tid", a, "ownerId", task(wf2, a), "content", "redo"));
		// After a needRestart request the flow instance's fstatus is 6.
		assertEquals(6, new WorkflowProxy().getWfInstanceById(wf2).getFstatus().intValue());
		assertEquals("success", spark.post("/spark.t?op=checkVoucher", "wfid", wf2));
		assertEquals("failed", spark.post("/spark.t?op=checkT6", "tid", a));
	}

	@Test
	public void logonLinkAndEncryptedOp() throws Exception {
		Browser b = new Browser();
		// A key made for admin logs the browser on without an error page, and the session can then
		// read the news list. An invalid key gets the expired-link message.
		String page = b.get("/l.s?a=" + LogonManager.getInstance().generateLogonKey("admin"));
		assertFalse(page, page.contains("此链接"));
		assertTrue(b.get("/news.do?op=toNewBaseList").contains("pageInfo"));
		assertTrue(new Browser().get("/l.s?a=bad").contains("此链接已失效，请手工登录"));
		String sfx = UUID.randomUUID().toString().substring(0, 4), other = E3TestServer.addUser("so" + sfx);
		E3TestServer.addUser("sl" + sfx);
		Browser user = new Browser().logon("sl" + sfx, "000000");
		// Calling sparkLogonForT6 for another account while logged on leaves the index page
		// showing the session's own account.
		user.get("/logon.do?op=sparkLogonForT6&account=so" + sfx + "&userId=" + other);
		assertTrue(user.get("/logon.do?op=index").contains("<p>sl" + sfx + " |"));
		assertTrue(new Browser().get("/spark.t?tid=admin").contains("此链接错误，请手工登录"));
		// The op string is DES-encrypted with the logon manager's key, Base64-encoded and
		// URL-encoded. Redirects are turned off so the Location header can show the decrypted
		// plain op.
		String op = Base64.encodeBase64String(DESCoder.encrypt("op=sparkupload&fid=x".getBytes(), LogonManager.getInstance().getDesKey()));
		HttpURLConnection c = (HttpURLConnection) new URL(E3TestServer.start() + "/spark.t?a=" + URLEncoder.encode(op, "UTF-8")).openConnection();
		c.setInstanceFollowRedirects(false);
		assertTrue(c.getHeaderField("Location"), c.getHeaderField("Location").endsWith("/spark.t?op=sparkupload&fid=x"));
	}
}

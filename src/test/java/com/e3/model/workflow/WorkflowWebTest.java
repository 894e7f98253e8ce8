/*
 * Drives the workflow web actions end to end through logged-on browsers against the test server,
 * one test per scenario. A one-time setup creates five users, a unit headed by one of them, a flow
 * type and a form, all named with a random five-character suffix so that their names differ from
 * data left by other runs. Helpers build templates with either the step wizard or the graphical
 * designer, send flows, and read a flow's owner id from a browser's to-do list. Tests then answer,
 * forward, deliver or return tasks, check the returned lists and pages, and read the instance
 * status straight from WorkflowProxy. All tests share the static users, unit, type and form, but
 * each one makes its own templates and flows.
 */
package com.e3.model.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.hr.HrProxy;

/**
 * Running flows as the browsers of an initiator and approvers call them: drafts, sending, the
 * lists, approving and refusing, forwarding, delivering, returning, forks, delegation, reports
 * and voucher lists.
 */
public class WorkflowWebTest {

	/**
	 * Browsers for admin, the unit's leader, the initiator and users A, B and D, logged on once in
	 * setup and reused by the tests.
	 */
	static Browser admin, lb, ib, ab, bb, db;
	/**
	 * Ids answered by the server: the five user ids, the new unit's id, the id of the default form
	 * and the id of the flow type.
	 */
	static String leader, initor, userA, userB, userD, unit, form, type;
	/**
	 * Five characters of a random UUID, appended to every login, unit, type and form name so that
	 * names cannot collide with those of earlier runs.
	 */
	static final String SFX = UUID.randomUUID().toString().substring(0, 5);

	@BeforeClass
	public static void users() throws Exception {
		// Admin must be logged on first because the unit, the type and the forms are all posted
		// through this browser.
		admin = new Browser().logon("admin", "000000");
		// addUser answers the user id; the login name is the prefix plus SFX, which logon()
		// rebuilds from the same prefix.
		leader = E3TestServer.addUser("l" + SFX);
		initor = E3TestServer.addUser("i" + SFX);
		userA = E3TestServer.addUser("a" + SFX);
		userB = E3TestServer.addUser("b" + SFX);
		userD = E3TestServer.addUser("d" + SFX);
		// The leader is made master of the unit, and flows are sent with this unit's id, which is
		// how the initorUpper node in aFlowGoesFromApproverToApproverToItsEnd reaches the leader.
		assertEquals("success", admin.post("/hr.do?op=saveUnit", "reportUnitId", "0", "showUnitId", "0", "unitName",
				"流程部" + SFX, "fcode", "wf" + SFX, "masterUserId", leader));
		// saveUnit answers only "success", so the unit id is looked up by its master; the leader
		// is a fresh user, so the first unit found is the one just saved.
		unit = new HrProxy().getUnitByMasterUserId(leader).get(0).getFid();
		lb = logon("l");
		ib = logon("i");
		ab = logon("a");
		bb = logon("b");
		db = logon("d");
		// newWfType answers the new type's id, which every template then uses as its wfType.
		type = admin.post("/flowset.do?op=newWfType", "fname", "请假类" + SFX, "fmemo", "");
		form = newForm("请假单", "天数");
	}

	/**
	 * The prefix must be one that was passed to addUser, since the login name is rebuilt as prefix
	 * plus SFX.
	 */
	static Browser logon(String prefix) throws Exception {
		return new Browser().logon(prefix + SFX, "000000");
	}

	/**
	 * The form holds the named field plus a fixed voucher-amount field; content() fills that
	 * second field with 12.5, the amount that later appears in the voucher link. saveForm answers
	 * the form id.
	 */
	static String newForm(String name, String field) throws Exception {
		return admin.post("/flowform.do?op=saveForm", "action", "insert", "fname", name + SFX, "html",
				"<input fieldname=\"" + field + "\" value=\"\"/><input fieldname=\"凭证金额\" value=\"\"/>");
	}

	/**
	 * Joins a fixed list of name/value pairs with optional extra pairs, head first. For example,
	 * head {a,1} and rest {b,2} give {a,1,b,2}. Both arrays must hold whole pairs, because post
	 * reads its arguments as alternating names and values.
	 */
	static String[] params(String[] head, String... rest) {
		String[] all = new String[head.length + rest.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(rest, 0, all, head.length, rest.length);
		return all;
	}

	static String text(String answer, String key) {
		// Pulls the first key:'value' out of a script-like answer. If the key is absent,
		// replaceAll returns the answer unchanged and this becomes null. For example,
		// "{preNodeId:'n1',currNodeId:'n2'}" with key currNodeId gives "n2". The key is inserted
		// into the regex as is, so it must contain no regex metacharacters.
		String value = answer.replaceAll("(?s).*?" + key + ":'([^']*)'.*", "$1");
		return value.equals(answer) ? null : value;
	}

	/** A template made with the step wizard: one saveWfNode call per node, in a row. */
	static String stepTemplate(String page, String[]... nodes) throws Exception {
		// The caller chooses the module id, and saveStepOne must echo it back.
		String mod = UUID.randomUUID().toString();
		assertEquals(mod, admin.post("/flowset.do?op=saveStepOne", "fId", mod, "caption", "模板" + mod.substring(0, 4),
				"wfType", type, "wfPage", page, "wfMemo", ""));
		// The first-node answer carries the preNodeId and currNodeId that the first saveWfNode
		// needs.
		String answer = admin.post("/flowset.do?op=saveFirstNode", "fId", mod, "userlist", "");
		// Each saveWfNode answer supplies the ids for the next call, so nodes are chained strictly
		// in array order. Node i is named 第i步, and
		// theInitiatorChoosesTheApproversOfANodeThatLetsHim looks for 第0步.
		for (int i = 0; i < nodes.length; i++) {
			answer = admin.post("/flowset.do?op=saveWfNode", params(new String[] { "fId", mod, "nodeName", "第" + i + "步",
					"preNodeID", text(answer, "preNodeId"), "currNodeID", text(answer, "currNodeId"), "answerDate", "3" }, nodes[i]));
		}
		// A template must pass finishedTest before flows can be sent with its module id.
		assertEquals("success", admin.post("/flowset.do?op=finishedTest", "wfModuleId", mod));
		return mod;
	}

	/** A person task of the graphical designer's canvas. */
	static String task(String id, String pre, String next, String users, String notify, String extra) {
		// Builds one canvas state with a fixed one-sign audit type and an answer limit of 2. users
		// becomes the audit userIds and notify the notified userIds; both are comma-separated id
		// lists, as are pre and next. extra is the node's action page.
		return "{type:'persontask',nodeid:'" + id + "',text:{text:'任务" + id + "'},preNodeIds:'" + pre + "',nextNodeIds:'" + next
				+ "',props:{answerlimit:{value:'2'},audittype:{value:{halfSign:'false',oneSign:'true',signPer:''}},"
				+ "audituser:{value:{preNodeUpper:'false',post:'',postIds:'',userIds:'" + users + "',users:'',initor:'false',initorUpper:'false'}},"
				+ "notifyuser:{value:{postIds:'',userIds:'" + notify + "',initorUpper:'false',initor:'false',preNodeUpper:'false'}},"
				+ "audituser_transmit:{value:'false'},defineauthorbyinitor:{value:'false'},actionpage:{value:'" + extra + "'}}}";
	}

	/** A template made with the graphical designer: step one, then the canvas. */
	static String graphTemplate(String... states) throws Exception {
		String mod = UUID.randomUUID().toString();
		// The designer's step one answers a script object rather than the bare id, so the id is
		// read from its moduleId field. The default form is used as the page.
		String answer = admin.post("/visualizationflowset.do?op=saveStepOne", "fId", mod, "caption", "图形" + mod.substring(0, 4),
				"wfType", type, "wfPage", form, "wfMemo", "", "userlist", "");
		assertEquals(mod, text(answer, "moduleId"));
		StringBuilder json = new StringBuilder("{states:[");
		for (String state : states) {
			// "{states:[" is nine characters long, so a length above nine means one state is
			// already in and a comma is needed. The first state is appended bare, and the second
			// gets ",".
			json.append(json.length() > 9 ? "," : "").append(state);
		}
		// The appended states are closed into {states:[...]} and saved in one post.
		assertEquals("success", admin.post("/visualizationflowset.do?op=saveWfNodesData", "fId", mod, "nodesData", json + "]}"));
		assertEquals("success", admin.post("/visualizationflowset.do?op=finishedTest", "wfModuleId", mod));
		return mod;
	}

	static String content(String days) {
		// Fills the same two fields as the default form's html. The amount is fixed at 12.5, while
		// the day count varies so that the fork conditions can choose a branch.
		return "<input fieldname=\"天数\" value=\"" + days + "\"/><input fieldname=\"凭证金额\" value=\"12.5\"/>";
	}

	static String send(Browser b, String wf, String mod, String content, String... extra) throws Exception {
		// The flow name is built from the first four characters of the flow id, which
		// searchWorkflow later matches. Extra pairs such as formId or nodeAuditUserDes are
		// appended after the fixed ones.
		return b.post("/workflow.do?op=sendWorkflow", params(new String[] { "wfId", wf, "wfModuleId", mod, "unitId", unit,
				"fname", "请假" + wf.substring(0, 4), "content", content, "importanceDegree", "1", "hasAccessory", "false" }, extra));
	}

	/**
	 * Sends with a fresh flow id and the default form, asserts success, and returns the id so that
	 * callers can follow the flow.
	 */
	static String send(Browser b, String mod, String days) throws Exception {
		String wf = UUID.randomUUID().toString();
		assertEquals("success", send(b, wf, mod, content(days), "formId", form));
		return wf;
	}

	/** The owner id of the flow in the browser's to-do list, or null. */
	static String owner(Browser b, String wf) throws Exception {
		// rowCount 100 keeps a new flow on the page even when the same user still holds tasks from
		// other tests.
		String list = b.post("/workflow.do?op=showTaskWorkflow", "rowCount", "100");
		int i = list.indexOf("wfId:\"" + wf + "\"");
		// The exact wfId entry is located first, and then the first ownerId after it is taken, so
		// this relies on ownerId following wfId inside an entry. null means the user holds no task
		// for the flow.
		return i < 0 ? null : list.substring(i).replaceAll("(?s)^.*?ownerId:\"([^\"]*)\".*", "$1");
	}

	static String answer(Browser b, String wf, boolean agree) throws Exception {
		// The owner id is read from the to-do list at call time, so the browser must currently
		// hold the task. The opinion text becomes 意见true or 意见false, which is what
		// showAnswerNotify is checked for.
		return b.post("/workflow.do?op=workflowAnswer", "wfId", wf, "ownerId", owner(b, wf), "isAgree", String.valueOf(agree),
				"answerChief", agree ? "同意" : "不同意", "answerContent", "意见" + agree);
	}

	static int status(String wf) throws Exception {
		// Reads the instance straight from the store rather than over HTTP, so the test sees the
		// state left by the last post.
		return new WorkflowProxy().getWfInstanceById(wf).getFstatus();
	}

	@Test
	public void aDraftIsSavedListedEditedAndDeleted() throws Exception {
		String mod = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", userA, "auditType", "oneSign" });
		String wf = UUID.randomUUID().toString();
		// Both saves use the same wfId with optionType 1 and then 2, so the draft list has to show
		// the later name 草稿2.
		for (String optionType : new String[] { "1", "2" }) {
			assertEquals("success", ib.post("/workflow.do?op=saveOrUpdateWorkflow", "wfId", wf, "wfModuleId", mod, "unitId", unit,
					"fname", "草稿" + optionType, "content", content("1"), "formId", form, "importanceDegree", "1", "hasAccessory",
					"false", "optionType", optionType));
		}
		assertTrue(ib.post("/workflow.do?op=showDraftWorkflow", "rowCount", "10").contains("fname:\"草稿2\""));
		assertTrue(ib.get("/workflow.do?op=toEditWorkflow&wfId=" + wf).contains("id=\"wfInstance\""));
		assertEquals("success", ib.post("/workflow.do?op=deleteDraftWorkflow", "wfId", wf));
		// Deleting the draft removes the instance from the store, not just from the draft list.
		assertNull(new WorkflowProxy().getWfInstanceById(wf));
	}

	@Test
	public void aFlowGoesFromApproverToApproverToItsEnd() throws Exception {
		// A, then the initiator's leader
		String mod = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", userA, "auditType", "oneSign" },
				new String[] { "auditUser", "initorUpper", "auditType", "oneSign" });
		assertTrue(ib.get("/workflow.do?op=toWorkflowModule").contains("id=\"wfTypeList\""));
		assertTrue(ib.get("/workflow.do?op=toCreateWorkflow&moduleId=" + mod).contains("id=\"formBase\""));
		// The node-user check answers "success" here because both nodes resolve to an approver.
		assertEquals("success", ib.post("/workflow.do?op=workflowNodeUserCheck", "wfModuleId", mod, "wfId", "x", "unitId", unit));
		assertTrue(ib.post("/workflow.do?op=workflowPreview", "wfModuleId", mod, "unitId", unit, "content", content("2"))
				.contains("id=\"nodePreview\""));
		String wf = send(ib, mod, "2");
		// Right after sending, the initiator sees A as the current approver, and the leader has
		// nothing yet because the leader's node comes second.
		assertTrue(ib.post("/workflow.do?op=showNoEndWorkflow", "rowCount", "10").contains("currAuditUserId:\"" + userA + "\""));
		assertNull(owner(lb, wf));
		// without rowCount the to-do list shows its first ten
		assertTrue(ab.post("/workflow.do?op=showTaskWorkflow").contains("wfId:\"" + wf + "\""));
		String ownerA = owner(ab, wf);
		String page = ab.get("/workflow.do?op=toWorkflowManager&wfId=" + wf + "&ownerId=" + ownerA);
		// The page is passed as the assertion message so that a failure shows it. An approval task
		// reads isNotify false, in contrast to the notice in the fork test.
		assertTrue(page, page.contains("<dd id=\"isNotify\">false</dd>"));
		assertEquals("success", answer(ab, wf, true));
		// Once answered, the task leaves A's to-do list, while the initiator gets a notice with
		// A's opinion.
		assertNull(owner(ab, wf));
		assertTrue(ib.post("/workflow.do?op=showAnswerNotify", "rowCount", "10").contains("answerContent:\"意见true\""));
		assertTrue(ib.post("/workflow.do?op=showAnswerNotifyByIndex").contains("wfId:\"" + wf + "\""));
		assertTrue(ib.get("/workflow.do?op=seeAnswerNotify&wfId=" + wf).contains("id=\"workflowModule\""));
		assertEquals("success", ib.post("/workflow.do?op=workflowOwnerFeedback", "ownerId", ownerA, "content", "谢谢"));
		assertTrue(ib.post("/workflow.do?op=searchOwnerFeedback", "ownerId", ownerA).contains("feedbackContent:\"谢谢\""));
		// The status is still 1 while the leader's node is pending, and it changes to 5 only after
		// the leader's answer.
		assertEquals(1, status(wf));
		assertEquals("success", answer(lb, wf, true));
		assertEquals(5, status(wf));
		for (String op : new String[] { "seeWorkflow", "seeSearchWorkflow", "seeWorkflowMini" }) {
			assertTrue(op, ib.get("/workflow.do?op=" + op + "&wfId=" + wf).contains("id=\"workflowModule\""));
		}
		// The search matches the name that send() derived from the flow id.
		String found = ib.post("/workflow.do?op=searchWorkflow", "fname", "请假" + wf.substring(0, 4));
		assertTrue(found, found.contains("workflowStauts:\"流程结束\""));
	}

	@Test
	public void aRefusalUnderOneSignStopsTheFlowAndAFlowWithoutApproverIsNotSent() throws Exception {
		String mod = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", userA, "auditType", "oneSign" },
				new String[] { "auditUser", "users", "selectUser", userB, "auditType", "oneSign" });
		String wf = send(ib, mod, "2");
		// A refuses at the first of two one-sign nodes, so the flow takes status 4 and B never
		// receives it.
		assertEquals("success", answer(ab, wf, false));
		assertEquals(4, status(wf));
		assertNull(owner(bb, wf));
		// An empty selectUser leaves the node without any approver, so sending answers the node
		// error and no instance is stored.
		String none = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", "", "auditType", "oneSign" });
		String wf2 = UUID.randomUUID().toString();
		assertEquals("发现节点错误", send(ib, wf2, none, content("1")));
		assertNull(new WorkflowProxy().getWfInstanceById(wf2));
	}

	@Test
	public void aSharedNodePassesOnItsPercentage() throws Exception {
		// Two approvers with halfSign at 50 percent.
		String half = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", userA + "," + userB, "auditType",
				"halfSign", "signPer", "50" });
		// allSign without a percentage asks everybody's approval
		String all = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", userA + "," + userB, "auditType", "allSign" });
		String wf1 = send(ib, half, "1");
		String wf2 = send(ib, all, "1");
		// In each flow A agrees, which leaves the status at 1, and then B refuses. Under halfSign,
		// one approval out of two reaches 50 percent, so wf1 gets 5; under allSign the single
		// refusal gives wf2 status 4.
		for (String wf : new String[] { wf1, wf2 }) {
			assertEquals("success", answer(ab, wf, true));
			assertEquals(1, status(wf));
			assertEquals("success", answer(bb, wf, false));
		}
		assertEquals(5, status(wf1));
		assertEquals(4, status(wf2));
	}

	@Test
	public void aTaskIsForwardedDeliveredMailedAndReturnedForRedraft() throws Exception {
		String mod = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", userA, "auditType", "oneSign" });
		String wf = send(ib, mod, "3");
		String ownerA = owner(ab, wf);
		// workflowForward takes a node id rather than an owner id, so the node is read from A's
		// owner record.
		String nodeId = new WorkflowProxy().getWfInstanceOwnerById(ownerA).getNodeId();
		// Forwarding gives B a copy in B's list while A keeps the task, which is why A can still
		// deliver it next.
		assertEquals("success", ab.post("/workflow.do?op=workflowForward", "wfId", wf, "nodeId", nodeId, "toUserId", userB,
				"forwardContent", "请阅"));
		assertNotNull(owner(bb, wf));
		// Delivering moves the same owner record to D: D's list shows ownerA and A's list no
		// longer has the flow.
		assertEquals("success", ab.post("/workflow.do?op=workflowDeliver", "wfId", wf, "ownerId", ownerA, "toUserId", userD,
				"deliverContent", "交给你"));
		assertNull(owner(ab, wf));
		assertEquals(ownerA, owner(db, wf));
		assertTrue(db.post("/workflow.do?op=searchWfInstanceOwnerAddition", "ownerId", ownerA).contains("passMemo:\"交给你\""));
		assertEquals("success", db.post("/workflow.do?op=workflowMailForward", "wfId", wf, "toUserId", userB, "mailForwardContent", "邮件"));
		// D returns the flow to the initiator for a redraft, which sets status 6 and puts the
		// return note into the initiator's list.
		assertEquals("success", db.post("/workflow.do?op=workflowNeedRestart", "ownerId", ownerA, "content", "请重写"));
		assertEquals(6, status(wf));
		String returned = ib.post("/workflow.do?op=showNeedRestartWorkflow", "rowCount", "10");
		assertTrue(returned, returned.contains("wfId:\"" + wf + "\"") && returned.contains("content:\"请重写\""));
		assertTrue(ib.get("/workflow.do?op=toCreateNeedRestartWorkflow&wfId=" + wf + "&moduleId=" + mod)
				.contains("<dd id=\"needRestartWfId\">" + wf + "</dd>"));
		// Stopping a returned flow instead of resending it gives status 4.
		assertEquals("success", ib.post("/workflow.do?op=stopNeedRestartWorkflow", "wfId", wf));
		assertEquals(4, status(wf));
	}

	@Test
	public void theInitiatorChoosesTheApproversOfANodeThatLetsHim() throws Exception {
		// The node has no fixed approvers, but initorDefine lets the initiator name them when
		// sending.
		String mod = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", "", "auditType", "oneSign", "initorDefine", "on" });
		String nodes = ib.post("/workflow.do?op=workflowNodeUserCheck", "wfModuleId", mod, "wfId", "x", "unitId", unit);
		assertTrue(nodes, nodes.contains("des:\"第0步\""));
		// An unknown module id answers "failed" instead of a node list.
		assertEquals("failed", ib.post("/workflow.do?op=workflowNodeUserCheck", "wfModuleId", "none", "wfId", "x"));
		// The greedy pattern takes the last nodeId in the answer; the template has a single node,
		// so that is the one.
		String nodeId = nodes.replaceAll("(?s).*nodeId:\"([^\"]*)\".*", "$1");
		// Sending without choosing approvers for the open node is refused with the node error.
		assertEquals("发现节点错误", send(ib, UUID.randomUUID().toString(), mod, content("1")));
		String wf = UUID.randomUUID().toString();
		// nodeAuditUserDes pairs a node id with a user id as "nodeId:userId", which here names B.
		assertEquals("success", send(ib, wf, mod, content("1"), "nodeAuditUserDes", nodeId + ":" + userB));
		assertNotNull(owner(bb, wf));
	}

	@Test
	public void theForkTakesTheBranchOfItsConditionAndTheConvergeWaitsForIt() throws Exception {
		// Route: t1 (A, with the voucher action page) leads to fork f, then to t2 (the leader,
		// notifying D) when days exceed 3, or to t3 (B) when days are 3 or fewer, then converge c,
		// then t4 (A). Both the >30 and >3 conditions point to t2, so 5 days takes t2 and 1 day
		// takes t3.
		String mod = graphTemplate("{type:'start',nodeid:'s',preNodeIds:'',nextNodeIds:'t1'}", task("t1", "s", "f", userA, "", "voucherT6"),
				"{type:'fork',nodeid:'f',text:{text:'分支'},preNodeIds:'t1',nextNodeIds:'t2,t3',props:{conditions:{value:"
						+ "[{condition:'#天数#>30',nodeid:'t2'},{condition:'#天数#>3',nodeid:'t2'},{condition:'#天数#<=3',nodeid:'t3'}]}}}",
				task("t2", "f", "c", leader, userD, ""), task("t3", "f", "c", userB, "", ""),
				"{type:'converge',nodeid:'c',preNodeIds:'t2,t3',nextNodeIds:'t4'}", task("t4", "c", "", userA, "", ""));
		String longer = send(ib, mod, "5");
		String shorter = send(ib, mod, "1");
		assertEquals("success", answer(ab, longer, true));
		assertEquals("success", answer(ab, shorter, true));
		// Five days reach the leader but not B, and one day reaches B but not the leader. A has
		// nothing for the longer flow while the converge waits on its branch.
		assertNull(owner(bb, longer));
		assertNull(owner(lb, shorter));
		assertNull(owner(ab, longer));
		// the notified user reads the flow
		String notified = db.post("/workflow.do?op=showNotifyWorkflow", "rowCount", "10");
		// The notice's owner id is the ownerId that directly follows this flow's wfId in D's
		// notify list.
		String notice = notified.replaceAll("(?s).*wfId:\"" + longer + "\",ownerId:\"([^\"]*)\".*", "$1");
		assertTrue(db.get("/workflow.do?op=toWorkflowManager&wfId=" + longer + "&ownerId=" + notice).contains("<dd id=\"isNotify\">true</dd>"));
		assertTrue(db.get("/workflow.do?op=seeNotifyWorkflow&wfId=" + longer + "&ownerId=" + notice).contains("id=\"workflowModule\""));
		// After D has opened it, the notice's owner record reads as finished.
		assertTrue(new WorkflowProxy().getWfInstanceOwnerById(notice).getIsfinished());
		assertEquals("success", answer(lb, longer, true));
		assertEquals("success", answer(bb, shorter, true));
		// the approver of the voucher node gets the link to make one
		String vouchers = ab.post("/workflow.do?op=showCertificate", "rowCount", "50");
		// A approved t1, whose action page is the voucher page, so A's voucher list offers the
		// link for the longer flow with the form's amount 12.5.
		assertTrue(vouchers, vouchers.contains("makeCertificate('" + longer + "','12.5'"));
		assertEquals("success", answer(ab, longer, true));
		assertEquals("success", answer(ab, shorter, true));
		// After t4 both flows read 5, one having passed through t2 and the other through t3.
		assertEquals(5, status(longer));
		assertEquals(5, status(shorter));
		// the T6 client's callback gives the flow its voucher
		assertEquals("success", ab.post("/hr.do?op=saveHrUserT6", "acctUserID", "t6" + SFX, "acctPWD", "p", "acctClientPath", "c:\\t6"));
		// The callback's answer is not checked; its effect is verified through the lists below,
		// where the voucher code appears among A's ended vouchers and the flow leaves the open
		// voucher list.
		ab.post("/t6voucher.do?op=callback", "wfid", longer, "fcode", "V-0007", "account", "t6" + SFX);
		assertTrue(ab.post("/workflow.do?op=showEndCertificate", "rowCount", "50").contains("voucode:\"V-0007\""));
		assertFalse(ab.post("/workflow.do?op=showCertificate", "rowCount", "50").contains(longer));
	}

	@Test
	public void aTaskWhoseActionPageHasSeveralParametersIsApproved() throws Exception {
		// The action page's query string carries two parameters joined by &, inside the JSON-like
		// node data.
		String mod = graphTemplate("{type:'start',nodeid:'s',preNodeIds:'',nextNodeIds:'t1'}",
				task("t1", "s", "", userA, "", "flow/pay.jsp?type=1&days=2"));
		String wf = send(ib, mod, "1");
		assertEquals("success", answer(ab, wf, true));
		assertEquals(5, status(wf));
	}

	@Test
	public void aDelegateGetsTheTasksOfTheUserWhoAuthorizedHim() throws Exception {
		// P authorizes Q, so the flow's only node names P, yet Q receives and approves the task.
		String userP = E3TestServer.addUser("p" + SFX), userQ = E3TestServer.addUser("q" + SFX), userX = E3TestServer.addUser("x" + SFX);
		Browser pb = logon("p"), qb = logon("q"), xb = logon("x");
		assertEquals("success", pb.post("/userset.do?op=saveAuthorize", "fid", UUID.randomUUID().toString(), "authorizedUserId", userQ,
				"startTime", "2000-01-01", "endTime", "2999-01-01"));
		String mod = stepTemplate(form, new String[] { "auditUser", "users", "selectUser", userP, "auditType", "oneSign" });
		String wf = send(ib, mod, "1");
		assertNull(owner(pb, wf));
		assertEquals("success", answer(qb, wf, true));
		assertEquals(5, status(wf));
		// P to Q, Q to X, X to Q: a circle, so nobody can approve for P
		for (Browser b : new Browser[] { qb, xb }) {
			assertEquals("success", b.post("/userset.do?op=saveAuthorize", "fid", UUID.randomUUID().toString(), "authorizedUserId",
					b == qb ? userX : userQ, "startTime", "2000-01-01", "endTime", "2999-01-01"));
		}
		// With the circle in place, sending to P's node is refused with the node error.
		assertEquals("发现节点错误", send(ib, UUID.randomUUID().toString(), mod, content("1")));
	}

	@Test
	public void aReportSumsAFormFieldOverTheSentFlows() throws Exception {
		// A second form with a 金额 field; newForm also adds the voucher-amount field.
		String money = newForm("报销单", "金额");
		String mod = stepTemplate(money, new String[] { "auditUser", "users", "selectUser", userA, "auditType", "oneSign" });
		for (String amount : new String[] { "10", "15" }) {
			String wf = UUID.randomUUID().toString();
			// Two flows with amounts 10 and 15.
			assertEquals("success", send(ib, wf, mod, "<input fieldname=\"金额\" value=\"" + amount + "\"/>", "formId", money));
		}
		assertTrue(admin.post("/workflow.do?op=showFormList").contains("fid:\"" + money + "\""));
		assertTrue(admin.get("/workflow.do?op=toCreateReportForm&formId=" + money).contains("金额"));
		// The field 金额 is given sumType 3 and the creation time sumType 0. The shown total is 10 +
		// 15 = 25.0, so type 3 sums here.
		assertEquals("success", admin.post("/workflow.do?op=saveReportForm", "isAll", "true", "reportName", "金额表" + SFX, "formId", money,
				"userIds", "", "fileds", "金额,创建时间", "sumTypes", "3,0"));
		String reports = admin.post("/workflow.do?op=searchReportList");
		// Takes the fid of the report entry whose formId is this form, which relies on fid coming
		// directly before formId.
		String report = reports.replaceAll("(?s).*fid:\"([^\"]*)\",formId:\"" + money + "\".*", "$1");
		assertTrue(ib.get("/workflow.do?op=toWorkflowReportList").contains("id=\"reportBaseList\""));
		String shown = ib.get("/workflow.do?op=showWorkflowReport&reportId=" + report);
		assertTrue(shown, shown.contains("<dd id=\"totalMap\">{金额=25.0}</dd>"));
		assertTrue(admin.get("/workflow.do?op=toEditReportForm&reportId=" + report).contains("id=\"reportFieldList\""));
		// The edit switches 金额 to sumType 2, and the total becomes (10 + 15) / 2 = 12.5.
		assertEquals("success", admin.post("/workflow.do?op=editReportForm", "reportId", report, "isAll", "true", "reportName", "平均",
				"userIds", "", "fileds", "金额", "sumTypes", "2"));
		assertTrue(ib.get("/workflow.do?op=showWorkflowReport&reportId=" + report).contains("{金额=12.5}"));
		assertEquals("success", admin.post("/workflow.do?op=isExistReport", "reportId", report));
		assertEquals("success", admin.post("/workflow.do?op=deleteReport", "reportId", report));
		// After deletion the existence check answers noExist, and the report page shows an empty
		// total map.
		assertEquals("noExist", admin.post("/workflow.do?op=isExistReport", "reportId", report));
		assertTrue(ib.get("/workflow.do?op=showWorkflowReport&reportId=" + report).contains("<dd id=\"totalMap\">{}</dd>"));
	}
}

/*
 * Checks form and workflow-template administration over the web. A one-time setup creates a user
 * and two shared Browser sessions, admin and the new user. Each test then saves its own forms,
 * types and templates, so none relies on another test's data. Answers are checked as raw text or
 * by loading the stored template XML into a WorkflowModule and inspecting its nodes. Within a
 * test, ids returned by one request feed the next, such as the module id from step one or the node
 * ids the wizard hands back.
 */
package com.e3.model.workflow;

import static com.e3.model.workflow.WorkflowWebTest.task;
import static com.e3.model.workflow.WorkflowWebTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.db.E3CommonDao;
import com.e3.orm.e3.HrPosition;
import com.e3.workflow.base.WorkflowModule;
import com.e3.workflow.node.ConvergeNode;
import com.e3.workflow.node.ForkNode;
import com.e3.workflow.node.WorkNode;

/** Forms and templates, as the form designer, the step wizard and the graphical designer call them. */
public class FlowSetWebTest {

	/**
	 * Set once in users() and shared by every test, since JUnit runs that method before any of
	 * them.
	 */
	static Browser admin, ab;
	/**
	 * userA holds the new user's id, and sfx is five characters of a random UUID that keep this
	 * run's user name new.
	 */
	static String userA, sfx = UUID.randomUUID().toString().substring(0, 5);

	@BeforeClass
	public static void users() throws Exception {
		userA = E3TestServer.addUser("a" + sfx);
		admin = new Browser().logon("admin", "000000");
		ab = new Browser().logon("a" + sfx, "000000");
		// no form yet: the template page says so
		assertTrue(admin.get("/flowset.do?op=flowSetting").matches("(?s).*<dl>\\s*</dl>.*"));
	}

	/**
	 * Posts a form with two fields, 天数 marked with extra numLine and 事由 plain, plus phone and
	 * report HTML. An insert or copy answers a new fid, and a modify answers the fid it was given.
	 */
	static String saveForm(String action, String fid, String name, String catalog) throws Exception {
		return admin.post("/flowform.do?op=saveForm", "action", action, "fid", fid, "fname", name, "catalogid", catalog, "memo", "说明",
				"html", "<input fieldname=\"天数\" extra=\"numLine\" value=\"\"/><input fieldname=\"事由\"/>", "phonehtml", "<p>手机</p>",
				"reporthtml", "<p>报表</p>");
	}

	/**
	 * Reads the template back from storage rather than from a page: the module's saved XML is
	 * parsed with dom4j and loaded into a fresh WorkflowModule.
	 */
	static WorkflowModule template(String mod) throws Exception {
		WorkflowModule module = new WorkflowModule();
		module.parseXml(DocumentHelper.parseText(new FlowSetProxy().getWfModuleByFid(mod).getWfXml()));
		return module;
	}

	@Test
	public void formsAreKeptInCatalogsEditedCopiedAndDeletedWhenUnused() throws Exception {
		// Catalog actions answer the catalog fid, for insert and modify alike.
		String catalog = admin.post("/flowform.do?op=formCatalogAction", "action", "insert", "fname", "人事");
		assertEquals(catalog, admin.post("/flowform.do?op=formCatalogAction", "action", "modify", "fid", catalog, "fname", "人事部"));
		String form = saveForm("insert", "", "请假单", catalog);
		assertEquals(form, saveForm("modify", form, "请假单二", catalog));
		// A copy is saved with an empty fid and gets a fid of its own.
		String copy = saveForm("copy", "", "请假单副本", catalog);
		String list = admin.post("/flowform.do?op=getFormBaseList", "form_catalogid", catalog);
		assertTrue(list, list.contains("fname:\"请假单二\"") && list.contains("fid:\"" + copy + "\"") && list.contains("catalogname:\"人事部\""));
		assertTrue(admin.post("/flowform.do?op=chooseFormBaseList").contains("fid:\"" + form + "\""));
		assertEquals("<p>报表</p>", admin.get("/flowform.do?op=getFormBaseReportHTML&fid=" + form));
		assertEquals("<p>手机</p>", admin.get("/flowform.do?op=getFormBasePhoneHTML&fid=" + form));
		assertTrue(admin.get("/flowform.do?op=toFormBaseList").contains("id=\"formCatalogList\""));
		assertTrue(admin.get("/flowform.do?op=toFormBaseViewShow&formId=" + form).contains("id=\"formBase\""));
		assertTrue(admin.get("/flowform.do?op=toFormBaseChoose&currentFormId=" + form).contains("<dd id=\"currentFormId\">" + form));
		assertTrue(admin.get("/flowform.do?op=toEditForm&action=modify&fid=" + form).contains("<dd id=\"formId\">" + form));
		assertTrue(admin.get("/flowform.do?op=toEditForm&action=copy&fid=" + form).contains("<dd id=\"formId\"></dd>"));
		assertTrue(admin.get("/flowform.do?op=previewWebForm").contains("op=previewWebForm"));
		assertTrue(admin.get("/flowform.do?op=goPreviewFrom&fId=" + form).contains("id=\"formBase\""));
		assertTrue(ab.post("/flowform.do?op=getInitiatorInfo").startsWith("{user:\"a" + sfx + "\""));
		// The help flag is saved false and then true, and each value is read back through
		// FlowFormProxy.
		for (String again : new String[] { "false", "true" }) {
			assertEquals("success", ab.post("/flowform.do?op=saveUserFormHelp", "showAgain", again));
			assertEquals(Boolean.valueOf(again), new FlowFormProxy().getUserFormHelp(userA).getIsShowAgainNextTime());
		}
		// a form a template uses stays
		String type = admin.post("/flowset.do?op=newWfType", "fname", "表单类", "fmemo", "");
		String mod = UUID.randomUUID().toString();
		// Step one ties a new template to form, which from then on counts as in use.
		admin.post("/flowset.do?op=saveStepOne", "fId", mod, "caption", "用表单", "wfType", type, "wfPage", form, "wfMemo", "");
		// The check answers 1 for a form that a template uses and 0 for an unused one, and only
		// the unused copy is deleted here.
		assertEquals("1", admin.post("/flowform.do?op=deleteFormBaseCheck", "fid", form));
		assertEquals("0", admin.post("/flowform.do?op=deleteFormBaseCheck", "fid", copy));
		assertEquals("success", admin.post("/flowform.do?op=deleteFormBase", "fid", copy));
		// Once deleted, the copy fails both the delete check and a second delete.
		assertEquals("failed", admin.post("/flowform.do?op=checkFormDel", "fid", copy));
		assertEquals("failed", admin.post("/flowform.do?op=deleteFormBase", "fid", copy));
		// Deleting a catalog that still holds a form answers an empty body, while deleting an
		// empty catalog answers its own fid.
		assertEquals("", admin.post("/flowform.do?op=formCatalogAction", "action", "delete", "fid", catalog));
		String empty = admin.post("/flowform.do?op=formCatalogAction", "action", "insert", "fname", "空");
		assertEquals(empty, admin.post("/flowform.do?op=formCatalogAction", "action", "delete", "fid", empty));
	}

	@Test
	public void theStepWizardBuildsATemplateNodeByNode() throws Exception {
		String form = saveForm("insert", "", "向导单", "");
		String type = admin.post("/flowset.do?op=newWfType", "fname", "向导类", "fmemo", "");
		String gone = admin.post("/flowset.do?op=newWfType", "fname", "弃用类", "fmemo", "");
		assertEquals("success", admin.post("/flowset.do?op=delWfType", "fId", gone));
		// A deleted type stays stored, flagged isDel.
		assertTrue(new FlowSetProxy().getWftype(gone).getIsDel());
		assertTrue(admin.get("/flowset.do?op=flowSetting").contains("id=\"wfTypes\""));
		// The new module id is read from the dd element moudleId on the step-one page.
		String mod = admin.get("/flowset.do?op=newModuleStepOne").replaceAll("(?s).*<dd id=\"moudleId\">([^<]*)<.*", "$1");
		assertEquals(mod, admin.post("/flowset.do?op=saveStepOne", "fId", mod, "caption", "请假", "wfType", type, "wfPage", form, "wfMemo", ""));
		assertEquals(mod, admin.post("/flowset.do?op=saveEditStepOne", "fId", mod, "caption", "请假审批", "wfType", type, "wfPage", form, "wfMemo", "说明"));
		// The first node names userA as its one initiator, so the template is not open to all.
		String first = admin.post("/flowset.do?op=saveFirstNode", "fId", mod, "userlist", userA + ",");
		assertFalse(new FlowSetProxy().getWfModuleByFid(mod).getIsAll());
		// Saving the initiator node again with an empty list answers success.
		assertEquals("success", admin.post("/flowset.do?op=saveEditIntorNode", "fId", mod, "userlist", ""));
		// ids[0] and ids[1] come from the first-node answer. Each saveWfNode names the node being
		// saved as currNodeID and answers the id that the next node must use.
		String[] ids = { text(first, "preNodeId"), text(first, "currNodeId"), null, null };
		// Node one lists userA, sets initorUpper and uses allSign, while the later nodes use
		// oneSign.
		String answer = admin.post("/flowset.do?op=saveWfNode", "fId", mod, "nodeName", "一", "preNodeID", ids[0], "currNodeID", ids[1],
				"answerDate", "2", "auditUser", "users,initorUpper", "selectUser", userA, "auditType", "allSign");
		ids[2] = text(answer, "currNodeId");
		answer = admin.post("/flowset.do?op=saveWfNode", "fId", mod, "nodeName", "二", "preNodeID", ids[1], "currNodeID", ids[2],
				"answerDate", "2", "auditUser", "preNodeUpper", "auditType", "oneSign");
		ids[3] = text(answer, "currNodeId");
		admin.post("/flowset.do?op=saveWfNode", "fId", mod, "nodeName", "三", "preNodeID", ids[2], "currNodeID", ids[3], "answerDate", "2",
				"auditUser", "users", "selectUser", userA, "auditType", "oneSign");
		// the second node edited in place, the third deleted
		assertEquals(ids[2], text(admin.post("/flowset.do?op=saveWfNode", "fId", mod, "nodeName", "二改", "editNodeID", ids[2], "editFlag",
				"true", "preNodeID", ids[1], "currNodeID", "x", "answerDate", "4", "auditUser", "preNodeUpper", "auditType", "oneSign",
				"initorDefine", "on", "workPassed", "on"), "preNodeId"));
		assertEquals("success", admin.post("/flowset.do?op=delModuleNode", "fId", mod, "nodeId", ids[3]));
		WorkflowModule module = template(mod);
		// After the delete the template holds three nodes (the initiator, one and two), and node
		// two is left with no next node.
		assertEquals(3, module.getNodes().size());
		// The edits show in the parsed nodes: node two carries the new name and the three flags
		// that were posted as on.
		WorkNode one = (WorkNode) module.getNode(ids[1]), two = (WorkNode) module.getNode(ids[2]);
		assertTrue(one.getAuditUserIds().contains(userA) && one.getInitorUpper());
		assertEquals("二改", two.getDes());
		assertTrue(two.getPreNodeUpper() && two.getInitorDefine() && two.getWorkPassed() && two.getModuleNextNodeIds().isEmpty());
		assertTrue(module.getInitorNode().getModuleNextNodeIds().contains(ids[1]));
		assertTrue(admin.get("/flowset.do?op=getMoudleXML&fId=" + mod).contains("nodeId=\"" + ids[2] + "\""));
		// the pages of the steps
		assertTrue(admin.post("/flowset.do?op=getDraftModules", "wfType", type).contains("fid:\"" + mod + "\""));
		assertTrue(admin.get("/flowset.do?op=goDraft").contains("id=\"wfTypes\""));
		// Every step page must carry the module id in its moudleId element.
		for (String op : new String[] { "goStepTwo", "editStepTwo", "goStepThree", "editStepThree", "goTestFlow", "editModule" }) {
			assertTrue(op, admin.get("/flowset.do?op=" + op + "&fId=" + mod).contains("<dd id=\"moudleId\">" + mod));
		}
		assertTrue(admin.get("/flowset.do?op=goPreviewFrom&fId=" + form).contains("id=\"formBase\""));
		// finishedTest moves the template out of the drafts and into the type's published list.
		assertEquals("success", admin.post("/flowset.do?op=finishedTest", "wfModuleId", mod));
		assertFalse(admin.post("/flowset.do?op=getDraftModules", "wfType", type).contains(mod));
		assertTrue(admin.post("/flowset.do?op=getModules", "wfType", type).contains("caption:\"请假审批\""));
		// copyModule answers a page naming the copy's new id, which is read the same way as on
		// step one.
		String copy = admin.get("/flowset.do?op=copyModule&fId=" + mod).replaceAll("(?s).*<dd id=\"moudleId\">([^<]*)<.*", "$1");
		assertTrue(admin.post("/flowset.do?op=getModules", "wfType", type).contains(copy));
		assertEquals("success", admin.post("/flowset.do?op=delModule", "fId", copy));
		assertFalse(admin.post("/flowset.do?op=getModules", "wfType", type).contains(copy));
	}

	@Test
	public void theWizardNamesUsersUnitsPostsAndAnswerPhrases() throws Exception {
		HrPosition post = new HrPosition();
		post.setFid(UUID.randomUUID().toString());
		post.setFname("经理");
		// A post is saved directly through E3CommonDao so that getPostNames has one to name.
		new E3CommonDao<HrPosition>().saveObject(post);
		assertEquals("a" + sfx + ",", admin.post("/flowset.do?op=getUserNames", "ids", userA));
		// Each id gets its name and a trailing comma, repeats included, so unit id 0 given twice
		// yields 公司,公司,.
		assertEquals("公司,公司,", admin.post("/flowset.do?op=getUnitNames", "ids", "0,0"));
		assertEquals("经理,", admin.post("/flowset.do?op=getPostNames", "ids", post.getFid()));
		// A single unknown id among the posts makes the whole answer failed.
		assertEquals("failed", admin.post("/flowset.do?op=getPostNames", "ids", post.getFid() + "," + UUID.randomUUID()));
		assertEquals("经理,", admin.post("/visualizationflowset.do?op=getPostNames", "ids", post.getFid()));
		// Titles and flags are parallel #-separated lists; checked is kept and no comes back
		// empty, as the next check shows.
		admin.post("/flowset.do?op=editWfAnswer", "itemTitle", "同意#驳回", "isPass", "checked#no", "isAnswer", "no#checked");
		String answers = admin.post("/flowset.do?op=getWfAnswer");
		assertTrue(answers, answers.contains("{itemTitle:\"同意\",isPass:\"checked\",isAnswer:\"\"}")
				&& answers.contains("{itemTitle:\"驳回\",isPass:\"\",isAnswer:\"checked\"}"));
		assertEquals("success", admin.post("/flowset.do?op=checkUserIsOnline"));
	}

	@Test
	public void theGraphicalDesignerTurnsItsCanvasIntoATemplate() throws Exception {
		String form = saveForm("insert", "", "图形单", "");
		String type = admin.post("/visualizationflowset.do?op=newWfType", "fname", "图形类", "fmemo", "");
		assertTrue(admin.get("/visualizationflowset.do?op=newModuleStepOne&wftypeid=" + type).contains("<dd id=\"typeId\">" + type));
		String mod = UUID.randomUUID().toString();
		assertEquals(mod, text(admin.post("/visualizationflowset.do?op=saveStepOne", "fId", mod, "caption", "图形", "wfType", type, "wfPage",
				form, "wfMemo", "", "userlist", ""), "moduleId"));
		String fields = admin.get("/visualizationflowset.do?op=getFlowFormFieldsList&formId=" + form);
		// The field list is wrapped in ([ ]), with the numLine field typed number and the other
		// typed string.
		assertTrue(fields, fields.startsWith("([") && fields.contains("{name:\"天数\",type:\"number\"}") && fields.contains("{name:\"事由\",type:\"string\"}"));
		// a field named twice is listed once
		String twice = admin.post("/flowform.do?op=saveForm", "action", "insert", "fid", "", "fname", "重名单", "catalogid", "", "memo", "",
				"html", "<input fieldname=\"天数\"/><input fieldname=\"天数\"/>", "phonehtml", "", "reporthtml", "");
		// Two inputs with the same name give one entry, typed string here.
		assertEquals("([{name:\"天数\",type:\"string\"}])", admin.get("/visualizationflowset.do?op=getFlowFormFieldsList&formId=" + twice));
		// The canvas runs from start s to task t1 and then to fork f, which sends 天数 above 3 to t2
		// and 3 or less to t3, both meeting at converge c: six states in all.
		String canvas = "{states:[{type:'start',nodeid:'s',preNodeIds:'',nextNodeIds:'t1'}," + task("t1", "s", "f", userA, "", "voucherT6")
				+ ",{type:'fork',nodeid:'f',text:{text:'分支'},preNodeIds:'t1',nextNodeIds:'t2,t3',props:{conditions:{value:"
				+ "[{condition:'#天数#>3',nodeid:'t2'},{condition:'#天数#<=3',nodeid:'t3'}]}}}," + task("t2", "f", "c", userA, "", "flow/pay.jsp") + ","
				+ task("t3", "f", "c", userA, userA, "") + ",{type:'converge',nodeid:'c',preNodeIds:'t2,t3',nextNodeIds:''}]}";
		assertEquals("success", admin.post("/visualizationflowset.do?op=saveWfNodesData", "fId", mod, "nodesData", canvas));
		WorkflowModule module = template(mod);
		assertEquals("s", module.getInitorNode().getNodeId());
		assertTrue(module.getNode("f") instanceof ForkNode && module.getNode("c") instanceof ConvergeNode);
		assertEquals("[t2, t3]", module.getNode("f").getModuleNextNodeIds().toString());
		// The last task argument becomes the node's action: voucherT6 maps to showT6Voucher(), and
		// a page path maps to showActionPage with its slash escaped.
		assertEquals("showT6Voucher()", ((WorkNode) module.getNode("t1")).getActionFunction());
		assertEquals("showActionPage('flow\\/pay.jsp')", ((WorkNode) module.getNode("t2")).getActionFunction());
		assertTrue(admin.get("/visualizationflowset.do?op=toNodesEdit&fId=" + mod).contains("nodeid:'t3'"));
		// A canvas the server rejects answers error: and leaves the saved template as it was,
		// still with six nodes.
		assertTrue(admin.post("/visualizationflowset.do?op=saveWfNodesData", "fId", mod, "nodesData", "{states:[{type:'persontask'}]}")
				.startsWith("error:"));
		assertEquals(6, template(mod).getNodes().size());
		// The unused template passes the delete check, and the type rename shows up as typename in
		// getModules.
		assertEquals("success", admin.post("/visualizationflowset.do?op=checkModuleDel", "fId", mod));
		assertEquals("success", admin.post("/visualizationflowset.do?op=editWfType", "fid", type, "fname", "图形类二", "fmemo", ""));
		assertEquals("success", admin.post("/visualizationflowset.do?op=finishedTest", "wfModuleId", mod));
		assertTrue(admin.post("/visualizationflowset.do?op=getModules", "wfType", type).contains("typename:\"图形类二\""));
	}
}

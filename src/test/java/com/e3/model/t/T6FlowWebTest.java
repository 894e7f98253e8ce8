/*
 * Sets two server flags and builds a unit with a leader and a member (the maker) linked to account
 * demo. It then drives the half-hour monitor against the linked database through t6(). JUnit runs
 * the tests in name order, a to d, and each relies on state left by the earlier ones. a imports
 * documents as flows in the leader's to-do list, b answers those flows and reads the write-back
 * columns, c reads the maker's messages, and d imports a new document.
 */
package com.e3.model.t;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.manager.monitor.HalfHourMonitor;
import com.e3.model.hr.HrProxy;
import com.e3.model.workflow.WorkflowProxy;

/**
 * The T6 link's own jobs with t6comm on and the T6 engineer: the half-hour import of pending T6
 * documents as flows, the write-back when such a flow ends, stops or is returned, and T6 messages
 * in the portal. The T6 side is the stand-in's seed (documents made by T6 user demo, 演示).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class T6FlowWebTest {

	/**
	 * A five-character random suffix keeps the accounts, unit name and code unique per run.
	 */
	static final String SFX = UUID.randomUUID().toString().substring(0, 5);
	static Browser admin, leader, maker;

	@BeforeClass
	public static void link() throws Exception {
		// The SERVEREXTRA entries are set before any request this class makes.
		E3TestServer.SERVEREXTRA.put("t6comm", "true");
		E3TestServer.SERVEREXTRA.put("workflowengineer", "com.e3.workflow.engineer.T6Engineer");
		admin = new Browser().logon("admin", "000000");
		String leaderId = E3TestServer.addUser("l" + SFX);
		// The leader is the unit's master, and the maker added below belongs to that unit, so
		// flows of the maker's documents land in the leader's to-do list.
		assertEquals("success", admin.post("/hr.do?op=saveUnit", "reportUnitId", "0", "showUnitId", "0", "unitName", "采购部" + SFX,
				"fcode", "t6" + SFX, "masterUserId", leaderId));
		String unit = new HrProxy().getUnitByMasterUserId(leaderId).get(0).getFid();
		admin.post("/hr.do?op=saveUser", "fid", UUID.randomUUID().toString(), "unitId", unit, "userName", "m" + SFX, "userNo", "m" + SFX,
				"account", "m" + SFX, "startDate", "2026-01-01", "groupIds", "-1,", "sex", "1");
		leader = new Browser().logon("l" + SFX, "000000");
		maker = new Browser().logon("m" + SFX, "000000");
		// Linking the maker to account demo makes the maker the author of the demo documents.
		assertEquals("success", maker.post("/hr.do?op=saveHrUserT6", "acctUserID", "demo", "acctPWD", "x", "acctClientPath", "c:\\t6"));
		// Before the server settings below are saved, the message portlet answers "noset".
		assertEquals("noset", maker.get("/layoutwork.do?op=getMyWork&workType=t6msg"));
		admin.post("/userset.do?op=saveT6Set", "acct_id", "001", "acct_year", "2012", "acct_server", "localhost");
	}

	/** Runs SQL on the T6 stand-in; a query answers its first value. */
	static String t6(String sql) throws Exception {
		// A statement that does not start with lowercase "select" is executed and answers null. A
		// query answers the first column of the first row, or null. Each call opens and closes its
		// own connection.
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		try (Connection c = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost:1433;DatabaseName=ufsystem", "sa", "")) {
			if (!sql.startsWith("select")) {
				c.createStatement().execute(sql);
				return null;
			}
			ResultSet rs = c.createStatement().executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** wfId and ownerId of the flow named fname in the browser's to-do list. */
	static String[] task(Browser b, String fname) throws Exception {
		String list = b.post("/workflow.do?op=showTaskWorkflow", "rowCount", "100");
		// The greedy leading ".*" captures the last match. When nothing matches, replaceAll
		// returns the list unchanged, and that equality is what yields null.
		String found = list.replaceAll("(?s).*wfId:\"([^\"]*)\",ownerId:\"([^\"]*)\",fname:\"" + fname + "\".*", "$1,$2");
		return found.equals(list) ? null : found.split(",");
	}

	static int status(String wfId) throws Exception {
		return new WorkflowProxy().getWfInstanceById(wfId).getFstatus();
	}

	@Test
	public void aThePendingDocumentsBecomeFlowsOfTheirMakerOnce() throws Exception {
		// made by a T6 user nobody is linked to, and by one whose person has no leader
		E3TestServer.addUser("n" + SFX);
		// A second user links to account lone, which has no unit and so no leader, for document 4.
		new Browser().logon("n" + SFX, "000000").post("/hr.do?op=saveHrUserT6", "acctUserID", "lone", "acctPWD", "x", "acctClientPath", "c:\\t6");
		t6("insert into UA_User values ('other', '外人'), ('lone', '单人')");
		t6("insert into PO_Pomain values (3, '0000000003', DATE '2012-03-08', '华光纸业', '外人', NULL, NULL, '是', NULL, NULL, NULL),"
				+ " (4, '0000000004', DATE '2012-03-08', '华光纸业', '单人', NULL, NULL, '是', NULL, NULL, NULL)");
		// The monitor runs twice. A split length of 2 means exactly one occurrence of each
		// document-1 flow, so the second run created no duplicates.
		new HalfHourMonitor().run();
		new HalfHourMonitor().run();
		for (String name : new String[] { "T6采购订单", "T6销售订单", "T6销售报价单", "T6采购请购单" }) {
			String list = leader.post("/workflow.do?op=showTaskWorkflow", "rowCount", "100");
			assertEquals(name, 2, list.split("fname:\"" + name + ":0000000001\"").length);
		}
		for (String table : new String[] { "PO_Pomain where poid=1", "SO_SOMain where id=1", "SA_QuoMain where id=1", "pu_AppVouch where id=1" }) {
			assertEquals(table, "TOA流程建立成功", t6("select cOutStatus from " + table));
		}
		// "||" joins the status text and the control flag into one value, so one query checks both
		// columns.
		assertEquals("制单人未在TOA中授权！否", t6("select cOutStatus || cOutControl from PO_Pomain where poid=3"));
		assertEquals("制单人不符合流程设定条件，如制单人在TOA中没有部门等！否", t6("select cOutStatus || cOutControl from PO_Pomain where poid=4"));
		// Document 2 produces no flow in the leader's list.
		assertEquals(null, task(leader, "T6采购订单:0000000002"));
	}

	@Test
	public void bTheEndOfTheFlowIsWrittenBackToItsDocument() throws Exception {
		String[] po = task(leader, "T6采购订单:0000000001");
		assertEquals("success", leader.post("/workflow.do?op=workflowAnswer", "wfId", po[0], "ownerId", po[1], "isAgree", "true",
				"answerChief", "同意", "answerContent", "好"));
		// The flow's status is 5 after agreement, 4 after refusal and 6 after a restart request.
		// Each outcome writes the verifier or closer name 演示 back to its document.
		assertEquals(5, status(po[0]));
		assertEquals("演示", t6("select cOutVerifier from PO_Pomain where poid=1"));
		assertNotNull(t6("select dcOutVeridDate from PO_Pomain where poid=1"));
		assertTrue(t6("select cOutStatus from PO_Pomain where poid=1").endsWith("同意;"));
		String[] so = task(leader, "T6销售订单:0000000001");
		assertEquals("success", leader.post("/workflow.do?op=workflowAnswer", "wfId", so[0], "ownerId", so[1], "isAgree", "false",
				"answerChief", "不同意", "answerContent", "不行"));
		assertEquals(4, status(so[0]));
		assertEquals("演示", t6("select cCloser from SO_SOMain where id=1"));
		String[] quote = task(leader, "T6销售报价单:0000000001");
		assertEquals("success", leader.post("/workflow.do?op=workflowNeedRestart", "ownerId", quote[1], "content", "重报"));
		assertEquals(6, status(quote[0]));
		assertEquals("演示", t6("select cCloser from SA_QuoMain where id=1"));
		// The requisition's flow is left unanswered, so its closer column stays null.
		assertEquals(null, t6("select cCloser from pu_AppVouch where id=1"));
	}

	@Test
	public void cTheT6MessagesOfTheUserAreInHisPortal() throws Exception {
		String msgs = maker.get("/layoutwork.do?op=getMyWork&workType=t6msg");
		// The maker sees three messages. The leader, who has no link, gets "noright".
		assertTrue(msgs, msgs.contains("msgcount:\"3\""));
		assertTrue(msgs, msgs.contains("cMsgTitle:\"请审核采购订单0000000001\""));
		assertTrue(msgs, msgs.contains("cMsgSrc:\"预警消息\""));
		assertEquals("noright", leader.get("/layoutwork.do?op=getMyWork&workType=t6msg"));
	}

	@Test
	public void dItemsWithoutAFormulaStillMakeTheFlow() throws Exception {
		// Empty formula strings are turned into NULL before document 5 is added, and the import
		// must still succeed.
		t6("update VoucherItems set CardFormula1 = NULL where CardFormula1 = ''");
		t6("insert into PO_Pomain values (5, '0000000005', DATE '2012-03-09', '华光纸业', '演示', NULL, NULL, '是', NULL, NULL, NULL)");
		new HalfHourMonitor().run();
		assertEquals("TOA流程建立成功", t6("select cOutStatus from PO_Pomain where poid=5"));
	}
}

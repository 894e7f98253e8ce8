/*
 * Walks one week plan through its whole life on the web server. A member of a new unit drafts and
 * sends it, the unit's master confirms its items and gives feedback, the member reports progress,
 * and the master scores the summary. Between steps the test reads the stored plan through
 * WeekPlanProxy to check its ftype, which is 2 after sending, 4 after the report and 5 after the
 * summary. Every request depends on the state that the previous ones left.
 */
package com.e3.model.weekplan;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.mobile.MobileWebTest;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.WeekPlanBase;
import com.e3.orm.e3.WeekPlanList;
import com.e3.utils.CommonUtils;

public class WeekPlanWebTest {

	/**
	 * URL-encodes the text as UTF-8, then Base64-encodes those bytes. Base64 output uses only
	 * letters, digits, +, / and =, so the result can never contain the # and ; that separate item
	 * fields and items.
	 */
	private static String b64(String text) throws Exception {
		return Base64.getEncoder().encodeToString(URLEncoder.encode(text, "UTF-8").getBytes("UTF-8"));
	}

	@Test
	public void planSentConfirmedDoneReportedAndSummed() throws Exception {
		String bossId = E3TestServer.addUser("w14s");
		String userId = E3TestServer.addUser("w14a");
		String helperId = E3TestServer.addUser("w14h");
		Browser admin = new Browser().logon("admin", "000000");
		assertEquals("success", admin.post("/hr.do?op=saveUnit", "reportUnitId", "0", "showUnitId", "0", "unitName", "研发部",
				"fcode", "w14d", "masterUserId", bossId).trim());
		// Finds the new unit's fid in HrCache by its fcode; the last matching unit wins, and unit
		// stays null if none matches.
		String unit = null;
		for (HrUnit hrUnit : HrCache.getInstance().getUnitMap().values()) {
			unit = "w14d".equals(hrUnit.getFcode()) ? hrUnit.getFid() : unit;
		}
		assertEquals("success", admin.post("/hr.do?op=saveOtherUser", "unitId", unit, "otherIds", userId).trim());
		Browser boss = new Browser().logon("w14s", "000000");
		Browser user = new Browser().logon("w14a", "000000");
		String start = CommonUtils.getFirstDayOfWeek(), end = CommonUtils.getLastDayOfWeek();
		LocalDate monday = LocalDate.parse(start);

		has(user.get("/weekplan.do?op=toMyWeekPlan&unitId=" + unit), "<dd id=\"startDate\">" + start + "</dd>");
		assertEquals("noHasWeekPlan", user.post("/weekplan.do?op=checkUnitWeekPlan", "unitId", unit).trim());
		assertEquals("success", user.post("/weekplan.do?op=saveOrSendWeekPlanCheck", "unitId", unit).trim());
		// The unit's master gets noMasterUserId where a plain member gets success.
		assertEquals("noMasterUserId", boss.post("/weekplan.do?op=saveOrSendWeekPlanCheck", "unitId", unit).trim());
		// Two items split by a semicolon, each with six #-separated fields: two Base64 texts, a
		// first and a last day, a helper id and a helper name. The second item leaves the helper
		// fields as single spaces.
		String items = b64("写文档") + "#" + b64("文档") + "#" + monday + "#" + monday.plusDays(1) + "#" + helperId + "#助手;"
				+ b64("测试") + "#" + b64("报告") + "#" + monday.plusDays(2) + "#" + monday.plusDays(4) + "# # ";
		String[] plan = { "unitId", unit, "startDate", start, "endDate", end, "weekPlanItems", items };
		// Type 0 with an empty planId stores a draft, and type 1 with the stored fid sends that
		// same plan.
		assertEquals("success", user.post("/weekplan.do?op=saveOrSendWeekPlan", concat(plan, "type", "0", "planId", "")).trim());
		assertEquals("hasWeekPlan", user.post("/weekplan.do?op=checkUnitWeekPlan", "unitId", unit).trim());
		has(user.post("/weekplan.do?op=searchWeekPlan", "unitId", unit), "status:\"计划未提交\"", "workContent:\"写文档\"");
		WeekPlanProxy proxy = new WeekPlanProxy();
		String planId = proxy.searchWeekPlanBase(unit, userId, start, end).get(0).getFid();
		assertEquals("success", user.post("/weekplan.do?op=saveOrSendWeekPlan", concat(plan, "type", "1", "planId", planId)).trim());

		has(boss.get("/weekplan.do?op=toWeekPlanCheck"), "<dd id=\"units\">[{fid=");
		has(boss.post("/weekplan.do?op=searchReportToMeWeekPlan", "startDate", start, "endDate", end), "fid:\"" + planId + "\",ftype:\"2\"");
		has(boss.post("/weekplan.do?op=searchWeekPlanToCheck", "planId", planId), "status:\"计划未确认\"", "noPassWeekPlanList");
		List<WeekPlanList> list = proxy.searchMyWeekPlanAllList(planId);
		String first = list.get(0).getFid(), second = list.get(1).getFid();
		// A confirm from the member is refused, and the plan keeps ftype 2.
		assertEquals("failed", user.post("/weekplan.do?op=confirmWeekPlan", "planId", planId, "item", first, "confirmType", "1").trim());
		assertEquals(2, proxy.getWeekPlanBaseById(planId).getFtype().intValue());
		assertEquals("success", boss.post("/weekplan.do?op=confirmWeekPlan", "planId", planId, "item", first + "," + second,
				"confirmType", "1", "content", "同意").trim());
		// Confirmed items keep only the day, so their start time reads 00:00.
		assertEquals("00:00", CommonUtils.format(proxy.searchMyWeekPlanAllList(planId).get(0).getStartDate(), "HH:mm"));
		has(boss.post("/weekplan.do?op=searchWeekPlanFeedBack", "planId", planId), "appraiseMemo:\"同意\"");
		assertEquals("success", boss.post("/weekplan.do?op=weekPlanFeedback", "planId", planId, "content", "加油").trim());
		has(user.get("/schedule.do?op=actionDispatcher"), "今日计划");
		Browser helper = new Browser().logon("w14h", "000000");
		has(helper.get("/schedule.do?op=actionDispatcher"), "协作日程");
		has(helper.post("/weekplan.do?op=searchHelpWork"), "workContent:\"写文档\"");
		has(user.post("/weekplan.do?op=searchWeekPlanByFid", "fid", planId), "status:\"计划执行中\"");
		// The mobile call takes the user id as server_nonce, and both the master and the helper
		// can read the plan.
		has(MobileWebTest.m("/mobPlan.mo?op=searchWeekPlanByFid", "server_nonce", bossId, "fid", planId), "workContent:\"写文档\"");
		has(MobileWebTest.m("/mobPlan.mo?op=searchWeekPlanByFid", "server_nonce", helperId, "fid", planId), "workContent:\"写文档\"");

		// the plan is finished only when every passed item is
		assertEquals("success", user.post("/weekplan.do?op=updateProcess", "planId", first, "process", "100").trim());
		assertFalse(proxy.getWeekPlanBaseById(planId).getIsFinished());
		assertEquals("success", user.post("/weekplan.do?op=updateProcess", "planId", second, "process", "100").trim());
		assertTrue(proxy.getWeekPlanBaseById(planId).getIsFinished());

		// The added extra item comes back as its own record, marked isExtra.
		String extra = user.post("/weekplan.do?op=addOrUpdateExceptionPlan", "planId", planId, "content", "临时", "result", "",
				"startDate", start, "endDate", start, "lackModify", "", "process", "50");
		has(extra, "isExtra:\"true\"", "workContent:\"临时\"");
		// The greedy .* before fid makes this take the last fid in the answer.
		assertEquals("success", user.post("/weekplan.do?op=deleteExceptionPlan", "fid",
				extra.replaceAll("(?s).*fid:\"([^\"]*)\".*", "$1")).trim());
		has(user.post("/weekplan.do?op=searchConsultWeekPlan", "unitId", unit), "consultWeekPlanList", "写文档");
		// Items are split by a semicolon, with an item id and its Base64 note joined by a colon,
		// and the second item is sent without a note.
		assertEquals("success", user.post("/weekplan.do?op=reportWeekPlan", "planId", planId, "suggestContent", "完成",
				"weekPlanItems", first + ":" + b64("无") + ";" + second).trim());
		assertEquals("failed", helper.post("/weekplan.do?op=reportSummary", "planId", planId, "score", "9", "summaryAnswer", "好").trim());
		assertEquals(4, proxy.getWeekPlanBaseById(planId).getFtype().intValue());
		// An empty score is stored as 0.
		assertEquals("success", boss.post("/weekplan.do?op=reportSummary", "planId", planId, "score", "", "summaryAnswer", "好").trim());
		WeekPlanBase done = proxy.getWeekPlanBaseById(planId);
		assertEquals(5, done.getFtype().intValue());
		assertEquals(0, done.getSummaryAnswerValue().intValue());

		has(boss.get("/weekplan.do?op=toWeekPlanCollect"), "<dd id=\"#tree\">");
		has(boss.post("/weekplan.do?op=weekPlanCollect", "unitId", unit), "weekPlanRoutineUsers:{currentPage:1,pagesCount:1,rowsCount:1");
		has(boss.post("/weekplan.do?op=searchReportToMeAllUser", "unitId", unit, "startDate", start, "endDate", end),
				"fid:\"" + planId + "\",ftype:\"5\"");
		assertEquals("success", user.post("/weekplan.do?op=deleteWeekPlan", "weekPlanId", second).trim());
		// The extra item was deleted earlier, so deleting the second of the two confirmed items
		// leaves one.
		assertEquals(1, proxy.searchMyWeekPlanAllList(planId).size());
	}

	private static String[] concat(String[] a, String... b) {
		// Copies a into a longer array, then writes b after it. Since a holds key-value pairs, b
		// must add whole pairs.
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}

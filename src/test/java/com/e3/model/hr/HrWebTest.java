/*
 * Admin-driven tests of the hr.do ops, checked through responses and through HrCache, the
 * in-memory unit and user store. units covers create, duplicate codes, nesting, update, report-to
 * validation, membership in other units and cascading unit deletion. A second test runs repeated
 * logons while another thread saves units. people covers user edits, pinyin, user number checks,
 * select boxes, resignation and re-placement, and the T6 account binding.
 */
package com.e3.model.hr;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.orm.e3.HrUnit;

public class HrWebTest {

	/**
	 * Scans every cached unit for a matching fcode and returns null when none matches; callers
	 * call getFid at once, so a missing code throws NullPointerException there.
	 */
	private static HrUnit unitByCode(String fcode) {
		for (HrUnit unit : HrCache.getInstance().getUnitMap().values()) {
			if (fcode.equals(unit.getFcode())) {
				return unit;
			}
		}
		return null;
	}

	@Test
	public void units() throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		has(admin.get("/hr.do?op=showHrInfo"), "<dd id=\"rootUnitName\">公司</dd>");
		has(admin.get("/hr.do?op=newUnit&parentId=0"), "<dd id=\"parentUnitName\">公司</dd>");
		String[] unit = { "reportUnitId", "0", "showUnitId", "0", "unitName", "销售部", "nickName", "销售", "fcode", "j12s" };
		assertEquals("success", admin.post("/hr.do?op=saveUnit", unit).trim());
		// Saving the same fcode again answers repeat.
		assertEquals("repeat", admin.post("/hr.do?op=saveUnit", unit).trim());
		String sales = unitByCode("j12s").getFid();
		assertEquals("success", admin.post("/hr.do?op=saveUnit", "reportUnitId", sales, "showUnitId", sales,
				"unitName", "华东组", "fcode", "j12e").trim());
		String east = unitByCode("j12e").getFid();
		has(admin.get("/hr.do?op=showUnitInfo&unitId=0"), "<dd id=\"childrenUnitCount\">1</dd>");
		has(admin.get("/hr.do?op=editUnit&unitId=" + east), "<dd id=\"parentUnitName\">销售部</dd>");
		// Updating a unit to another unit's fcode is refused with repeat.
		assertEquals("repeat", admin.post("/hr.do?op=updateUnit", "unitId", east, "unitName", "x", "fcode", "j12s").trim());
		assertEquals("success", admin.post("/hr.do?op=updateUnit", "unitId", east, "reportUnitId", sales,
				"showUnitId", sales, "unitName", "华南组", "fcode", "j12e").trim());
		assertEquals("华南组", HrCache.getInstance().getUnit(east).getFname());
		// East reports to sales, so making sales report to east would form a loop and fails; a
		// unit reporting to itself fails too.
		assertEquals("failed", admin.post("/hr.do?op=checkReportId", "reportId", east, "unitId", sales).trim());
		assertEquals("success", admin.post("/hr.do?op=checkReportId", "reportId", sales, "unitId", east).trim());
		assertEquals("failed", admin.post("/hr.do?op=checkReportId", "reportId", east, "unitId", east).trim());
		has(admin.post("/hr.do?op=getChildrenUnit", "unitId", "0"), "销售部", "华南组");

		// a member of other units doesn't resign; a unit goes with its child unit and their members
		String userId = E3TestServer.addUser("j12both");
		assertEquals("success", admin.post("/hr.do?op=saveUnit", "reportUnitId", east, "showUnitId", east,
				"unitName", "深圳组", "fcode", "j12z").trim());
		String shenzhen = unitByCode("j12z").getFid();
		assertEquals("success", admin.post("/hr.do?op=saveOtherUser", "unitId", sales, "otherIds", userId).trim());
		assertEquals("success", admin.post("/hr.do?op=saveOtherUser", "unitId", east, "otherIds", userId).trim());
		// For a user who also belongs to other units, the resign response contains false.
		has(admin.post("/hr.do?op=resignUser", "userId", userId, "unitId", "0", "resignTime", "2026-02-01"), "false");
		// Deleting sales also removes its child east and east's child shenzhen from the cache.
		assertEquals("success", admin.post("/hr.do?op=delUnit", "unitId", sales).trim());
		assertNull(HrCache.getInstance().getUnit(sales));
		assertNull(HrCache.getInstance().getUnit(east));
		assertNull(HrCache.getInstance().getUnit(shenzhen));
	}

	@Test
	public void logonsFindThePersonWhileTheAdminSavesUnits() throws Exception {
		E3TestServer.addUser("j12busy");
		Browser admin = new Browser().logon("admin", "000000");
		// Runnable cannot throw checked exceptions, so each failed post is rethrown unchecked
		// inside the thread.
		Thread saving = new Thread(() -> {
			for (int i = 0; i < 8; i++) {
				try {
					admin.post("/hr.do?op=saveUnit", "reportUnitId", "0", "showUnitId", "0", "unitName", "忙" + i, "fcode", "j12busy" + i);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		saving.start();
		// The main thread keeps logging the user on for as long as the saving thread runs; any
		// logon exception fails the test.
		while (saving.isAlive()) {
			new Browser().logon("j12busy", "000000");
		}
	}

	@Test
	public void people() throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		String userId = E3TestServer.addUser("j12p");
		has(new Browser().logon("j12p", "000000").get("/hr.do?op=showUnitSelectBox"), "<dd id=\"unitId\">0</dd>");
		has(admin.get("/hr.do?op=newUser&unitId=0"), "<dd id=\"unitName\">公司</dd>", "positions", "rolers");
		has(admin.get("/hr.do?op=showUserInfo&unitId=0&userId=" + userId), "<dd id=\"worklist\">[");
		has(admin.get("/hr.do?op=editUser&unitId=0&userId=" + userId), "<dd id=\"startDate\">2026-01-01</dd>");
		assertEquals("success", admin.post("/hr.do?op=updateUser", "userId", userId, "unitId", "0", "oldUnitId", "0",
				"userName", "张三", "userNo", "j12p", "startDate", "2026-01-02").trim());
		// The same update without startDate fails.
		assertEquals("failed", admin.post("/hr.do?op=updateUser", "userId", userId, "unitId", "0", "oldUnitId", "0",
				"userName", "张三", "userNo", "j12p").trim());
		// The pinyin field is derived from the user name 张三 as zhangsan.
		assertEquals("zhangsan", HrCache.getInstance().getUser(userId).getPinyin());
		// The number j12p is taken, so the check fails without a userId and succeeds when the
		// userId is its owner's.
		assertEquals("failed", admin.post("/hr.do?op=checkUserNo", "userNo", "j12p").trim());
		assertEquals("success", admin.post("/hr.do?op=checkUserNo", "userNo", "j12p", "userId", userId).trim());
		has(admin.post("/hr.do?op=searchUnit", "userId", userId), "公司");
		has(admin.post("/hr.do?op=getUnitUser", "unitId", "0", "showAll", "0"), "张三");
		has(admin.get("/hr.do?op=showSelectBox&alone=true"), "<dd id=\"unitIds\">0</dd>");
		has(new Browser().logon("j12p", "000000").get("/hr.do?op=showSelectBox&alone=true"), "<dd id=\"unitIds\">0</dd>");
		// resign before the start date is refused; then the account goes and the person waits to be placed
		assertEquals("failed", admin.post("/hr.do?op=resignUser", "userId", userId, "unitId", "0",
				"resignTime", "2025-12-01").trim());
		// A resign time after the start date is accepted, and the user's state turns false.
		has(admin.post("/hr.do?op=resignUser", "userId", userId, "unitId", "0", "resignTime", "2026-02-01"), "isMaster");
		assertFalse(HrCache.getInstance().getUser(userId).getState());
		has(admin.get("/hr.do?op=newUser&unitId=0"), "<dd id=\"noDistributeUsers\">[{fid=");
		// Placing the waiting user into a unit sets the state back to true.
		assertEquals("success", admin.post("/hr.do?op=saveNoDistributeUser", "unitId", "0", "userId", userId).trim());
		assertTrue(HrCache.getInstance().getUser(userId).getState());

		// T6 account binding of the logged-on user
		assertEquals("success", admin.post("/hr.do?op=saveHrUserT6", "acctPWD", "pw", "acctUserID", "demo",
				"acctClientPath", "C:\\T6").trim());
		// The binding belongs to the logged-on user, so it is read back without passing a user id.
		has(admin.post("/hr.do?op=getHrUserT6"), "demo", "pw");
		assertEquals("success", admin.post("/hr.do?op=saveHrUserT6", "acctPWD", "pw", "acctUserID", "demo",
				"acctClientPath", "C:\\T6", "acctId", "001", "acctYear", "2026", "acctServer", "t6host").trim());
		has(admin.post("/hr.do?op=getHrUserT6"), "001", "2026", "t6host");
		assertEquals("success", admin.post("/hr.do?op=delHrUserT6").trim());
		// After deletion the response body is empty.
		assertEquals("", admin.post("/hr.do?op=getHrUserT6").trim());
	}
}

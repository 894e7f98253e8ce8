/*
 * Exercises the internal address list over HTTP as the admin. One test sets up a user and checks
 * the search, unit, mail and JSON views, then takes an address group through its whole life. The
 * other test checks that each export type returns a readable file. Each test adds its own account,
 * so the assertions can look for that account's name.
 */
package com.e3.model.inneraddresslist;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.manager.RawBrowser;

public class InnerAddressListWebTest {

	@Test
	public void employeesAndGroups() throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		String id = E3TestServer.addUser("j12i");
		// This update sets the display name and mobile number that every later search and page
		// checks for, so it must run before them.
		assertEquals("success", admin.post("/hr.do?op=updateUser", "userId", id, "unitId", "0", "oldUnitId", "0",
				"userName", "李四", "userNo", "j12i", "mobilePhone", "13800000012", "startDate", "2026-01-01").trim());
		// The search term is not the stored display name, yet the reply is expected to contain
		// both the name and the phone number.
		has(admin.post("/inneraddresslist.do?op=searchEmployee", "searchName", "lisi"), "李四", "13800000012");
		assertEquals("success", admin.post("/inneraddresslist.do?op=exportCheck", "exportType", "2").trim());
		has(admin.get("/inneraddresslist.do?op=searchEmployee"), "<dd id=\"rootUnitName\">公司</dd>");
		has(admin.get("/inneraddresslist.do?op=showUnitInfo&unitId=0"), "<dd id=\"usersCount\">");
		has(admin.get("/inneraddresslist.do?op=toNewInMail&userId=" + id), "<dd id=\"recieverName\">李四</dd>");
		has(admin.post("/inneraddresslist.do?op=getUserJson", "userIds", id), "李四");

		// This op replies with the new group's id rather than "success". The id is trimmed because
		// the following calls reuse it as groupId.
		String groupId = admin.post("/inneraddresslist.do?op=addAddressGroup", "fname", "j12组", "memo", "m").trim();
		assertEquals("success", admin.post("/inneraddresslist.do?op=editAddressGroup", "groupId", groupId,
				"groupName", "j12组2", "groupMemo", "m").trim());
		has(admin.get("/inneraddresslist.do?op=toGroup"), "<dd id=\"addressGroupList\">[{fid=");
		has(admin.get("/inneraddresslist.do?op=showSelectBox"), "#tree");
		assertEquals("success", admin.post("/inneraddresslist.do?op=editAddressGroupUser", "groupId", groupId, "userIds", id).trim());
		has(admin.post("/inneraddresslist.do?op=showGourpUser", "groupId", groupId), "李四");
		// Group id "0" is expected to list the user as well, independent of the group that was
		// just edited.
		has(admin.post("/inneraddresslist.do?op=showGourpUser", "groupId", "0"), "李四");
		// The group is emptied and the emptiness checked before the group itself is deleted.
		assertEquals("success", admin.post("/inneraddresslist.do?op=deleteAddressGroupUser", "groupId", groupId, "userIds", id).trim());
		assertTrue(!admin.post("/inneraddresslist.do?op=showGourpUser", "groupId", groupId).contains("李四"));
		assertEquals("success", admin.post("/inneraddresslist.do?op=deleteAddressGroup", "groupId", groupId).trim());
	}

	@Test
	public void exports() throws Exception {
		Browser admin = new Browser().logon("admin", "000000");
		// The exports are binary or non-UTF-8. This client returns raw bytes, so each body can be
		// decoded in its own way.
		RawBrowser raw = new RawBrowser("admin");
		String id = E3TestServer.addUser("j12x");
		// Types 1 and 3 are checked here, and type 2 in the other test.
		for (String type : new String[] { "1", "3" }) {
			assertEquals("success", admin.post("/inneraddresslist.do?op=exportCheck", "exportType", type).trim());
		}
		// Type 1, limited to one user, is read as an old-format .xls workbook. The account is
		// expected in column 0 of row index 3, the fourth row.
		HSSFWorkbook excel = new HSSFWorkbook(new ByteArrayInputStream(raw.get(
				"/inneraddresslist.do?op=exportUser&exportType=1&userIds=" + id)));
		assertEquals("j12x", excel.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
		// Type 2 without userIds is decoded as UTF-16. It must hold a column heading and the
		// account.
		has(new String(raw.get("/inneraddresslist.do?op=exportUser&exportType=2"), StandardCharsets.UTF_16), "姓名", "j12x");
		// Type 3 is a zip. Its first entry is named 0.vcf, and that entry read as UTF-8 is a
		// vCard.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(raw.get("/inneraddresslist.do?op=exportUser&exportType=3")));
		assertEquals("0.vcf", zip.getNextEntry().getName());
		has(IOUtils.toString(zip, StandardCharsets.UTF_8), "BEGIN:VCARD");
	}
}

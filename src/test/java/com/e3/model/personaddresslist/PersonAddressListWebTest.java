/*
 * Tests the personal address book through a user's web session: groups, contacts and the three
 * export and import formats. Server answers are plain text, so ids are pulled out of the responses
 * with regexes (groupId) and fed into later calls. One test also checks that a second user gets
 * "failed" on every operation against the first user's data. The other test round-trips exported
 * bytes: it uploads them back as accessories and imports them.
 */
package com.e3.model.personaddresslist;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.manager.RawBrowser;

public class PersonAddressListWebTest {

	/**
	 * The greedy leading ".*" makes the capture take the last group named name. If nothing
	 * matches, replaceAll answers the whole response unchanged rather than an id. The name is
	 * inserted into the pattern as it stands.
	 */
	private static String groupId(Browser user, String name) throws Exception {
		String groups = user.post("/personaddresslist.do?op=searchDefaultGroup");
		return groups.replaceAll("(?s).*fid:\"([^\"]+)\",fname:\"" + name + "\".*", "$1");
	}

	@Test
	public void contactsAndGroups() throws Exception {
		String userId = E3TestServer.addUser("j12pa");
		Browser user = new Browser().logon("j12pa", "000000");
		// A new user starts with an empty group list, rendered as "[]".
		has(user.get("/personaddresslist.do?op=toPersonAddressList"), "<dd id=\"personAddressListGourp\">[]</dd>");
		assertEquals("success", user.post("/personaddresslist.do?op=addAddressListGroup", "groupName", "朋友").trim());
		assertEquals("success", user.post("/personaddresslist.do?op=addAddressListGroup", "groupName", "同事").trim());
		String friends = groupId(user, "朋友");
		String colleagues = groupId(user, "同事");
		// addAddressListUser answers the new contact's id, which is used as both userId and
		// userIds below.
		String id = user.post("/personaddresslist.do?op=addAddressListUser", "groupId", friends, "userName", "王五",
				"userMobilePhone", "139").trim();
		assertEquals("success", user.post("/personaddresslist.do?op=editAddressListUser", "userId", id, "userName", "王六",
				"userMobilePhone", "138").trim());
		// The contact id is sent in the groupId parameter, and the answer carries the edited name
		// and phone.
		has(user.post("/personaddresslist.do?op=getPersonddressList", "groupId", id), "王六", "138");
		has(user.post("/personaddresslist.do?op=searchPerson", "searchName", "王", "groupId", friends), "王六");
		// Adding the contact to a second group answers "1". The default-group summary still counts
		// the contact once (allUserCount 1), even though it is now in two groups.
		assertEquals("1", user.post("/personaddresslist.do?op=addUserToGroup", "userIds", id, "groupId", colleagues).trim());
		has(user.post("/personaddresslist.do?op=searchDefaultGroup"), "allUserCount:\"1\"");
		assertEquals("success", user.post("/personaddresslist.do?op=deleteAddressListUser", "groupId", friends, "userIds", id).trim());
		has(user.post("/personaddresslist.do?op=searchPerson", "groupId", friends), "rowsCount:0");
		E3TestServer.addUser("j12pb");
		Browser other = new Browser().logon("j12pb", "000000");
		// Each call by the second user against the first user's group or contact answers "failed",
		// and the owner's data is unchanged afterwards.
		assertEquals("failed", other.post("/personaddresslist.do?op=editAddressListGroup", "groupId", friends, "groupName", "x").trim());
		assertEquals("failed", other.post("/personaddresslist.do?op=getPersonddressList", "groupId", id).trim());
		assertEquals("failed", other.post("/personaddresslist.do?op=editAddressListUser", "userId", id, "userName", "x").trim());
		assertEquals("failed", other.post("/personaddresslist.do?op=deleteAddressListUser", "userIds", id).trim());
		has(user.post("/personaddresslist.do?op=getPersonddressList", "groupId", id), "王六", "138");
		assertEquals("success", user.post("/personaddresslist.do?op=editAddressListGroup", "groupId", friends, "groupName", "老友").trim());
		assertEquals("success", user.post("/personaddresslist.do?op=deleteAddressListGroup", "groupId", friends).trim());
		// A delete without groupId removes the contact entirely, so the proxy finds no
		// address-list entries left for the user.
		assertEquals("success", user.post("/personaddresslist.do?op=deleteAddressListUser", "userIds", id).trim());
		assertEquals(0, new PersonAddressListProxy().getAllAddressList(userId).size());
	}

	@Test
	public void exportsAndImports() throws Exception {
		E3TestServer.addUser("j12pe");
		Browser user = new Browser().logon("j12pe", "000000");
		RawBrowser raw = new RawBrowser("j12pe");
		// With no contacts yet, the export check fails for a type.
		assertEquals("failed", user.post("/personaddresslist.do?op=exportCheck", "exportType", "1").trim());
		user.post("/personaddresslist.do?op=addAddressListUser", "userName", "赵一", "userMobilePhone", "137");
		// Export types 1, 2 and 3 yield a spreadsheet, comma-separated text and a zip of vcf
		// entries, as the assertions below read them.
		for (String type : new String[] { "1", "2", "3" }) {
			assertEquals("success", user.post("/personaddresslist.do?op=exportCheck", "exportType", type).trim());
		}
		byte[] excel = raw.get("/personaddresslist.do?op=exportUser&exportType=1");
		// Row 3, cell 0 holds the first contact's name, so rows 0 to 2 are taken up before the
		// data.
		assertEquals("赵一", new HSSFWorkbook(new ByteArrayInputStream(excel)).getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
		has(new String(raw.get("/personaddresslist.do?op=exportUser&exportType=2")), "赵一,137");
		byte[] zip = raw.get("/personaddresslist.do?op=exportUser&exportType=3");
		assertEquals("0.vcf", new ZipInputStream(new ByteArrayInputStream(zip)).getNextEntry().getName());

		// each import reads a file uploaded as an accessory; the same names are skipped unless overridden
		raw.upload("/upload.do?op=uploadFile", "relateId=j12i1", "a.csv", "姓名,手机\r\n钱二,136\r\n赵一,1\r\n".getBytes());
		// Each import answers a count as text. The CSV holds one new name and one already present,
		// and this import answers "1".
		assertEquals("1", user.post("/personaddresslist.do?op=importPerson", "relateId", "j12i1", "importType", "2").trim());
		raw.upload("/upload.do?op=uploadFile", "relateId=j12i2", "a.zip", zip);
		assertEquals("1", user.post("/personaddresslist.do?op=importPerson", "relateId", "j12i2", "importType", "3",
				"isOverride", "true").trim());
		raw.upload("/upload.do?op=uploadFile", "relateId=j12i3", "a.xls", excel);
		assertEquals("1", user.post("/personaddresslist.do?op=importPerson", "relateId", "j12i3", "importType", "1",
				"isOverride", "true").trim());
		has(user.post("/personaddresslist.do?op=searchPerson", "searchName", "钱二"), "136");
		// The downloadable template's header sits in row 2, and column 7 is the group column.
		HSSFWorkbook template = new HSSFWorkbook(new ByteArrayInputStream(raw.get("/personaddresslist.do?op=downloadTemplate")));
		assertEquals("分组", template.getSheetAt(0).getRow(2).getCell(7).getStringCellValue());
		// ISO-8859-1 maps each byte to one char, so the zip's leading "PK" signature can be
		// checked as a string.
		assertTrue(new String(zip, StandardCharsets.ISO_8859_1).startsWith("PK"));
	}
}

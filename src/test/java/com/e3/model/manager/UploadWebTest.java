/*
 * Tests the upload, accessory and download pages with RawBrowser for the multipart and raw bodies,
 * and with Browser for the form posts. The files are tied to relate ids, a bulletin record or
 * coordinator steps, and are then found again through findAccessory, EbbProxy and
 * CoordinatorProxy.
 */
package com.e3.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import com.e3.E3TestServer.Browser;
import com.e3.model.coordinator.CoordinatorProxy;
import com.e3.model.ebb.EbbProxy;

public class UploadWebTest {

	@Test
	public void filesOfARecord() throws Exception {
		RawBrowser raw = new RawBrowser("admin");
		Browser admin = new Browser().logon("admin", "000000");
		// Two files go up in one request, one of them with a Chinese name.
		assertTrue(raw.upload("/upload.do?op=uploadFile", "relateId=j12r", "a.txt", "aaa", "报告.txt", "bbb").startsWith("success,"));
		String list = admin.post("/accessory.do?op=findAccessory", "refId", "j12r");
		// The listing writes non-ASCII file names as numeric character references.
		assertTrue(list, list.contains("a.txt") && list.contains("&#25253;&#21578;.txt"));
		// An .exe file is refused, and the whole refusal message is the answer.
		assertEquals("failed,上传文件后缀为.exe，属于受限文件，无法上传", raw.upload("/upload.do?op=uploadFile", "relateId=j12x", "x.exe", "x"));

		// a record keeps its accessory flag until its last file is removed
		String ebb = UUID.randomUUID().toString();
		admin.post("/ebb.do?op=saveEbb", "fid", ebb, "ebbTitle", "j12", "content", "c", "ftype", "1", "issueUnitId", "0",
				"inceptUserIds", "", "hasAccessory", "true", "saveType", "save");
		String[] ids = new String[2];
		for (int i = 0; i < 2; i++) {
			// The answer is split on commas, and its second field is the new accessory id.
			ids[i] = new String(raw.send("/upload.do?op=uploadForWebkit&relateId=" + ebb + "&fileName=w.txt",
					"application/octet-stream", "webkit".getBytes())).split(",")[1];
		}
		assertEquals("webkit", admin.get("/upload.do?op=downloadFile&accessoryId=" + ids[0]));
		for (int i = 0; i < 2; i++) {
			assertEquals("success", admin.post("/upload.do?op=removeFile", "accessoryId", ids[i]).trim());
			// The record keeps hasAccessory after the first removal and loses it after the second.
			assertEquals(i == 0, new EbbProxy().getEbbById(ebb).getHasAccessory());
		}
		// With no files left, findAccessory answers with a failure message instead of a list.
		assertEquals("附件加载失败", admin.post("/accessory.do?op=findAccessory", "refId", ebb).trim());

		raw.upload("/upload.do?op=uploadOneFile", "relateId=j12o", "one.txt", "1");
		raw.upload("/upload.do?op=uploadOneFile", "relateId=j12o", "two.txt", "2");
		list = admin.post("/accessory.do?op=findAccessory", "refId", "j12o");
		// uploadOneFile replaces the earlier file of the same relate id instead of adding to it.
		assertTrue(list, list.contains("two.txt") && !list.contains("one.txt"));
		// a relateId field sent after the file still links it
		raw.send("/upload.do?op=uploadOneFile", "multipart/form-data; boundary=b", ("--b\r\nContent-Disposition: form-data; name=\"f0\"; "
				+ "filename=\"late.txt\"\r\n\r\nz\r\n--b\r\nContent-Disposition: form-data; name=\"relateId\"\r\n\r\nj12l\r\n--b--\r\n").getBytes());
		assertTrue(admin.post("/accessory.do?op=findAccessory", "refId", "j12l").contains("late.txt"));

		// The coordinator upload answers with the file id as its second comma field, and the file
		// is listed under the step id.
		String fileId = raw.upload("/upload.do?op=coordinateUploadFile", "coodid=j12c&stepid=j12s&type=1", "c.txt", "c").split(",")[1];
		assertTrue(admin.post("/accessory.do?op=findAccessory", "refId", "j12s").contains(fileId));
		raw.upload("/upload.do?op=coordinateUploadFile", "coodid=j12c&stepid=j12t&type=1", "d.txt", "d", "e.txt", "e");
		// Both files of one request are stored for the coordinator and step pair.
		assertEquals(2, new CoordinatorProxy().getCoordinatorAccessoryList("j12c", "j12t").size());
	}
}

/*
 * Drives the customer module end to end over HTTP, using E3TestServer browsers logged on as
 * freshly added users, and asserts on the plain-text and JSON-like bodies each op returns. The
 * first test runs one ordered story: customer types and customers, sharing, follow-up plans, hot
 * and public flags, transfer, mail and SMS sending, deletion, and the list of a resigned person's
 * customers. Later steps reuse ids that the fid helper pulls out of earlier responses. The second
 * test exports one user's customers to a spreadsheet, uploads it as another user's attachment and
 * imports it, then checks a numeric phone cell and the template download. State lives in server
 * data shared between steps, so reordering steps changes what later assertions see.
 */
package com.e3.model.customer;

import static com.e3.E3TestServer.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.manager.RawBrowser;
import com.e3.orm.e3.CustomerBase;
import com.e3.orm.e3.MailOutbox;

public class CustomerWebTest {

	/**
	 * Returns the fid of the record whose fname equals name, for example 7 from
	 * fid:"7",fname:"VIP" with name VIP. The (?s) flag lets .* cross newlines, and the greedy
	 * leading .* means the last matching record wins. If nothing matches, replaceAll returns the
	 * whole json unchanged, so the caller gets the body instead of an id. name goes into the regex
	 * unescaped, so it must hold no regex metacharacters.
	 */
	private static String fid(String json, String name) {
		return json.replaceAll("(?s).*fid:\"([^\"]*)\",fname:\"" + name + "\".*", "$1");
	}

	@Test
	public void typesCustomersPlansSharingAndSending() throws Exception {
		E3TestServer.addUser("k14a");
		String bobId = E3TestServer.addUser("k14b");
		String carolId = E3TestServer.addUser("k14c");
		Browser alice = new Browser().logon("k14a", "000000");
		Browser bob = new Browser().logon("k14b", "000000");
		Browser carol = new Browser().logon("k14c", "000000");
		// Prefix for every customer op; each call appends the op name.
		String op = "/customer.do?op=";

		assertEquals("success", alice.post(op + "saveCustomerType", "ctmTypeName", "VIP").trim());
		assertEquals("success", alice.post(op + "saveCustomerType", "ctmTypeName", "临时").trim());
		String types = alice.post(op + "searchCustomerType");
		// Both ids are read only after both saves so that one search lists both types; temp is
		// renamed and then deleted, while vip stays in use for the customers below.
		String vip = fid(types, "VIP"), temp = fid(types, "临时");
		assertEquals("success", alice.post(op + "updateCustomerType", "typeId", temp, "typeName", "短期").trim());
		has(alice.post(op + "getCustomerTypeBase", "typeId", temp), "fname:\"短期\"");
		// temp has no customers, so the delete succeeds; compare the refusal for vip further down.
		assertEquals("success", alice.post(op + "deleteCustomerType", "typeId", temp).trim());
		has(alice.get(op + "toCustomerSource"), "<dd id=\"customerTypes\">[{fid=");

		// Contact fields shared by every save and update; concat appends the per-call type, name
		// and id pairs after them.
		String[] form = { "ctmLinkman", "李", "ctmTelephone", "1", "ctmArea", "京", "ctmEmail", "k@e3.cn", "ctmMobile", "139" };
		assertEquals("success", alice.post(op + "saveCustomer", concat(form, "ctmTypeId", vip, "ctmName", "北方公司")).trim());
		assertEquals("success", alice.post(op + "saveCustomer", concat(form, "ctmTypeId", vip, "ctmName", "Acme")).trim());
		// A type that still has customers is not deleted, and the body is haveCustomer instead of
		// success.
		assertEquals("haveCustomer", alice.post(op + "deleteCustomerType", "typeId", vip).trim());
		// A count of 2 is the two customers just saved under vip.
		has(alice.post(op + "searchMyCustomerType"), "fname:\"VIP\",customerCount:\"2\"");
		String north = fid(alice.post(op + "searchCustomer"), "北方公司");
		// The partial name Acm is enough for searchName to find Acme.
		String acme = fid(alice.post(op + "searchCustomer", "searchName", "Acm"), "Acme");
		// Pinyin initial B finds only 北方公司, so resultCount is 1; Acme does not match.
		has(alice.post(op + "searchCustomerByPinyin", "pinyinChar", "B"), "fname:\"北方公司\"", "resultCount:\"1\"");

		// shared with bob, who edits it; alice stays its creator
		assertEquals("success", alice.post(op + "shareCustomer", "customerId", acme, "toUserIds", bobId).trim());
		// The share list comes back as the user id, a comma, a colon, the user name and a trailing
		// comma.
		assertEquals(bobId + ",:k14b,", alice.post(op + "getCustomerShare", "customerId", acme).trim());
		// Under the share filter bob sees Acme with isMy false, because the customer is not his
		// own.
		has(bob.post(op + "searchCustomer", "filterType", "share"), "fname:\"Acme\"", "isMy:\"false\"");
		assertEquals("success", bob.post(op + "updateCustomer", concat(form, "ctmId", acme, "ctmTypeId", vip, "ctmName", "Acme二")).trim());
		// Reads the row straight from the store through CustomerProxy to check what updateCustomer
		// persisted, not what a page shows.
		CustomerBase edited = (CustomerBase) new CustomerProxy().getObjectById(CustomerBase.class, acme);
		assertEquals("Acme二", edited.getFname());
		// After the share recipient's edit, getUserId still equals getSoucreUserId.
		assertEquals(edited.getUserId(), edited.getSoucreUserId());
		// carol, to whom it is not shared, changes nothing of it
		assertEquals("failed", carol.post(op + "updateCustomer", concat(form, "ctmId", acme, "ctmTypeId", vip, "ctmName", "丙")).trim());
		// Sharing, transferring and deleting are each refused with failed for a user who has no
		// share.
		assertEquals("failed", carol.post(op + "shareCustomer", "customerId", acme, "toUserIds", carolId).trim());
		assertEquals("failed", carol.post(op + "transferCustomer", "customerIds", acme, "toUserId", carolId).trim());
		assertEquals("failed", carol.post(op + "deleteCustomer", "customerIds", acme).trim());
		has(alice.post(op + "searchCustomer", "filterType", "my"), "fname:\"Acme二\"");
		// Carol's refused share left the share list exactly as before.
		assertEquals(bobId + ",:k14b,", alice.post(op + "getCustomerShare", "customerId", acme).trim());

		// Two plans for the same customer; the later one has mature 80% and activity 拜访.
		assertEquals("success", alice.post(op + "addNearPlan", "customerId", acme, "mature", "50%", "currActivity", "电话",
				"currNearUser", bobId, "chieflyLinkman", "李").trim());
		assertEquals("success", alice.post(op + "addNearPlan", "customerId", acme, "mature", "80%", "currActivity", "拜访",
				"currNearUser", bobId, "chieflyLinkman", "李").trim());
		// Only one plan row is listed, and it carries the later plan's values.
		has(alice.post(op + "getCustomerNearPlan", "customerId", acme), "rowsCount:1", "mature:\"80%\"", "currNearUserName:\"k14b\"");
		// getCustomer reflects the latest plan's activity together with the type name.
		has(alice.post(op + "getCustomer", "customerId", acme), "currActivity:\"拜访\"", "typeName:\"VIP\"");

		assertEquals("success", alice.post(op + "settingHotCustomer", "customerIds", acme).trim());
		// Only Acme is flagged hot, so the hot filter returns exactly one result.
		has(alice.post(op + "searchCustomer", "filterType", "hot"), "resultCount:\"1\"", "fname:\"Acme二\"");
		assertEquals("success", alice.post(op + "settingPublicCustomer", "customerIds", north).trim());
		// A public customer is visible to carol even though nothing was shared with her.
		has(carol.post(op + "searchCustomer", "filterType", "public"), "fname:\"北方公司\"");
		assertEquals("success", alice.post(op + "transferCustomer", "customerIds", north, "toUserId", carolId).trim());
		// After the transfer, north is in carol's own list with isMy true.
		has(carol.post(op + "searchCustomer", "filterType", "my"), "fname:\"北方公司\"", "isMy:\"true\"");

		// Customer ids go comma-joined in the query string; alice has no mail configuration, so
		// the list is empty.
		has(alice.get(op + "toBatchSendMail&customerIds=" + north + "," + acme), "<dd id=\"mailConfigList\">[]</dd>");
		// Called right after the batch-mail page with two customer ids, and expects two results,
		// so this order of calls matters.
		has(alice.post(op + "searchCustomerBySession"), "resultCount:\"2\"");
		// The test chooses the fid k14m itself so the outbox row can be fetched by that id right
		// after.
		assertEquals("success", alice.post(op + "sendMail", "fid", "k14m", "frommail", "k@e3.cn", "attachflag", "false",
				"mailcontent", "您好", "mailtitle", "问候", "ontimesend", "false", "tomail", "k@e3.cn").trim());
		MailOutbox mail = (MailOutbox) new CustomerProxy().getObjectById(MailOutbox.class, "k14m");
		assertEquals("问候", mail.getMailtitle());
		has(alice.get(op + "toBatchSendMessage&customerIds=" + acme), "<dd id=\"fid\">");
		// A sendTime that is not a parseable time gives failed; an empty sendTime succeeds, even
		// with a newline in the content.
		assertEquals("failed", alice.post(op + "sendSms", "smsContent", "您好", "mobiles", "139", "sendTime", "明天").trim());
		assertEquals("success", alice.post(op + "sendSms", "smsContent", "您好\n再见", "mobiles", "139", "sendTime", "").trim());

		assertEquals("success", alice.post(op + "deleteCustomer", "customerIds", acme).trim());
		// Alice's own list is empty now: Acme is deleted and north was transferred to carol.
		has(alice.post(op + "searchCustomer", "filterType", "my"), "resultCount:\"0\"");

		// customers of a person who left are listed for sorting out
		assertTrue(new Browser().logon("admin", "000000").post("/hr.do?op=resignUser", "userId", carolId, "unitId", "0",
				"resignTime", "2026-12-31").contains("isMaster"));
		// With carol resigned, alice's public filter returns no customers.
		has(alice.post(op + "searchCustomer", "filterType", "public"), "resultCount:\"0\"");
		has(alice.get(op + "toCustomerNeaten"), "<dd id=\"customerTypes\">[]</dd>");
		// The resigned person's customers are listed with that person's user name.
		has(alice.post(op + "searchDimissionPersonCustomer"), "fname:\"北方公司\"", "userName:\"k14c\"");
		// Lowercase b matches just as uppercase B did in the earlier pinyin search.
		has(alice.post(op + "searchDimissionPersonCustomerByPinyin", "pinyinChar", "b"), "resultCount:\"1\"");
		// A resigned person's customer can still be transferred to an active user.
		assertEquals("success", alice.post(op + "transferCustomer", "customerIds", north, "toUserId", bobId).trim());
		has(bob.post(op + "searchCustomer", "filterType", "my"), "fname:\"北方公司\"");
	}

	@Test
	public void exportedCustomersImportAndTheTemplate() throws Exception {
		E3TestServer.addUser("k14d");
		E3TestServer.addUser("k14e");
		Browser dan = new Browser().logon("k14d", "000000");
		String op = "/customer.do?op=";
		assertEquals("success", dan.post(op + "saveCustomerType", "ctmTypeName", "代理商").trim());
		// The greedy .* keeps the last fid in the body; for this fresh user the only type is 代理商.
		String type = dan.post(op + "searchCustomerType").replaceAll("(?s).*fid:\"([^\"]*)\".*", "$1");
		assertEquals("success", dan.post(op + "saveCustomer", "ctmTypeId", type, "ctmName", "东方代理", "ctmMobile", "138").trim());
		// A customer with an empty type id; after import it shows typeName 未知.
		assertEquals("success", dan.post(op + "saveCustomer", "ctmTypeId", "", "ctmName", "散户").trim());

		// RawBrowser returns the raw bytes of dan's spreadsheet export.
		byte[] excel = new RawBrowser("k14d").get(op + "exportExcel");
		RawBrowser raw = new RawBrowser("k14e");
		Browser eve = new Browser().logon("k14e", "000000");
		// The upload is attached to the accId that the source page embeds in a dd element, and
		// importExcel reads it back by the same accId.
		String accId = eve.get(op + "toCustomerSource").replaceAll("(?s).*<dd id=\"accId\">([^<]*)<.*", "$1");
		assertTrue(new String(raw.send("/upload.do?op=uploadForWebkit&fileName=c.xls&relateId=" + accId,
				"application/octet-stream", excel), "UTF-8").startsWith("success,"));
		assertEquals("success", eve.post(op + "importExcel", "accId", accId).trim());
		has(eve.post(op + "searchCustomer", "filterType", "my"), "resultCount:\"2\"", "fname:\"东方代理\",", "mobile:\"138\"",
				"fname:\"散户\"", "typeName:\"未知\"");
		// Dan's type still counts one customer, so the import created eve's copies without
		// touching dan's customers.
		has(dan.post(op + "searchMyCustomerType"), "fname:\"代理商\",customerCount:\"1\"");
		// Importing the same accId a second time is refused.
		assertEquals("failed", eve.post(op + "importExcel", "accId", accId).trim());

		// a phone number typed into the sheet as a number
		HSSFWorkbook book = new HSSFWorkbook();
		// Row index 3 is the fourth sheet row; the name goes in column 0 and the phone number in
		// column 5 as a numeric cell.
		HSSFRow row = book.createSheet().createRow(3);
		row.createCell(0).setCellValue("号码公司");
		// Stored as the double 13800138000; the search below expects the import to render it as
		// plain digits, with no decimal point or exponent.
		row.createCell(5).setCellValue(13800138000d);
		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		book.write(sheet);
		// A fresh accId is needed for the second upload so the import reads the new sheet.
		accId = eve.get(op + "toCustomerSource").replaceAll("(?s).*<dd id=\"accId\">([^<]*)<.*", "$1");
		raw.send("/upload.do?op=uploadForWebkit&fileName=n.xls&relateId=" + accId, "application/octet-stream", sheet.toByteArray());
		assertEquals("success", eve.post(op + "importExcel", "accId", accId).trim());
		has(eve.post(op + "searchCustomer", "searchName", "号码"), "mobile:\"13800138000\"");

		byte[] template = raw.get(op + "downloadTemplate");
		// The downloaded template must match the file in the webapp folder byte for byte; the path
		// is relative to the working directory.
		assertArrayEquals(Files.readAllBytes(new File("src/main/webapp/customer/客户信息.xls").toPath()), template);
	}

	/**
	 * Returns a new array holding a followed by b, leaving a untouched. For example, 10 form
	 * entries plus 4 extra give 14. copyOf pads with nulls, and arraycopy fills them.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}

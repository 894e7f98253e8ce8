/*
 * Runs console setup jobs against one Firebird database that is created once per class in a temp
 * home. The jobs are importing units, people and accounts from an Excel sheet, keeping the trial
 * start date, and saving T6 connection settings and controls. Class setup builds the database and
 * sets the t6db system property to a file in that home, and each test selects the home again
 * before it runs. All tests therefore share one database whose rows accumulate across them. The
 * query helper turns the first two result columns into a map that the assertions use as
 * name-to-value lookups.
 */
package com.e3.console.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e3.console.ConsoleConfigure;
import com.e3.console.ConsoleHome;
import com.e3.console.pubsub.ServerUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The console's jobs on the E3 database (a scratch E3.FDB on this machine's Firebird server). */
public class ServerInitorTest {

	private static File home;

	@BeforeClass
	public static void createDb() throws Exception {
		// A fresh temp directory per run keeps this database and its t6 files apart from any other
		// console home.
		home = Files.createTempDirectory("console").toFile();
		ConsoleHome.createDb(home);
		System.setProperty("t6db", new File(home, "t6/t6").getPath());
	}

	@Before
	public void useHome() throws Exception {
		// Selecting the home before every test means each one starts from the same home, even
		// after a test that selects it again itself.
		ConsoleHome.use(home);
	}

	/**
	 * Maps column 1 to column 2 for every row; a repeated key keeps the value of the last row
	 * read, so size() counts distinct keys, not rows.
	 */
	private static Map<String, String> query(String sql) throws Exception {
		Map<String, String> rows = new HashMap<String, String>();
		// Connects over TCP to the local server by the database file's path in the home, with
		// UTF-8 so Chinese names match the Java strings used as keys.
		try (Connection con = DriverManager.getConnection("jdbc:firebirdsql:127.0.0.1:" + home
				+ "/db/E3.FDB?charSet=UTF-8", "SYSDBA", "masterkey");
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				rows.put(rs.getString(1), rs.getString(2));
			}
		}
		return rows;
	}

	@Test
	public void excelInitialisesUnitsPeopleAndAccounts() throws Exception {
		File xls = new File(home, "people.xls");
		WritableWorkbook book = Workbook.createWorkbook(xls);
		book.createSheet("说明", 0);
		WritableSheet sheet = book.createSheet("人员", 1);
		// Row 0 is the header. Text in columns 0–1 names a unit, and columns 2–7 hold a person.
		// The 研发部 row is shifted eight columns into the lower-unit columns, which the reportunitid
		// assertion shows makes it a sub-unit of 总部.
		String[][] rows = { { "部门名称", "部门编码", "姓名", "帐号", "手机", "电话", "是否负责人", "编号", "下级部门名称" },
				{ "总部", "01", "张三", "zhangsan", "13800000000", "", "是", "001" },
				{ "", "", "李四", "lisi" },
				{ "", "", "", "", "", "", "", "", "研发部", "0101", "王五", "wangwu" },
				// back up a level by the upper unit in its own columns; a blank row ends the import
				{ "市场部", "02" }, {}, { "财务部", "03" } };
		// Only the cells each row lists are written, so the empty row stays wholly blank and stops
		// the import before 财务部.
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				sheet.addCell(new Label(c, r, rows[r][c]));
			}
		}
		book.write();
		book.close();
		// The enterprise name becomes the root unit, which the assertions expect under id 0.
		ConsoleConfigure.enterpriseName = "测试公司";
		ServerInitor.getInstance().unit2Db(ServerInitor.getInstance().loadExcelFile(xls));

		Map<String, String> units = query("select fname, fid from hr_unit");
		// Four units are the root, 总部, 研发部 and 市场部; 财务部 after the blank row is not imported.
		assertEquals(4, units.size());
		assertEquals("0", units.get("测试公司"));
		// 市场部, given in the upper columns, reports to the root (0) rather than to the 总部 unit
		// before it.
		assertEquals("0", query("select fname, reportunitid from hr_unit").get("市场部"));
		Map<String, String> users = query("select fname, fid from hr_user");
		assertEquals(units.get("总部"), query("select fname, reportunitid from hr_unit").get("研发部"));
		// The 是 in the head column makes 张三 the master user of 总部.
		assertEquals(users.get("张三"), query("select fname, masteruserid from hr_unit").get("总部"));
		assertEquals("zhangsan", query("select fname, pinyin from hr_user").get("张三"));
		assertEquals(users.get("王五"), query("select account, userid from account_base").get("wangwu"));
		assertEquals(4, query("select account, state from account_base").size());
	}

	@Test
	public void trialStartDateIsKeptInConfigAndDatabase() throws Exception {
		// setInitDate followed by init loads the start date into ConsoleConfigure.initDate; on a
		// new database it begins with today's date.
		ServerUtils.setInitDate();
		ConsoleConfigure.getInstance().init();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(ConsoleConfigure.initDate, ConsoleConfigure.initDate.startsWith(today));
		// The database keeps the date encoded, and decoding it must give exactly the text the
		// configuration holds.
		assertEquals(ConsoleConfigure.initDate, ServerUtils.decode(ServerInitor.getInstance().getDbInitDate()));

		// a reinstalled server takes the start date that the database keeps
		ServerInitor.getInstance().saveDbInitDate("2012-03-05 10:00:00");
		// Selecting the home again and repeating both calls must now yield the saved date instead
		// of today.
		ConsoleHome.use(home);
		ServerUtils.setInitDate();
		ConsoleConfigure.getInstance().init();
		assertEquals("2012-03-05 10:00:00", ConsoleConfigure.initDate);
	}

	@Test
	public void t6SetupReadsAccountsAndSetsControls() throws Exception {
		// Saving the settings fills t6_param (account 001, year 2012) and writes a Hibernate file
		// whose URL names the given server on port 1433.
		ServerConfiger.getInstance().saveT6Conf("t6server", "sa", "", true);
		assertEquals("2012", query("select acct_id, acct_year from t6_param").get("001"));
		String hibernate = FileUtils.readFileToString(new File(ConsoleConfigure.serverExtraT6HibConfPath), "UTF-8");
		assertTrue(hibernate, hibernate.contains("jdbc:jtds:sqlserver://t6server:1433;DatabaseName=ufsystem"));
		ConsoleConfigure.getInstance().init();
		// The last saveT6Conf argument, true, shows up as the t6Comm flag once the configuration
		// is reloaded.
		assertEquals(Boolean.TRUE, ConsoleConfigure.t6Comm);

		ServerInitor initor = ServerInitor.getInstance();
		initor.updateToaControl(false, true, false, true, "t6server", "sa", "", "001", "2012");
		// The four booleans come back joined by semicolons in the order given, looked up by
		// server, user, password, account and year.
		assertEquals("false;true;false;true", initor.getToaControl("t6server", "sa", "", "001", "2012"));
	}
}

/*
 * Checks that a due backup run copies db/E3.FDB and the uploads tree into dated folders under bak
 * and records the date in config.properties.
 */
package com.e3.console.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e3.console.ConsoleConfigure;
import com.e3.console.ConsoleHome;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class AutoTaskExcutorTest {

	@Test
	public void dueBackupsCopyDatabaseAndUploadsUnderHome() throws Exception {
		File home = ConsoleHome.create();
		ConsoleHome.write(new File(home, "db/E3.FDB"), "database");
		ConsoleHome.write(new File(home, "uploads/2012/a.txt"), "upload");
		// never backed up yet: the backups are due at once
		ConsoleConfigure.dbbackupPeriod = 1;
		ConsoleConfigure.filebackupPeriod = 2;
		new AutoTaskExcutor().run();
		// Folder names and the saved bak dates both use this yyyyMMdd string for the day the test
		// runs.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File db = new File(home, "bak/dbbak/DB" + today + "/E3.FDB");
		File upload = new File(home, "bak/filebak/UPLOAD" + today + "/2012/a.txt");
		// The copies may finish after run returns, so this polls up to 50 times at 100 ms, about
		// five seconds, before asserting.
		for (int i = 0; i < 50 && !(db.exists() && upload.exists()); i++) {
			Thread.sleep(100);
		}
		assertEquals("database", FileUtils.readFileToString(db, "UTF-8"));
		assertEquals("upload", FileUtils.readFileToString(upload, "UTF-8"));
		String conf = FileUtils.readFileToString(new File(home, "bin/conf/config.properties"), "UTF-8");
		assertTrue(conf, conf.contains("dbbakDate=" + today) && conf.contains("filebakDate=" + today));
	}
}

/*
 * Tests ConsoleConfigure against a scratch home from ConsoleHome. Mobile settings rewrite only the
 * plugin files present, saveConf writes keys an old config lacks, and an unparseable config is
 * reported on standard error rather than thrown.
 */
package com.e3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ConsoleConfigureTest {

	@Test
	public void mobileSyncRewritesTheAppsThatAreThere() throws Exception {
		File home = ConsoleHome.create();
		File oaplugin = new File(home, "tomcat/webapps/oaplugin/WEB-INF");
		// Stale values that changeMobileSet must replace. user=sa checks that unrelated keys
		// survive.
		ConsoleHome.write(new File(oaplugin, "db.properties"), "dbcon=old\nuser=sa\n");
		ConsoleHome.write(new File(oaplugin, "applicationContext-ibatis.xml"),
				"<beans><bean id=\"ds\"><property name=\"url\"><value>old</value></property></bean></beans>");
		// mep-admin, mep-services and pushmail are not installed, and there is no database
		ConsoleConfigure.getInstance().changeMobileSet();
		// The expected URL points at db/E3.FDB under the scratch home, the value both plugin files
		// must end up holding.
		String db = "jdbc:firebirdsql:127.0.0.1:" + home + File.separator + "db" + File.separator + "E3.FDB";
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(oaplugin, "db.properties"))) {
			props.load(in);
		}
		assertEquals(db, props.getProperty("dbcon"));
		assertEquals("http://127.0.0.1:8080/", props.getProperty("remote"));
		assertEquals("sa", props.getProperty("user"));
		String xml = FileUtils.readFileToString(new File(oaplugin, "applicationContext-ibatis.xml"), "UTF-8");
		assertTrue(xml, xml.contains("<value>" + db + "</value>"));
	}

	@Test
	public void settingsAreSavedWhenTheConfigLacksKeys() throws Exception {
		File home = ConsoleHome.create();
		File conf = new File(home, "bin/conf/config.properties");
		// a config.properties of an older install, without these keys
		ConsoleHome.write(conf, FileUtils.readFileToString(conf, "UTF-8")
				.replaceAll("(?m)^(logoUrl|enterpriseName|dbbakDate|filebakDate|modemPort|socketPort)=\\n", ""));
		ConsoleConfigure.getInstance().init();
		// Set after init so the saved value comes from this field, then cleared so the final init
		// must reread it from the file.
		ConsoleConfigure.dbbackupPeriod = 1;
		ConsoleConfigure.getInstance().saveConf();
		ConsoleConfigure.dbbackupPeriod = 0;
		ConsoleConfigure.getInstance().init();
		assertEquals(1, ConsoleConfigure.dbbackupPeriod);
	}

	@Test
	public void aConfigThatCantBeReadIsReported() throws Exception {
		File home = ConsoleHome.create();
		File conf = new File(home, "bin/conf/config.properties");
		// Without the dbbackupPeriod line, init is expected to print a NumberFormatException
		// instead of throwing.
		ConsoleHome.write(conf, FileUtils.readFileToString(conf, "UTF-8").replaceAll("(?m)^dbbackupPeriod=.*\\n", ""));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// stderr is swapped for a buffer and restored in finally, so later tests still print
		// normally.
		System.setErr(new PrintStream(err, true));
		try {
			ConsoleConfigure.getInstance().init();
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString(), err.toString().contains("NumberFormatException"));
	}
}

package com.e3.console;

import com.e3.E3TestServer;
import com.e3.console.pubsub.ServerConstants;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A scratch E3 home for the console's tests: the files the console reads, written as the e3home
 * template has them, and ConsoleConfigure's paths pointed at it (getInstance sets them only once,
 * from user.dir), then ConsoleConfigure.init().
 */
public final class ConsoleHome {

	private ConsoleHome() {
	}

	public static File create() throws Exception {
		return use(Files.createTempDirectory("console").toFile());
	}

	/** Writes the settings afresh into home and reads them. */
	public static File use(File home) throws Exception {
		File bin = new File(home, "bin");
		write(new File(bin, "conf/config.properties"), "webHost=127.0.0.1\nwebPort=8080\nsmsStrat=false\n"
				+ "autoStart=false\nclientStart=false\nhasInit=false\nhasRegist=false\ndbbackupPeriod=0\n"
				+ "filebackupPeriod=0\ndbbakDate=\nfilebakDate=\nbakSetPath=\nmodemPort=\nsocketPort=\n"
				+ "enterpriseName=\nlogoUrl=\nversion=1\nregDate=\nlastDate=\n"
				+ "regUrl=aHR0cDovLzEyNy4wLjAuMToxODA4MC9yZWdpc3Q=\ncdkey=\nregNo=\nmachineNo=\nacctId=\nacctYear=\n");
		File config = new File(home, "tomcat/webapps/ROOT/WEB-INF/config");
		write(new File(config, "serverextra.xml"), "<server mode=\"E3\"><extra>"
				+ "<prop key=\"t6comm\" value=\"false\"/><prop key=\"copyright\" value=\"E3\"/>"
				+ "<prop key=\"initdate\" value=\"\"/><prop key=\"lastdate\" value=\"\"/></extra></server>");
		FileUtils.copyFile(new File("src/main/webapp/WEB-INF/config/t6.hibernate.config.xml"),
				new File(config, "t6.hibernate.config.xml"));
		write(new File(home, "tomcat/conf/server.xml"), "<Server port=\"8005\"><Service name=\"Catalina\">"
				+ "<Connector port=\"8080\" protocol=\"HTTP/1.1\"/><Connector port=\"8009\" protocol=\"AJP/1.3\"/>"
				+ "</Service></Server>");
		ConsoleConfigure.getInstance();
		ConsoleConfigure.tempHome = bin.getPath();
		ConsoleConfigure.home = home.getPath();
		ServerConstants.CONSOLE_HOME = home.getPath();
		ConsoleConfigure.sourceDbPath = new File(home, "db").getPath();
		ConsoleConfigure.sourceFilePath = new File(home, "uploads").getPath();
		ConsoleConfigure.serverFilePath = new File(config, "server.xml").getPath();
		ConsoleConfigure.serverExtraFilePath = new File(config, "serverextra.xml").getPath();
		ConsoleConfigure.serverExtraT6HibConfPath = new File(config, "t6.hibernate.config.xml").getPath();
		ConsoleConfigure.initDate = null;
		ConsoleConfigure.getInstance().init();
		return home;
	}

	/** Creates db/E3.FDB from e3home/db/e3.sql on this machine's Firebird server. */
	public static void createDb(File home) throws Exception {
		File db = new File(home, "db");
		db.mkdirs();
		E3TestServer.createDatabase(new File(db, "E3.FDB"));
	}

	public static void write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, "UTF-8");
	}
}

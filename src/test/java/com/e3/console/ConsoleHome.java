package com.e3.console;

import com.e3.E3TestServer;
import com.e3.console.pubsub.ServerConstants;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A scratch E3 home for the console's tests: the shipped files the console reads, copied from
 * e3home/bin/conf and WEB-INF/config, and ConsoleConfigure's paths pointed at it (getInstance sets
 * them only once, from user.dir), then ConsoleConfigure.init().
 */
public final class ConsoleHome {

	private ConsoleHome() {
	}

	public static File create() throws Exception {
		return use(Files.createTempDirectory("console").toFile());
	}

	/** Copies the shipped settings afresh into home and reads them. */
	public static File use(File home) throws Exception {
		File bin = new File(home, "bin");
		FileUtils.copyDirectory(new File("e3home/bin/conf"), new File(bin, "conf"));
		File config = new File(home, "tomcat/webapps/ROOT/WEB-INF/config");
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/config"), config);
		// Tomcat's own server.xml is not shipped with the product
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

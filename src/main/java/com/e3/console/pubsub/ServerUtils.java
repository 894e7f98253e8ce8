/*
 * Static helpers for the console. They cover Base64 wrappers that turn empty input into "", date
 * and XML calls delegated to CommonUtils, whole-day differences, and trial start date bookkeeping
 * between the configuration and the database. They also cover local checks for the Firebird
 * database and for a TCP port. StringUtils here is the imported commons-lang class, because a
 * single-type import shadows the same-package StringUtils.
 */
package com.e3.console.pubsub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.ServerInitor;
import com.e3.utils.CommonUtils;

/**
 * 控制台的公用方法
 */
public class ServerUtils {
	private static final Log log = LogFactory.getLog(ServerUtils.class);

	/**
	 * Base64解码，空值返回""
	 */
	public static String decode(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		// The decoded bytes become a String in the platform default charset, which matches
		// encode's getBytes() only when both run under the same charset.
		return new String(Base64.decodeBase64(value));
	}

	/**
	 * Base64编码，空值返回""
	 */
	public static String encode(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		return Base64.encodeBase64String(value.getBytes());
	}

	public static String format(Date date, String pattern) {
		return CommonUtils.format(date, pattern);
	}

	public static void writeXmlFile(File file, Document doc, String encoding) throws IOException {
		CommonUtils.writeXmlFile(file, doc, encoding);
	}

	/**
	 * 两个日期相差的天数
	 */
	public static long calcDateDay(Date end, Date start) {
		// Integer division truncates toward zero: a 36-hour gap is 129600000 ms and gives 1, and
		// an end before start gives a negative count.
		return (end.getTime() - start.getTime()) / (24L * 60 * 60 * 1000);
	}

	/**
	 * 注册码算法不在本程序中：不认可任何注册码
	 */
	public static String getEnCodeMachineNo(String value) {
		return "";
	}

	/**
	 * 注册码算法不在本程序中：不认可任何注册码
	 */
	public static String getMachineNoByRegNo(String regNo) {
		return null;
	}

	/**
	 * 注册码算法不在本程序中：任何注册码的注册人数都是0
	 */
	public static int getRegNum(String regNo) {
		return 0;
	}

	/**
	 * 首次启动时记下试用开始日期：服务器配置和数据库各存一份，数据库里已有的为准
	 */
	public static void setInitDate() {
		try {
			// If the configuration already holds an init date, nothing is written.
			if (StringUtils.isNotEmpty(ConsoleConfigure.initDate)) {
				return;
			}
			String dbInitDate = decode(ServerInitor.getInstance().getDbInitDate());
			// If the database has no date either, the configuration records a new one first and
			// saveDbInitDate is called next. Otherwise the database date is copied into the
			// configuration together with the current time.
			if (StringUtils.isEmpty(dbInitDate)) {
				ConsoleConfigure.getInstance().saveInitDate();
				ServerInitor.getInstance().saveDbInitDate("");
			} else {
				ConsoleConfigure.getInstance().saveInitDate(dbInitDate,
						format(new Date(), "yyyy-MM-dd hh:mm:ss"));
			}
		} catch (Exception e) {
			log.error("save init date error", e);
		}
	}

	/**
	 * 数据库能否连接
	 */
	public static boolean checkDb() {
		// The database file is db/E3.FDB under CONSOLE_HOME, reached through the Firebird server
		// on 127.0.0.1.
		String url = "jdbc:firebirdsql:127.0.0.1:" + ServerConstants.CONSOLE_HOME + File.separator + "db"
				+ File.separator + "E3.FDB";
		try {
			Class.forName("org.firebirdsql.jdbc.FBDriver");
			// Connecting and closing is the whole test; any exception, a missing driver class
			// included, returns false.
			Connection con = DriverManager.getConnection(url, "SYSDBA", "masterkey");
			con.close();
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}

	/**
	 * 端口是否已被占用
	 */
	public static boolean checkPort(String port) {
		Socket socket = new Socket();
		try {
			// A connection within 1 s means something is listening, so true means the port is
			// taken. A refusal, a timeout or a non-numeric port all give false.
			socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 1000);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}
}

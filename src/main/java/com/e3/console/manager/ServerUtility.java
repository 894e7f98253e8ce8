/*
 * Groups the machine-local operations of the console behind a lazily created singleton. It derives
 * a machine number from network hardware or the host name, posts a registration form over HTTP and
 * returns one reply line, and opens a directory chooser that starts at a ConsoleConfigure path.
 * The instance holds no state, so its methods are independent and may be called in any order.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

import javax.swing.JFileChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 控制台用到的本机操作：机器码、在线注册请求、备份与恢复时选择目录
 */
public class ServerUtility {
	private static final Log log = LogFactory.getLog(ServerUtility.class);
	private static ServerUtility serverUtility;

	private ServerUtility() {
	}

	/**
	 * Synchronized so that two concurrent first calls cannot create two instances.
	 */
	public static synchronized ServerUtility getInstance() {
		if (serverUtility == null) {
			serverUtility = new ServerUtility();
		}
		return serverUtility;
	}

	/**
	 * 机器码：本机第一块非回环网卡的物理地址（十六进制大写）；没有网卡地址时取主机名的散列
	 */
	public String getMachineNo() {
		try {
			// Interfaces are checked in the order the platform enumerates them, and the first
			// non-loopback one with a hardware address wins.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				if (!ni.isLoopback() && mac != null && mac.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : mac) {
						// %02X prints each byte as two uppercase hex digits and shows negative
						// bytes as unsigned. Bytes 0x00, 0x1A and 0xFF give 001AFF, so a 6-byte
						// address yields 12 characters.
						sb.append(String.format("%02X", b));
					}
					return sb.toString();
				}
			}
			// Used when no interface qualifies: the host name's hashCode in uppercase hex, at most
			// 8 characters, so the value changes if the host is renamed.
			return Integer.toHexString(InetAddress.getLocalHost().getHostName().hashCode()).toUpperCase();
		} catch (IOException e) {
			log.error("get machine number error", e);
			// SocketException and UnknownHostException both end here, so callers get an empty
			// string instead of an exception.
			return "";
		}
	}

	/**
	 * 向注册服务器提交注册信息(POST)，返回应答的第一行；服务器应答出错时返回null
	 */
	public String onlineReg(String url, String params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting waits at most 10 s and each read at most 30 s; a timeout reaches the caller
		// as an IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		try {
			// The body is written as given, so params must already be form-encoded key=value pairs
			// joined by &.
			out.write(params.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// Any status other than 200, including other 2xx codes, yields null.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			log.error("regist server answered " + conn.getResponseCode());
			return null;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
		try {
			String line = reader.readLine();
			// Only the first line is read, and an empty body also gives null.
			return line == null ? null : line.trim();
		} finally {
			reader.close();
		}
	}

	/**
	 * 选择备份存放的目录，取消时返回""
	 */
	public String selectFilePath() {
		return chooseFolder(ConsoleConfigure.bakSetPath, "选择备份目录");
	}

	/**
	 * 选择要恢复的文件备份目录（如 UPLOAD20120305），取消时返回""
	 */
	public String resumeFile() {
		return chooseFolder(ConsoleConfigure.descFilePath, "选择要恢复的文件备份");
	}

	/**
	 * 选择要恢复的数据库备份目录（如 DB20120305），取消时返回""
	 */
	public String resumeDb() {
		return chooseFolder(ConsoleConfigure.descDbPath, "选择要恢复的数据库备份");
	}

	private String chooseFolder(String startPath, String title) {
		// A null start path opens the chooser at the user's default directory.
		JFileChooser chooser = new JFileChooser(startPath == null ? null : new File(startPath));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle(title);
		// The dialog has no parent frame and blocks the calling thread until it closes; closing it
		// or pressing cancel both give "".
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile().getAbsolutePath();
		}
		return "";
	}
}

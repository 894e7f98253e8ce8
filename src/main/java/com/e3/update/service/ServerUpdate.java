/*
 * Asks the update server one-line questions by HTTP GET. Both public methods go through ask, which
 * returns the first line of the reply, trimmed, or "failed". I/O errors therefore reach callers as
 * "failed" rather than as an exception.
 */
package com.e3.update.service;

import com.e3.update.UpdateConfigure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 向升级服务器查询。服务器在 UpdateConfigure.updateUrl 下应答两个地址，
 * 各以一行文字作答：version?version=..&copyright=.. 给出最新版本号，
 * download?version=..&copyright=.. 给出补丁包的下载地址
 */
public class ServerUpdate {
	private static final Log log = LogFactory.getLog(ServerUpdate.class);

	/**
	 * 最新版本号，查询失败时返回"failed"
	 */
	public static String getNewVersion(String version, String copyright) {
		return ask("version", version, copyright);
	}

	/**
	 * 补丁包下载地址，查询失败时返回"failed"
	 */
	public static String getDownURL(String version, String copyright) {
		return ask("download", version, copyright);
	}

	private static String ask(String name, String version, String copyright) {
		try {
			URL url = new URL(new URL(UpdateConfigure.updateUrl), name + "?version="
					+ URLEncoder.encode(String.valueOf(version), "UTF-8") + "&copyright="
					+ URLEncoder.encode(String.valueOf(copyright), "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// A status other than 200 is answered with "failed", not an error.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "failed";
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			try {
				// Only the first line counts; an empty body gives "failed".
				String line = reader.readLine();
				return line == null ? "failed" : line.trim();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Only the exception's text is logged, without a stack trace.
			log.error("update server " + name + " failed: " + e);
			return "failed";
		}
	}
}

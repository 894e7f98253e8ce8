/*
 * Downloads the patch over HTTP and publishes progress in volatile static fields, so another
 * thread can poll the getters while download runs. initParam must be called before each download,
 * because download only adds to downProgress and never resets it.
 */
package com.e3.update.processor;

import com.e3.update.UpdateConfigure;
import com.e3.update.service.ServerUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载补丁包，并记下文件大小与已下载的字节数，供进度条读取
 */
public class DownloadProcessor {
	private static volatile long fileSize;
	private static volatile long downProgress;
	private static volatile boolean downloadEnd;

	public static long getFileSize() {
		return fileSize;
	}

	public static long getDownProgress() {
		return downProgress;
	}

	public static boolean isDownloadEnd() {
		return downloadEnd;
	}

	/**
	 * 向升级服务器查询补丁包的下载地址，失败时为"failed"
	 */
	public static String getDownURL() {
		return ServerUpdate.getDownURL(UpdateConfigure.version, UpdateConfigure.copyright);
	}

	public static void initParam() {
		fileSize = 0;
		downProgress = 0;
		downloadEnd = false;
	}

	/**
	 * 把 url 下载到 path
	 */
	public static void download(String url, String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		// Any status other than 200 throws before a file is made.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("download " + url + " answered " + conn.getResponseCode());
		}
		// This is -1 when the server sends no length; it is corrected after the copy.
		fileSize = conn.getContentLengthLong();
		new File(path).getParentFile().mkdirs();
		InputStream in = conn.getInputStream();
		OutputStream out;
		try {
			out = new FileOutputStream(path);
		} catch (IOException e) {
			in.close();
			conn.disconnect();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				// Each write adds its bytes at once, so a poller sees the count grow during the
				// copy. For example, reads of 8192, 8192 and 100 bytes give 16484.
				downProgress += len;
			}
		} finally {
			out.close();
			in.close();
		}
		if (fileSize < 0) {
			// 服务器未给出长度时，以实际下载的字节数为准
			fileSize = downProgress;
		}
		// This is set only after a full copy; an exception leaves it false.
		downloadEnd = true;
	}
}

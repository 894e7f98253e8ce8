package com.e3.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the answers the actions make themselves: text (tokens, JS object literals) as UTF-8
 * html text, and files as downloads.
 */
public class ResponseUtil {

	private static final Log log = LogFactory.getLog(ResponseUtil.class);

	public static final String SUCCESS = "success";

	public static final String FAILED = "failed";

	/**
	 * Writes text as the whole answer and closes the writer, so a later write adds nothing.
	 */
	public static void write(HttpServletResponse response, String text) {
		try {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter writer = response.getWriter();
			writer.print(text);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	public static void writeSuccess(HttpServletResponse response) {
		write(response, SUCCESS);
	}

	public static void writeFailed(HttpServletResponse response) {
		write(response, FAILED);
	}

	public static void downloadFile(HttpServletResponse response, String path) throws IOException {
		File file = new File(path);
		downloadFile(response, file, file.getName());
	}

	public static void downloadFile(HttpServletResponse response, File file, String downloadName) throws IOException {
		InputStream in = new FileInputStream(file);
		response.setContentLength((int) file.length());
		outputStream(in, (int) file.length(), getDownLoadOutStream(response, downloadName));
	}

	/**
	 * Sets the attachment headers for fileName and gives the response's output stream.
	 */
	public static OutputStream getDownLoadOutStream(HttpServletResponse response, String fileName) throws IOException {
		String name = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment;filename=\"" + name + "\";filename*=UTF-8''" + name);
		return response.getOutputStream();
	}

	/**
	 * Copies at most len bytes of in to out, then closes in and flushes out.
	 */
	public static void outputStream(InputStream in, int len, OutputStream out) throws IOException {
		try {
			IOUtils.copyLarge(in, out, 0, len);
			out.flush();
		} finally {
			in.close();
		}
	}
}

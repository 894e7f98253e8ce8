/*
 * Read-only text area that mirrors the output of one service process. The constructor starts one
 * daemon reader per stream, and each reader loops over lines. For each line it updates the shared
 * static ConsoleConfigure status fields from the reader thread itself, then posts the text to the
 * event thread to be appended. A reader ends when its stream ends or fails.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ServerConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 显示一个服务进程的输出：每个流(输出流、错误流)由一个线程读完，每行追加到文本区，
 * 并按 ServerConstants 中的标志设置服务状态。不读这些流，子进程写满缓冲后会停住
 */
public class ConsoleTextArea extends JTextArea {
	private static final long serialVersionUID = 2914672541853082547L;
	private static final Log log = LogFactory.getLog(ConsoleTextArea.class);

	public ConsoleTextArea(InputStream[] inStreams) {
		setEditable(false);
		for (final InputStream in : inStreams) {
			Thread reader = new Thread(new Runnable() {
				public void run() {
					readStream(in);
				}
			}, "console-reader");
			// As daemon threads, the readers cannot keep the JVM alive when a process never closes
			// its streams.
			reader.setDaemon(true);
			reader.start();
		}
	}

	private void readStream(InputStream in) {
		try {
			// Decodes with the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				// The status is set on the reader thread before the text is queued, so the status
				// can change before the line appears on screen.
				setStatus(line);
				// Copied into a final local because the anonymous Runnable can capture only final
				// variables.
				final String text = line + "\n";
				// A JTextArea must be changed on the event dispatch thread, so each line is handed
				// over with invokeLater.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						append(text);
					}
				});
			}
			reader.close();
		} catch (IOException e) {
			// An IOException ends only this reader and is logged at debug level.
			log.debug("process stream closed: " + e.getMessage());
		}
	}

	/**
	 * 状态值: 0已停止 1启动中 2已启动 3失败 4停止中; web另有 5未注册 6系统日期被修改
	 */
	private static void setStatus(String line) {
		// Checks run top to bottom and the first match wins. A line therefore changes at most one
		// status field, and web flags take precedence over mail, SMS, SOY and SPARK flags. A line
		// that matches nothing leaves every status as it was.
		if (line.contains(ServerConstants.WEB_SUCCESS_FLAG)) {
			ConsoleConfigure.webServerStatus = ServerConstants.WEB_STARTED;
		} else if (line.contains(ServerConstants.WEBSTART_FAILED_FLAG)
				|| line.contains(ServerConstants.TOMCAT_SOCKET_FAILED)
				|| line.contains(ServerConstants.JVM_BIND_FAILED)
				|| line.contains(ServerConstants.PORT_FAILED)) {
			// Four different failure markers all map to the same failed status.
			ConsoleConfigure.webServerStatus = ServerConstants.WEB_FAILED;
		} else if (line.contains(ServerConstants.WEB_REGIST_FLAG)) {
			ConsoleConfigure.webServerStatus = ServerConstants.WEB_REGFAILED;
		} else if (line.contains(ServerConstants.MODIFIED)) {
			ConsoleConfigure.webServerStatus = ServerConstants.WEB_MODIFAILED;
		} else if (line.contains(ServerConstants.TOMCAT_STOP_FLAG)) {
			ConsoleConfigure.webServerStatus = ServerConstants.WEB_END;
		} else if (line.contains(ServerConstants.MAIL_SUCCESS_FLAG)) {
			ConsoleConfigure.mailServerStatus = ServerConstants.MAIL_STARTED;
		} else if (line.contains(ServerConstants.MAIL_STARTFAILED)) {
			ConsoleConfigure.mailServerStatus = ServerConstants.MAIL_FAILED;
		} else if (line.contains(ServerConstants.MAIL_STOP_FLAG)) {
			ConsoleConfigure.mailServerStatus = ServerConstants.MAIL_END;
		} else if (line.contains(ServerConstants.SMS_SUCCESS_FLAG)) {
			ConsoleConfigure.smsServerStatus = ServerConstants.SMS_STARTED;
		} else if (line.contains(ServerConstants.SMS_STARTFAILED)) {
			ConsoleConfigure.smsServerStatus = ServerConstants.SMS_FAILED;
		} else if (line.contains(ServerConstants.SMS_STOP_FLAG)) {
			ConsoleConfigure.smsServerStatus = ServerConstants.SMS_END;
		} else if (line.contains(ServerConstants.SOY_SUCCESS_FLAG)) {
			ConsoleConfigure.soyServerStatus = ServerConstants.SOY_STARTED;
		} else if (line.contains(ServerConstants.SOYSTART_FAILED_FLAG)) {
			ConsoleConfigure.soyServerStatus = ServerConstants.SOY_FAILED;
		} else if (line.contains(ServerConstants.SOY_STOP_FLAG)) {
			ConsoleConfigure.soyServerStatus = ServerConstants.SOY_END;
		} else if (line.contains(ServerConstants.SPARK_SUCCESS_FLAG)) {
			ConsoleConfigure.sparkServerStatus = ServerConstants.SPARK_STARTED;
		} else if (line.contains(ServerConstants.SPARK_STARTFAILED)) {
			ConsoleConfigure.sparkServerStatus = ServerConstants.SPARK_FAILED;
		} else if (line.contains(ServerConstants.SPARK_STOP_FLAG)) {
			ConsoleConfigure.sparkServerStatus = ServerConstants.SPARK_END;
		}
	}
}

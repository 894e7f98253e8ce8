/*
 * Reads every update setting once, when the class is first loaded, into public static fields that
 * the download and server-query code read directly. A missing or unreadable update.properties does
 * not stop loading; updateUrl is then null.
 */
package com.e3.update;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ExtraProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 升级用的设置：当前版本(config.properties 的 version)、版权(serverextra.xml 的 copyright)、
 * 补丁包存放位置(E3 home 下 updateFile 文件夹)，以及升级服务器的地址
 * (控制台工作目录下 conf/update.properties 的 updateUrl)
 */
public class UpdateConfigure {
	private static final Log log = LogFactory.getLog(UpdateConfigure.class);

	public static String version;
	public static String copyright;
	/** 补丁包存放的文件夹 */
	public static String updateFolderPath;
	/** 补丁包 */
	public static String updateFilePath;
	/** 升级服务器地址，以"/"结尾 */
	public static String updateUrl;

	static {
		// The result is not used; the call prepares ConsoleConfigure before its static fields are
		// read below.
		ConsoleConfigure.getInstance();
		version = ConsoleConfigure.version;
		copyright = ExtraProperties.getInstance().get("copyright");
		updateFolderPath = ConsoleConfigure.home + File.separator + "updateFile";
		updateFilePath = updateFolderPath + File.separator + "update.zip";
		Properties props = new Properties();
		File file = new File(ConsoleConfigure.tempHome + File.separator + "conf" + File.separator
				+ "update.properties");
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// A read error is only logged. Whatever properties were loaded before it, perhaps
				// none, are kept.
				log.error("read update.properties error", e);
			}
		}
		updateUrl = props.getProperty("updateUrl");
	}
}

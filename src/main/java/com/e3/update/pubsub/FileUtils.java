/*
 * Empties a folder and copies files, both through Commons IO.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.IOException;

/**
 * 补丁包文件操作
 */
public class FileUtils {

	/**
	 * 删除文件夹下所有文件和子文件夹，文件夹本身保留
	 */
	public static void delAllFile(String path) {
		File[] files = new File(path).listFiles();
		// listFiles gives null when path is missing or is not a folder, and then nothing is
		// deleted.
		if (files == null) {
			return;
		}
		for (File file : files) {
			org.apache.commons.io.FileUtils.deleteQuietly(file);
		}
	}

	public static void copyFile(String sourcePath, String destPath) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(new File(sourcePath), new File(destPath));
	}
}

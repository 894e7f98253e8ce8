/*
 * Runs one backup pass, copying a configured source directory into a folder under the matching
 * backup directory from ConsoleConfigure; the folder name is a prefix plus today's date. The kind
 * given at construction picks the pair: 1 for the database paths, 2 for the upload paths. A copy
 * failure is logged with its stack trace and not rethrown, so an executor running this task is not
 * disturbed.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自动备份任务：1 备份数据库目录，2 备份上传文件目录。备份放在备份目录下按日期命名的文件夹中，
 * 与手工备份的命名相同（DByyyyMMdd、UPLOADyyyyMMdd）
 */
public class AutoThreadTask implements Runnable {
	private static final Log log = LogFactory.getLog(AutoThreadTask.class);
	private int kind;

	public AutoThreadTask(int kind) {
		this.kind = kind;
	}

	public void run() {
		// The date is taken when run() starts, so two runs on the same day copy into the same
		// folder.
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		try {
			if (kind == 1) {
				FileUtils.copyDirectory(new File(ConsoleConfigure.sourceDbPath),
						new File(ConsoleConfigure.descDbPath, "DB" + date));
			} else if (kind == 2) {
				FileUtils.copyDirectory(new File(ConsoleConfigure.sourceFilePath),
						new File(ConsoleConfigure.descFilePath, "UPLOAD" + date));
			}
			// Reached for any kind, including values other than 1 or 2, which copy nothing.
			log.info("auto backup " + kind + " finished");
		} catch (IOException e) {
			log.error("auto backup " + kind + " failed");
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}

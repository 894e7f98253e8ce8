package com.e3.pubsub;

import com.e3.config.ServerConfig;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AccessoryBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全文检索文档. submit() hands the document to the search engine (soy): it is written as a
 * java.util.Properties file "*.doc" into the folder "queue" under the system property DBBASE
 * (HOMEPATH/db/search, set by E3Server), where the engine's listener picks it up and indexes it.
 * Keys: type, fid, flag, op (1 add, 2 update, 3 delete), title, author, date (milliseconds),
 * content, reader.N (user ids), field.NAME and accessory.N.name / accessory.N.path.
 */
public class SearchDocInfo {

	private static final AtomicInteger sequence = new AtomicInteger();
	private Properties doc = new Properties();
	private int readerCount;
	private int accessoryCount;

	public SearchDocInfo(String docType, String fid, boolean flag, int op, String title,
			String author, Date date, String content, String[] userIds) {
		this(docType, fid, flag, op, title, author, date, content, Arrays.asList(userIds));
	}

	public SearchDocInfo(String docType, String fid, boolean flag, int op, String title,
			String author, Date date, String content, List<String> userIds) {
		put("type", docType);
		put("fid", fid);
		put("flag", String.valueOf(flag));
		put("op", String.valueOf(op));
		put("title", title);
		put("author", author);
		if (date != null) {
			put("date", String.valueOf(date.getTime()));
		}
		put("content", content);
		for (String userId : userIds) {
			if (userId != null) {
				put("reader." + readerCount++, userId);
			}
		}
	}

	private void put(String key, String value) {
		if (value != null) {
			doc.setProperty(key, value);
		}
	}

	public void addField(String name, String value) {
		put("field." + name, value);
	}

	/**
	 * Adds the files of every attachment owned by ownerFid, found as UploadAction.downloadFile
	 * finds them: the stored path, else that path under HOMEPATH.
	 */
	public void addAccessory(String ownerFid) throws Exception {
		List<AccessoryBase> accessorys = new UploadProxy().getAccessorys(ownerFid);
		for (AccessoryBase accessory : accessorys) {
			File file = new File(accessory.getFilePath());
			if (!file.exists()) {
				file = new File(ServerConfig.HOMEPATH + accessory.getFilePath());
			}
			put("accessory." + accessoryCount + ".name", accessory.getLogicName());
			put("accessory." + accessoryCount++ + ".path", file.getAbsolutePath());
		}
	}

	public void submit() throws Exception {
		File queue = new File(System.getProperty("DBBASE"), "queue");
		queue.mkdirs();
		String name = String.format("%013d-%06d", System.currentTimeMillis(),
				sequence.incrementAndGet() % 1000000);
		File tmp = new File(queue, name + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			doc.store(out, null);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(new File(queue, name + ".doc"))) {
			throw new IOException("cannot queue " + tmp);
		}
	}
}

/*
 * Stand-in for the listener of the "soy" full-text search engine, an outside product that cannot be
 * had here. It indexes with Lucene what com.e3.pubsub.SearchDocInfo.submit() hands it.
 *
 * Hand-off: SearchDocInfo drops each document as a java.util.Properties file "*.doc" into the folder
 * "queue" under the search home. Its keys are type, fid, flag, op (1 add, 2 update, 3 delete), title,
 * author, date (milliseconds), content, reader.N (the user ids allowed to see it), field.NAME (extra
 * fields) and accessory.N.name / accessory.N.path (attachments). startListen() starts a daemon thread
 * that picks the files up in name order once a second and applies them to the index in the folder
 * "index": add and update replace the document with the same fid, delete removes it. Attachments
 * give their text for plain-text and HTML files and Excel 97 sheets, and their names for any file.
 */
package com.soy.listener;

import com.soy.Envirment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ListenerFactory {

	private static final Log log = LogFactory.getLog(ListenerFactory.class);
	private static final String TEXT_SUFFIXES = ",txt,text,csv,log,xml,htm,html,";
	private static ListenerFactory instance;
	private IndexWriter writer;
	private File queue;
	private Thread listener;

	public static synchronized ListenerFactory getInstance() {
		if (instance == null) {
			instance = new ListenerFactory();
		}
		return instance;
	}

	public synchronized void init() throws IOException {
		if (writer != null) {
			return;
		}
		File home = Envirment.getHome();
		queue = new File(home, "queue");
		queue.mkdirs();
		writer = new IndexWriter(FSDirectory.open(new File(home, "index").toPath()),
				new IndexWriterConfig(new StandardAnalyzer()));
	}

	public synchronized void startListen() {
		if (listener != null) {
			return;
		}
		listener = new Thread("soy-listener") {
			public void run() {
				while (true) {
					try {
						indexQueue();
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						log.error("soy index error", e);
					}
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
	}

	private void indexQueue() throws IOException {
		File[] files = queue.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".doc");
			}
		});
		if (files == null || files.length == 0) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				Properties doc = new Properties();
				InputStream in = new FileInputStream(file);
				try {
					doc.load(in);
				} finally {
					in.close();
				}
				index(doc);
			} catch (Exception e) {
				log.error("soy cannot index " + file, e);
			}
		}
		writer.commit();
		for (File file : files) {
			file.delete();
		}
	}

	private void index(Properties doc) throws IOException {
		Term fid = new Term("fid", doc.getProperty("fid"));
		if ("3".equals(doc.getProperty("op"))) {
			writer.deleteDocuments(fid);
			return;
		}
		Document d = new Document();
		d.add(new StringField("fid", fid.text(), Store.YES));
		d.add(new StringField("type", doc.getProperty("type", ""), Store.YES));
		d.add(new StringField("flag", doc.getProperty("flag", ""), Store.YES));
		d.add(new TextField("title", doc.getProperty("title", ""), Store.YES));
		d.add(new TextField("author", doc.getProperty("author", ""), Store.YES));
		d.add(new TextField("content", doc.getProperty("content", ""), Store.YES));
		if (doc.getProperty("date") != null) {
			d.add(new StringField("date", DateTools.timeToString(Long.parseLong(doc.getProperty("date")),
					DateTools.Resolution.SECOND), Store.YES));
		}
		for (int i = 0; doc.getProperty("reader." + i) != null; i++) {
			d.add(new StringField("reader", doc.getProperty("reader." + i), Store.YES));
		}
		for (String key : doc.stringPropertyNames()) {
			if (key.startsWith("field.")) {
				d.add(new TextField(key.substring(6), doc.getProperty(key), Store.YES));
			}
		}
		for (int i = 0; doc.getProperty("accessory." + i + ".path") != null; i++) {
			d.add(new TextField("accessoryname", doc.getProperty("accessory." + i + ".name", ""), Store.YES));
			d.add(new TextField("accessory", readText(new File(doc.getProperty("accessory." + i + ".path"))),
					Store.NO));
		}
		writer.updateDocument(fid, d);
	}

	private String readText(File file) throws IOException {
		if (!file.isFile()) {
			return "";
		}
		String suffix = StringUtils.substringAfterLast(file.getName(), ".").toLowerCase();
		if ("xls".equals(suffix)) {
			InputStream in = new FileInputStream(file);
			try {
				return new ExcelExtractor(new HSSFWorkbook(in)).getText();
			} catch (Exception e) {
				log.warn("soy cannot read " + file + ": " + e);
				return "";
			} finally {
				in.close();
			}
		}
		if (!TEXT_SUFFIXES.contains("," + suffix + ",")) {
			return "";
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String text;
		try {
			text = Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			text = new String(bytes, "GBK");
		}
		if (suffix.startsWith("htm")) {
			text = text.replaceAll("<[^>]*>", " ");
		}
		return text;
	}
}

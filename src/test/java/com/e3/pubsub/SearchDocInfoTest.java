package com.e3.pubsub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soy.Envirment;
import com.soy.listener.ListenerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchDocInfoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void submittedDocumentsAreAddedUpdatedAndDeletedInTheIndex() throws Exception {
		// as E3Initor.initSoy and E3Server.initSoyListener do
		String home = folder.getRoot().getAbsolutePath();
		System.setProperty("soyhome", home);
		System.setProperty("DBBASE", home);
		Envirment.init();
		ListenerFactory.getInstance().init();
		ListenerFactory.getInstance().startListen();

		SearchDocInfo ebb = new SearchDocInfo("ebb", "e1", false, 1, "年度会议", "张三", new Date(),
				"<p>请准时参加</p>", "u1,u2".split(","));
		ebb.addField("issueunit", "行政部");
		ebb.submit();
		new SearchDocInfo("news", "n1", true, 1, "旧标题", "李四", new Date(), "内容", new ArrayList()).submit();
		new SearchDocInfo("news", "n1", true, 2, "新标题", "李四", new Date(), "内容", new ArrayList()).submit();
		new SearchDocInfo("meet", "m1", false, 1, "会议", "王五", new Date(), "内容", new String[0]).submit();
		new SearchDocInfo("meet", "m1", false, 3, null, null, null, null, new String[0]).submit();

		File queue = new File(home, "queue");
		for (int i = 0; i < 100 && queue.list().length > 0; i++) {
			Thread.sleep(100);
		}
		DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(home, "index").toPath()));
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			TopDocs hits = searcher.search(new TermQuery(new Term("content", "准")), 10);
			assertEquals(1, hits.totalHits.value);
			Document doc = searcher.doc(hits.scoreDocs[0].doc);
			assertEquals("e1", doc.get("fid"));
			assertEquals("ebb", doc.get("type"));
			assertEquals("行政部", doc.get("issueunit"));
			assertArrayEquals(new String[] { "u1", "u2" }, doc.getValues("reader"));
			hits = searcher.search(new TermQuery(new Term("fid", "n1")), 10);
			assertEquals(1, hits.totalHits.value);
			assertEquals("新标题", searcher.doc(hits.scoreDocs[0].doc).get("title"));
			assertTrue(searcher.search(new TermQuery(new Term("fid", "m1")), 10).totalHits.value == 0);
		} finally {
			reader.close();
		}
	}
}

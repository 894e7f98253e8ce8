/*
 * Drives the news module end to end over HTTP, using two freshly added users: a writer and a
 * reader. The writer saves a draft, an auto-saved draft and a published item. The test then checks
 * the result three ways: attention reminders through AttentionProxy, the Lucene index on disk
 * through indexed(), and the stored records through NewsProxy. The single test depends on its step
 * order, because the later reissue and deletes act on ids created earlier.
 */
package com.e3.model.news;

import static com.e3.E3TestServer.dd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.model.attention.AttentionProxy;

public class NewsWebTest {

	/**
	 * Takes the first page of at most 10 attention entries for the user, filtered by title and
	 * type, so the count it answers can never exceed 10.
	 */
	static int reminders(String userId, String type, String title) throws Exception {
		return new AttentionProxy().getAttentionList(title, type, userId, null, null, null, null, null, 0, 10).size();
	}

	/**
	 * Posts the fixed form with only id, name and status varying, and answers the trimmed body
	 * ("success" or "failed"). This test uses status 0 for a draft, 1 for an auto-save and 2 to
	 * publish.
	 */
	private static String save(Browser b, String fid, String fname, int status) throws Exception {
		return b.post("/news.do?op=saveOrUpdateNew", "fid", fid, "fname", fname, "content", "<p>text</p>", "ftype", "1",
				"issueUnit", "0", "hasAccessory", "false", "introduce", "intro", "status", String.valueOf(status)).trim();
	}

	@Test
	public void draftsArePublishedToTheOtherUsers() throws Exception {
		// An eight-character random tag keeps accounts and titles unique per run, so filters on
		// the tag match only this run's items.
		String tag = UUID.randomUUID().toString().substring(0, 8);
		E3TestServer.addUser("nw" + tag);
		String readerId = E3TestServer.addUser("nr" + tag);
		Browser writer = new Browser().logon("nw" + tag, "000000");
		Browser reader = new Browser().logon("nr" + tag, "000000");
		String draft = dd(writer.get("/news.do?op=toSaveNew"), "fid");
		assertEquals("success", save(writer, draft, "draft" + tag, 0));
		String auto = UUID.randomUUID().toString();
		// An empty name with status 1 is saved under a server-chosen name, which the next line
		// checks by its suffix.
		assertEquals("success", save(writer, auto, "", 1));
		assertTrue(new NewsProxy().getNewBaseById(auto).getFname().endsWith("_自动保存"));
		// Counting "{fid=" occurrences gives the number of listed drafts: splitting text with two
		// occurrences yields 3 pieces, minus 1 gives 2, the draft plus the auto-save.
		assertEquals(2, dd(writer.get("/news.do?op=toNewDraftList&sortName=fname&sortType=asc"), "newDraftList").split("\\{fid=").length - 1);
		// With only two drafts there is no second page, so that page carries no list.
		assertTrue(!writer.get("/news.do?op=toNewDraftList&page=2").contains("newDraftList"));

		String news = UUID.randomUUID().toString();
		assertEquals("success", save(writer, news, "news" + tag, 2));
		assertEquals(1, reminders(readerId, "19", "news" + tag));
		String index = E3TestServer.home + "/db/search/index";
		// Indexing does not happen within the save request, so the index is polled up to 20 times
		// at 500 ms, about 10 seconds, before the firm assertion below.
		for (int i = 0; i < 20 && !indexed(index, news); i++) {
			Thread.sleep(500);
		}
		assertTrue(indexed(index, news));
		// Issuing the earlier draft publishes it and must raise one reminder for the reader under
		// that draft's title.
		assertEquals("success", writer.post("/news.do?op=issueNewBase", "fid", draft).trim());
		assertEquals(1, reminders(readerId, "19", "draft" + tag));
		assertTrue(reader.get("/news.do?op=toNewBaseList&___searchName=" + tag).contains("newBaseList"));
		assertTrue(writer.get("/news.do?op=toNewBaseManager&___searchName=" + tag).contains("newBaseList"));
		// The manager list appears for the writer but not the reader.
		assertTrue(!reader.get("/news.do?op=toNewBaseManager&___searchName=" + tag).contains("newBaseList"));

		String detail = reader.get("/news.do?op=indexSeeNewDetail&fid=" + news);
		// Either neighbour link is accepted, because which neighbours exist depends on other news
		// already stored.
		assertTrue(detail, detail.contains("id=\"backwardNewBase\"") || detail.contains("id=\"forwardNewBase\""));
		assertTrue(dd(writer.get("/news.do?op=toUpdateNewBase&type=reIssue&fid=" + news), "newBase") != null);
		assertEquals("success", writer.post("/news.do?op=reIssueNewBase", "fid", news, "fname", "renamed" + tag, "content", "c",
				"ftype", "2", "issueUnit", "0", "hasAccessory", "false", "introduce", "i").trim());
		assertEquals("renamed" + tag, new NewsProxy().getNewBaseById(news).getFname());
		assertEquals("success", writer.post("/news.do?op=deleteNewBase", "fid", news).trim());
		// A second delete of the same id fails, and so does saving the deleted id again.
		assertEquals("failed", writer.post("/news.do?op=deleteNewBase", "fid", news).trim());
		assertEquals("failed", save(writer, news, "again", 0));
		assertTrue(dd(reader.get("/news.do?op=toSeeNewDetail&fid=" + news), "newBase") != null);
		// Another user cannot delete the writer's auto-save; the owner can, and afterwards the
		// record is gone, so a repeat delete fails.
		assertEquals("failed", reader.post("/news.do?op=deleteNewBaseDraft", "fid", auto).trim());
		assertEquals("success", writer.post("/news.do?op=deleteNewBaseDraft", "fid", auto).trim());
		assertNull(new NewsProxy().getNewBaseById(auto));
		assertEquals("failed", writer.post("/news.do?op=deleteNewBaseDraft", "fid", auto).trim());
	}

	/**
	 * Opens a new reader on each call so documents committed since the last poll are seen. An
	 * IOException, for example when the index directory does not exist yet, counts as not indexed.
	 */
	private static boolean indexed(String index, String fid) throws Exception {
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(index).toPath()))) {
			return new IndexSearcher(reader).count(new TermQuery(new Term("fid", fid))) > 0;
		} catch (IOException e) {
			return false;
		}
	}
}

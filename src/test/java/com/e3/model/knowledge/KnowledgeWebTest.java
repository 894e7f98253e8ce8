/*
 * Drives the knowledge base through /knowledge.do as the admin and a few added users. Each op's
 * text reply is checked, and often the stored result too, through a KnowledgeProxy or the on-disk
 * Lucene index. The helper k posts an op and returns the body. page also asserts that the shared
 * view came back rather than the error page. catalog and article create the fixtures each test
 * builds on, so tests don't depend on one another's data. The index may lag behind the reply, so
 * awaitIndexed polls it until it shows the expected count.
 */
package com.e3.model.knowledge;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

import com.e3.E3TestServer;
import com.e3.E3TestServer.Browser;
import com.e3.orm.e3.ArticleBase;
import com.e3.pubsub.Sort;

/** The knowledge base jobs through /knowledge.do as struts-config.xml joins them. */
public class KnowledgeWebTest {

	/**
	 * Reads catalogs, rights and articles straight from the model, to check state that a web reply
	 * alone does not show.
	 */
	private final KnowledgeProxy proxy = new KnowledgeProxy();

	/**
	 * The body is returned untrimmed, so exact comparisons such as "success" require the server to
	 * send no surrounding whitespace.
	 */
	private static String k(Browser b, String op, String... params) throws Exception {
		return b.post("/knowledge.do?op=" + op, params);
	}

	/** A page forward: the shared view, not the error page. */
	private static String page(Browser b, String op, String... params) throws Exception {
		String page = k(b, op, params);
		// The failure message carries both the op and the body, so a broken page shows which op
		// produced it.
		assertTrue(op + ": " + page, page.contains("<dl>") && !page.contains("操作失败"));
		return page;
	}

	private static Browser admin() throws Exception {
		return new Browser().logon("admin", "000000");
	}

	private static String catalog(Browser b, String parentId, String name) throws Exception {
		// The reply is the new catalog's id. An empty parentId is how the tests make a root
		// catalog. Any reply that is not 36 characters long, the length of a hyphenated UUID,
		// fails here.
		String fid = k(b, "saveKnowleageCatalog", "parentId", parentId, "fname", name, "fmemo", "m");
		assertEquals(36, fid.length());
		return fid;
	}

	private static String article(Browser b, String catalogId, String saveType, String name) throws Exception {
		// The client picks the article id and passes it as fid, so the caller knows the id without
		// parsing the reply. The tests use saveType "publish" for a published article and "save"
		// for a draft.
		String fid = UUID.randomUUID().toString();
		assertEquals("success", k(b, "saveArticle", "fid", fid, "catalogId", catalogId, "fname", name, "fmemo", "memo",
				"ftag", "t", "content", "body of " + name, "saveType", saveType));
		return fid;
	}

	private static int indexed(String fid) throws Exception {
		// Counts the index documents whose fid term equals the id. It returns 0 while no index
		// exists yet, so a fresh server does not throw.
		try (FSDirectory index = FSDirectory.open(new File(E3TestServer.home, "db/search/index").toPath())) {
			if (!DirectoryReader.indexExists(index)) {
				return 0;
			}
			try (DirectoryReader reader = DirectoryReader.open(index)) {
				return new IndexSearcher(reader).count(new TermQuery(new Term("fid", fid)));
			}
		}
	}

	private static void awaitIndexed(String fid, int count) throws Exception {
		// Polls up to 50 times at 200 ms, about ten seconds in all. A final assertion then fails
		// with the last count if it never matched.
		for (int i = 0; i < 50 && indexed(fid) != count; i++) {
			Thread.sleep(200);
		}
		assertEquals(count, indexed(fid));
	}

	@Test
	public void catalogsRightsAndManagers() throws Exception {
		Browser b = admin();
		String root = catalog(b, "", "kb-root");
		String child = catalog(b, root, "kb-child");
		String child2 = catalog(b, root, "kb-child2");
		// This op replies "1" when the catalog exists and "0" when it does not.
		assertEquals("1", k(b, "checkCatalogIsExist", "fid", root));
		assertEquals("success", k(b, "updateKnowleageCatalog", "catalogId", root, "fname", "kb-root2", "fmemo", "x"));
		assertEquals("kb-root2", proxy.getCatalogBaseById(root).getFname());
		assertEquals("noexist", k(b, "updateKnowleageCatalog", "catalogId", "nope", "fname", "n", "fmemo", "x"));
		// child2 is listed first and must end with findex 1, so positions are counted from 1.
		assertEquals("success", k(b, "saveCatalogTree", "parentId", root, "nodes", child2 + "," + child));
		assertEquals(1, proxy.getCatalogBaseById(child2).getFindex());
		assertTrue(k(b, "searchCatalog", "catalogId", root).contains("kb-child2"));
		page(b, "toKnowledgeCatalogTree");
		page(b, "toRootCatalogManager", "catalogId", root);
		page(b, "showKnowledgeCatalog", "catalogId", root, "treeId", "-1");
		assertTrue(page(b, "catalogPowerManager", "catalogId", root).contains("id=\"seeBlockList\""));
		// The child count is 2 only because child2 is still present. That is why the deletions
		// come after this check.
		assertTrue(page(b, "showCatalogInfo", "catalogId", root).contains("<dd id=\"childrencatalogsize\">2</dd>"));
		// Deleting a catalog is refused with "haveCatalog" while it has children, and with
		// "haveArticle" while it holds an article. child2 has neither, so it goes.
		assertEquals("haveCatalog", k(b, "deleteKnowleageCatalog", "catalogId", root));
		article(b, child, "publish", "kb-a");
		assertEquals("haveArticle", k(b, "deleteKnowleageCatalog", "catalogId", child));
		assertEquals("success", k(b, "deleteKnowleageCatalog", "catalogId", child2));
		assertEquals("0", k(b, "checkCatalogIsExist", "fid", child2));
		// root catalogs and their manager
		assertEquals("noperson", k(b, "saveRootCatalogPower", "catalogId", root, "userIds", ""));
		assertEquals("success", k(b, "saveRootCatalogPower", "catalogId", root, "userIds", "admin"));
		assertFalse(page(b, "toKnowledgeRootCatalog").contains("<dd id=\"myRootCatalogs\">[]</dd>"));
		// With requestType ajax the reply is text holding the saved ids, each followed by a comma.
		assertTrue(k(b, "rootCatalogPowerManager", "requestType", "ajax").contains("userIds:\"admin,\""));
		page(b, "rootCatalogPowerManager");
	}

	@Test
	public void userWithoutReadRightDoesNotSeeArticles() throws Exception {
		Browser b = admin();
		String userId = E3TestServer.addUser("kbreader");
		Browser reader = new Browser().logon("kbreader", "000000");
		String parent = catalog(b, "", "kb-p");
		String c = catalog(b, parent, "kb-secret");
		String a = article(b, c, "publish", "kb-hidden");
		// Before any right is changed, the new user's search already returns the article.
		assertTrue(k(reader, "searchArticleByUserPower2Json").contains(a));
		// Type 1 is the rights record the test changes to control what the reader sees.
		String rightsId = proxy.getKnowledgeCatalogRights(c, 1).getFid();
		// Once this update names the reader, the reader's search and filter drop the article,
		// while the admin's search still returns it.
		assertEquals("success", k(b, "updateCatalogPower", "rightsId", rightsId, "userIds", userId));
		assertFalse(k(reader, "searchArticleByUserPower2Json").contains(a));
		assertFalse(k(reader, "filterArticleByUserPower2Json", "catalogId", c).contains(a));
		assertTrue(k(b, "searchArticleByUserPower2Json").contains(a));
		// Passing isAll as "false" is expected to store false, which the proxy then confirms.
		assertEquals("success", k(b, "updateCatalogPower", "rightsId", rightsId, "isAll", "false", "userIds", userId));
		assertFalse(proxy.getKnowledgeCatalogRights(c, 1).getIsAll());
		// catalog info gives each child's own right ids
		String info = page(b, "showCatalogInfo", "catalogId", parent);
		// The parent's info page lists each child's users and user ids, every entry followed by ",
		// ".
		assertTrue(info, info.contains("lookUsers=kbreader, ") && info.contains("lookUserIds=" + userId + ", "));
	}

	@Test
	public void articlesDraftsAnswersAndIndex() throws Exception {
		Browser b = admin();
		String c = catalog(b, "", "kb-art");
		String draft = page(b, "newArticle");
		// The new-article page carries a pre-made id. The 13 characters skipped are the length of
		// the opening dd tag, and the 36 taken are the id.
		draft = draft.substring(draft.indexOf("<dd id=\"fid\">") + 13).substring(0, 36);
		// an empty title is saved as it is
		assertEquals("success", k(b, "saveArticle", "fid", draft, "catalogId", c, "fname", "", "fmemo", "",
				"ftag", "", "content", "draft body", "saveType", "save"));
		// Exactly one draft is expected for the admin at this point.
		assertTrue(k(b, "searchArticleDraft").contains("articleDraftCount:\"1\""));
		page(b, "toArticleDraft");
		// The two edit ops read their id from differently named parameters, and each is passed the
		// name it reads.
		assertTrue(page(b, "toEditArticleDraft", "eidtArticleId", draft).contains("id=\"article\""));
		assertTrue(page(b, "reEditArticle", "editArticleId", draft).contains("id=\"article\""));
		assertEquals("success", k(b, "publishArticleDraft", "fid", draft, "catalogId", c));
		// Publishing the draft sets its state to 1.
		assertEquals(Integer.valueOf(1), proxy.getArticleById(draft).getState());
		String gone = article(b, c, "save", "kb-gone");
		assertEquals("success", k(b, "deleteArticleDraft", "articleIds", gone));
		// Deleting a draft removes the row entirely. deleteArticle below instead leaves the
		// article findable by the ops that search deleted articles.
		assertNull(proxy.getArticleById(gone));

		String a = article(b, c, "publish", "kb-pub");
		// Waiting until the article is indexed first means the later wait for a count of 0 proves
		// that deletion removed it.
		awaitIndexed(a, 1);
		assertEquals("success", k(b, "updateArticle", "fid", a, "catalogId", c, "fname", "kb-pub2", "fmemo", "m",
				"ftag", "t", "content", "new body", "saveType", "publish"));
		assertEquals("kb-pub2", proxy.getArticleById(a).getFname());
		assertEquals("success", k(b, "topArticle", "articleId", a, "isTop", "true"));
		assertEquals("success", k(b, "recommendArticle", "articleId", a, "isCommend", "true"));
		String top = k(b, "filterArticleByUserPower", "filterType", "top", "catalogId", c);
		assertTrue(top.contains(a) && !top.contains("操作失败"));
		assertTrue(k(b, "filterArticle", "catalogId", c, "filterType", "isRecommend").contains(a));
		assertFalse(k(b, "filterArticle", "catalogId", c, "filterType", "isRecommend").contains(draft));
		// showing an article counts a browse
		page(b, "showArticle", "articleId", a, "pageResultCount", "10", "sortName", "deployDate", "sortType", "desc");
		page(b, "showArticleByUserPower", "articleId", a);
		// Each of the two views above counts one browse, so the count is expected to reach 2.
		assertEquals(2, proxy.getArticleById(a).getBrowsecount());
		// answers and scores
		assertEquals("noAnswer", k(b, "checkAnswerStatus", "articleId", a));
		assertEquals("success", k(b, "answerArticle", "articleId", a, "content", "kb-good", "score", "4"));
		assertEquals("success", k(b, "answerArticle", "articleId", a, "content", "kb-fair", "score", "2"));
		assertEquals("answer", k(b, "checkAnswerStatus", "articleId", a));
		assertTrue(k(b, "searchArticleScore", "articleId", a).contains("rowsCount:2"));
		// Scores 4 and 2 average to 3, and the reply is formatted as "3.0".
		assertEquals("3.0", k(b, "searchArticleAverageScore", "articleId", a));
		assertTrue(k(b, "searchArticleAnswer").contains("kb-fair"));
		assertEquals("success", k(b, "deleteArticle", "articleId", a));
		assertEquals("0", k(b, "checkArticleIsExist", "fid", a));
		awaitIndexed(a, 0);
		// The deleted article is still returned by the ops for deleted articles, but not by the
		// plain catalog search.
		assertTrue(k(b, "searchArticlesHaveDel", "catalogId", c).contains(a));
		assertTrue(k(b, "filterArticleHaveDel", "catalogId", c, "filterType", "isRecommend").contains(a));
		assertFalse(k(b, "searchArticles", "catalogId", c).contains(a));
	}

	@Test
	public void personalPublishFavouritesAndSubscriptions() throws Exception {
		Browser b = admin();
		String c = catalog(b, "", "kb-mine");
		String a = article(b, c, "publish", "kb-own");
		// Only the reply is ignored here. Topping the article is what lets the "top" filter below
		// find it.
		k(b, "topArticle", "articleId", a, "isTop", "true");
		page(b, "toPersonalPublish");
		assertTrue(k(b, "searchPersonalPublish", "searchName", "kb-own").contains(a));
		assertTrue(k(b, "filterPersonalPublish", "filterType", "top").contains(a));
		page(b, "showArticleByPersonPublish", "articleId", a);
		// favourites
		assertTrue(page(b, "toPersonalCollect").contains("id=\"rootCatalog\""));
		// The user's own root favourite catalog is read through the proxy, to serve as parentId.
		String root = proxy.getRootArticleFavoriteBase("admin").getFid();
		String fav = k(b, "saveArticleFavoriteCatalog", "parentId", root, "fname", "kb-fav", "memo", "m");
		assertEquals(36, fav.length());
		assertEquals("success", k(b, "updateArticleFavorite", "catalogId", fav, "fname", "kb-fav2", "fmemo", "m"));
		page(b, "showArticleFavoriteBase", "catalogId", fav);
		assertTrue(k(b, "searchFavoriteCatalog", "catalogId", root).contains("kb-fav2"));
		// The root favourite catalog cannot be deleted while it holds a child catalog.
		assertEquals("haveCatalog", k(b, "deleteArticleFavorite", "catalogId", root));
		assertEquals("noCollector", k(b, "checkCollectorKnowledge", "articleId", a));
		assertEquals("success", k(b, "addArticleCollector", "favoriteId", fav, "articleId", a));
		assertEquals("collector", k(b, "checkCollectorKnowledge", "articleId", a));
		assertTrue(k(b, "searchFavoriteArticle", "catalogId", fav).contains(a));
		assertTrue(k(b, "filterFavoriteArticle", "catalogId", fav, "filterType", "top").contains(a));
		page(b, "showCollectionArticle", "articleId", a, "catalogId", fav, "pageResultCount", "10", "sortName",
				"deployDate", "sortType", "desc");
		// A favourite catalog holding an article is refused. The article has to be un-collected
		// before the delete succeeds.
		assertEquals("haveArticle", k(b, "deleteArticleFavorite", "catalogId", fav));
		assertEquals("success", k(b, "cancelArticleCollector", "articleId", a));
		assertEquals("success", k(b, "deleteArticleFavorite", "catalogId", fav));
		// subscriptions to another author, who then publishes
		String authorId = E3TestServer.addUser("kbauthor");
		assertEquals("noHave", k(b, "checkSubscriptionStatus", "subscriptorUserId", authorId));
		assertEquals("success", k(b, "addSubscriptorInfo", "subscriptorUserId", authorId));
		assertEquals("have", k(b, "checkSubscriptionStatus", "subscriptorUserId", authorId));
		// The author logs on and publishes in their own session, so the article belongs to them
		// and not to the admin.
		String theirs = article(new Browser().logon("kbauthor", "000000"), c, "publish", "kb-theirs");
		page(b, "toPersonSubscription");
		assertTrue(k(b, "searchSubscriptionPerson").contains("userName:\"kbauthor\""));
		String list = k(b, "searchPersonSubscriptionArticle", "subscriptionUserId", authorId);
		// The subscription list for that author holds only their article, not the admin's own.
		assertTrue(list.contains(theirs) && !list.contains(a));
		assertTrue(k(b, "filterPersonSubscription").contains(theirs));
		assertEquals("success", k(b, "cancelSubscriptorInfo", "subscriptorUserId", authorId));
		assertEquals("noHave", k(b, "checkSubscriptionStatus", "subscriptorUserId", authorId));
	}

	@Test
	public void findingPages() throws Exception {
		Browser b = admin();
		String c = catalog(b, "", "kb-find");
		String a = article(b, c, "publish", "kb-found");
		k(b, "recommendArticle", "articleId", a, "isCommend", "true");
		// The map must report a non-zero article count, since this test has published at least one
		// article.
		assertFalse(page(b, "showKnowledgeMap").contains("<dd id=\"articleCount\">0</dd>"));
		assertTrue(page(b, "showMiniKnowledgeMap").contains("id=\"recommenedArticles\""));
		page(b, "searchArticleByMini");
		assertTrue(k(b, "searchArticleByMiniToJson", "searchName", "kb-found").contains(a));
		page(b, "searchKnowledge", "searchName", "kb");
		page(b, "searchArticleByUserPower");
		page(b, "moreTopScoreArticle");
		page(b, "moreTopBrowseArticle");
		page(b, "moreRecommendArticle");
		assertTrue(k(b, "filterArticleByUserPower2Json", "filterType", "recommend").contains(a));
		page(b, "showFilterArticleByUserPower", "articleId", a, "filterType", "recommend", "sortName", "deployDate",
				"sortType", "desc");
		// a catalog's articles in the order asked for, not the newest first
		String a2 = article(b, c, "publish", "kb-found2");
		// Sort is built from an HttpServletRequest. A JDK dynamic proxy whose methods all return
		// null provides one without a servlet container. The sort name and type are then set
		// directly.
		Sort byName = new Sort((HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, args) -> null));
		byName.setSortName("fname");
		byName.setSortType("asc");
		List<ArticleBase> list = proxy.getCatalogArticles(c, byName);
		// Sorting by fname ascending puts "kb-found" before "kb-found2". Newest-first order would
		// reverse them.
		assertEquals(a, list.get(0).getFid());
		assertEquals(a2, list.get(1).getFid());
	}
}

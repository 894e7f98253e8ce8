/*
 * Serves a knowledge base of articles, catalogs, favorite folders, subscriptions, scores and read
 * marks. Queries go to KnowledgeDao or E3CommonDao, and notices are built here and handed to
 * AttentionProxy or InMailProxy. Most read methods open a session with E3HibernateUtil.getSession,
 * call one DAO method and close the session in finally. Write methods take getTransactSession,
 * commit on success, usually roll back on failure, and always close. Because closeSession takes no
 * argument, it acts on whatever session E3HibernateUtil currently holds. publishArticle is the one
 * place a session is handed on, so the article and its in-mails share one transaction.
 */
package com.e3.model.knowledge;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.attention.AttentionProxy;
import com.e3.model.hr.HrCache;
import com.e3.model.inmail.InMailProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleCatalog;
import com.e3.orm.e3.ArticleCollector;
import com.e3.orm.e3.ArticleFavoriteBase;
import com.e3.orm.e3.ArticleScore;
import com.e3.orm.e3.ArticleSubscriptor;
import com.e3.orm.e3.ArticleUserRead;
import com.e3.orm.e3.AttentionBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.InMailBase;
import com.e3.orm.e3.KnowledgeCatalogBase;
import com.e3.orm.e3.KnowledgeCatalogRights;
import com.e3.pubsub.Sort;
import com.e3.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * Has no fields, so instances hold no state; methods such as answerArticleAttention create fresh
 * instances to reuse their lookups.
 */
public class KnowledgeProxy {

	/**
	 * The catch only rethrows, so the exception reaches the caller unchanged while finally still
	 * closes the session; most read methods below follow this same shape.
	 */
	public Integer getAllArticleCount() throws Exception {
		Integer count = 0;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			count = dao.getAllArticleCount();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return count;
	}

	/**
	 * Tells an article's author that userId commented on it. The article is loaded through a new
	 * proxy whose getArticleById opens and closes its own session before AttentionProxy is called.
	 * If the id does not match exactly one article, that lookup returns null and reading the
	 * author fails.
	 */
	public void answerArticleAttention(String articleId, String userId, String content) throws Exception{
		AttentionProxy attentionProxy = new AttentionProxy();
		AttentionBase attention = new AttentionBase();
		KnowledgeProxy proxy = new KnowledgeProxy();
		ArticleBase article = proxy.getArticleById(articleId);
		attention.setUserid(article.getUserId());
		attention.setSenderid(userId);
		attention.setFid(UUID.randomUUID().toString());
		attention.setSenddate(new Date());
		// The memo joins the commenter's name from HrCache, the article title and at most 200
		// characters of the comment as plain text. StringUtils.substring keeps shorter text whole:
		// a 350-character comment is cut to its first 200 characters, and a 50-character one stays
		// as it is. The commenter must be in HrCache, since getFname is read directly from the
		// result.
		String memo = HrCache.getInstance().getUser(userId).getFname() + "评论了您的<<" + article.getFname() + ">>, 评论内容为：" + StringUtils.substring(CommonUtils.getHtmlToText(content),0, 200);
		attention.setMemo(memo);
		// The full comment, markup included, goes into content, while memo carries only the
		// trimmed plain-text excerpt.
		attention.setContent(content);
		// The code "14" goes with the comment notices built here; the other notice builders in
		// this class each set their own code.
		attention.setMessagetype("14");
		attention.setTitle("知识评论：" + article.getFname());
		// The relative id ties the notice back to the commented article.
		attention.setRelativeId(articleId);
		String url = "/knowledge.do?op=showFilterArticleByUserPower&filterType=recommend&sortName=isRecommendDate&sortType=desc&articleId=" + articleId;
		attention.setUrl("");
		attentionProxy.sendAttention(attention);
	}

	/**
	 * Tells an article's author that userId collected it (collectionType 1) or stopped collecting
	 * it (any other value). For example, 0 and 2 both produce the cancel wording.
	 */
	public void sendAttention(String articleId, String userId, int collectionType) throws Exception {
		AttentionProxy attentionProxy = new AttentionProxy();
		AttentionBase attention = new AttentionBase();
		KnowledgeProxy proxy = new KnowledgeProxy();
		// The article is read through a separate proxy whose session is closed before the notice
		// is sent; a missing or ambiguous id gives null here.
		ArticleBase article = proxy.getArticleById(articleId);
		attention.setFid(UUID.randomUUID().toString());
		attention.setSenddate(new Date());
		attention.setUserid(article.getUserId());
		attention.setSenderid(userId);
		String memo = "";
		if(collectionType == 1) {
			memo = HrCache.getInstance().getUser(userId).getFname() + "收藏了您的<<" + article.getFname() + ">>";

		} else {
			memo = HrCache.getInstance().getUser(userId).getFname() +"取消了对<<" + article.getFname() + ">>的收藏";
		}
		attention.setMemo(memo);
		// The whole article body is copied into the notice, so the notice keeps the text as it was
		// at the time of sending.
		attention.setContent(article.getFcontent());
		attention.setMessagetype("11");
		attention.setTitle("知识收藏：" + article.getFname());
		attention.setRelativeId(articleId);
		String url = "/knowledge.do?op=showFilterArticleByUserPower&filterType=recommend&sortName=isRecommendDate&sortType=desc&articleId=" + articleId;
		attention.setUrl("");
		attentionProxy.sendAttention(attention);
	}

	/**
	 * Builds one notice per id in the comma-separated subscriptorUserIds, all sent by userId, and
	 * passes them to AttentionProxy in a single call. StringUtils.split drops empty tokens, so
	 * "a,,b" yields two notices. A null string gives a null array whose length cannot be read, so
	 * callers must pass a non-null string.
	 */
	public void subscribeSendAttention(String userId, String subscriptorUserIds, int collectionType) throws Exception {
		AttentionProxy attentionProxy = new AttentionProxy();
		List<AttentionBase> attentions = new ArrayList<AttentionBase>();
		String[] subscriptorUser = StringUtils.split(subscriptorUserIds,",");
		for(int i = 0; i < subscriptorUser.length; i++){
			AttentionBase attention = new AttentionBase();
			attention.setFid(UUID.randomUUID().toString());
			attention.setSenddate(new Date());
			attention.setUserid(subscriptorUser[i]);
			attention.setSenderid(userId);
			String memo = "";
			// collectionType 1 gives the subscribe wording and every other value gives the cancel
			// wording, the same rule sendAttention uses.
			if(collectionType == 1) {
				memo = HrCache.getInstance().getUser(userId).getFname() + "订阅了您的知识";
			} else {
				memo = HrCache.getInstance().getUser(userId).getFname() +"取消了对您的知识订阅";
			}
			attention.setMemo(memo);
			// These notices carry no content, relative id or url, since they concern the sender's
			// knowledge as a whole rather than one article.
			attention.setContent("");
			attention.setMessagetype("12");
			attention.setTitle("知识订阅：" + "新消息");
			attention.setRelativeId("");
			String url = "";
			attention.setUrl(url);
			attentions.add(attention);
		}
		attentionProxy.sendAttention(attentions);
	}

	public Integer getAllKnowledgeCatalogCount() throws Exception {
		Integer count = 0;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			count = dao.getAllKnowledgeCatalogCount();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return count;
	}

	/**
	 * Returns the DAO's root catalogs for userId; a query failure propagates after the session is
	 * closed.
	 */
	public List<KnowledgeCatalogBase> getRootKnowledgeCatalogs(String userId) throws Exception {
		List<KnowledgeCatalogBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getRootKnowledgeCatalogs(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}


	public List<KnowledgeCatalogBase> getKnowledgeCatalogs() throws Exception {
		List<KnowledgeCatalogBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getKnowledgeCatalogs();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * The return inside try still runs finally, so the catalog is fetched before the session is
	 * closed.
	 */
	public KnowledgeCatalogBase getCatalogBaseById(String fid) throws Exception {
		List<KnowledgeCatalogBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			KnowledgeCatalogBase catalog =  dao.getCatalogBaseById(fid);
			return catalog;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * E3CommonDao is used without a session from this class. A missing id returns null, and the
	 * cast happens only for a non-null result.
	 */
	public ArticleFavoriteBase getArticleFavoriteById(String fid) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		Object o = dao.getObjectById(ArticleFavoriteBase.class, fid);
		if(o != null) {
			return (ArticleFavoriteBase)o;
		}
		return null;
	}

	/**
	 * startRow and maxRow pass unchanged to the DAO. getFavoriteRecommenedArticlesCount takes the
	 * same catalog and search filters, so a count of 45 with maxRow 20 gives three pages.
	 */
	public List<ArticleBase> getFavoriteRecommenedArticles(String catalogId, String searchName, int startRow,
			int maxRow, Sort sort) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getFavoriteRecommenedArticles(catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Count that goes with getFavoriteRecommenedArticles for the same catalog and search text.
	 */
	public int getFavoriteRecommenedArticlesCount(String catalogId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getFavoriteRecommenedArticlesCount(catalogId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Paged recommended articles for a catalog, filtered by userId and search text.
	 * getRecommenedArticlesCount takes the same three filters.
	 */
	public List<ArticleBase> getRecommenedArticles(String catalogId, String userId, String searchName, int startRow,
			int maxRow, Sort sort) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getRecommenedArticles(catalogId, userId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	public int getRecommenedArticlesCount(String catalogId, String userId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			int count = dao.getRecommenedArticlesCount(catalogId, userId, searchName);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Paged top articles for a catalog and user. The DAO result is returned straight from try, and
	 * the session closes in finally.
	 */
	public List<ArticleBase> getTopArticles(String catalogId, String userId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getTopArticles(catalogId, userId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getTopArticlesCount(String catalogId, String userId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			int count = dao.getTopArticlesCount(catalogId, userId, searchName);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Recommended articles for a user with paging; its count companion is
	 * getRecommenedArticlesCountByUser.
	 */
	public List<ArticleBase> getRecommenedArticlesByUser(String userId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getRecommenedArticlesByUser(userId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	public int getRecommenedArticlesCountByUser(String catalogId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			int count = dao.getRecommenedArticlesCountByUser(catalogId, searchName);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Top articles by catalog and search with paging, counted by getTopArticlesCountByUser.
	 */
	public List<ArticleBase> getTopArticlesByUser(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getTopArticlesByUser(catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getTopArticlesCountByUser(String catalogId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			int count = dao.getTopArticlesCountByUser(catalogId, searchName);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Variant of the recommended list whose DAO query is named for including deleted articles;
	 * paging and sort pass through unchanged.
	 */
	public List<ArticleBase> getRecommenedArticlesHaveDel(String catalogId, String searchName, int startRow,
			int maxRow, Sort sort) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getRecommenedArticlesHaveDel(catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	public int getRecommenedArticlesHaveDelCount(String catalogId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			int count = dao.getRecommenedArticlesHaveDelCount(catalogId, searchName);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Top articles including those the DAO treats as deleted, paged and sorted by the caller's
	 * Sort.
	 */
	public List<ArticleBase> getTopArticlesHaveDel(String catalogId, String searchName, int startRow, int maxRow,
			Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getTopArticlesHaveDel(catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getTopArticlesHaveDelCount(String catalogId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			int count = dao.getTopArticlesHaveDelCount(catalogId, searchName);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Top articles from the favorite view, with the same paging parameters as the other list
	 * methods.
	 */
	public List<ArticleBase> getFavoriteTopArticles(String catalogId, String searchName, int startRow, int maxRow,
			Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getFavoriteTopArticles(catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getFavoriteTopArticlesCount(String catalogId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			int count = dao.getFavoriteTopArticlesCount(catalogId, searchName);
			return count;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Catalog search that the DAO names as including deleted articles;
	 * searchCatalogArticleHaveDelCount gives its total.
	 */
	public List<ArticleBase> searchCatalogArticlesHaveDel(String catalogId, String searchName, int startRow,
			int maxRow, Sort sort) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.searchCatalogArticlesHaveDel(catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	public int searchCatalogArticleHaveDelCount(String catalogId, String searchName) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.searchCatalogArticleHaveDelCount(catalogId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Article count for one catalog, including deleted articles as the DAO method is named.
	 */
	public int getCatalogArticlesHaveDelCount(String catalogId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getCatalogArticlesHaveDelCount(catalogId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Delegates to the DAO's getArticleContent with the same paging window; the rows come back as
	 * ArticleScore records.
	 */
	public List<ArticleScore> getArticleAnswer(int startRow, int maxRow) throws Exception {
		List<ArticleScore> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getArticleContent(startRow, maxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * All articles of one catalog, unpaged and in the DAO's default order.
	 */
	public List<ArticleBase> getCatalogArticles(String catalogId) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getCatalogArticles(catalogId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Favorite articles for a catalog id with no search or paging.
	 */
	public List<ArticleBase> getFavoriteArticles(String catalogId) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getFavoriteArticles(catalogId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Favorite articles filtered by search text, unpaged.
	 */
	public List<ArticleBase> getFavoriteArticles(String catalogId, String searchName) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getFavoriteArticles(catalogId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Paged and sorted favorites; getCollectionArticleLineNumber reruns this query to locate one
	 * article's position.
	 */
	public List<ArticleBase> getFavoriteArticles(String catalogId, String searchName, int startRow, int maxRow,
			Sort sort) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getFavoriteArticles(catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Articles of a catalog in the caller's sort order, unpaged.
	 */
	public List<ArticleBase> getCatalogArticles(String catalogId, Sort sort) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getCatalogArticles(catalogId, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Paged catalog search; searchCatalogArticleCount returns the total for the same catalog and
	 * search text.
	 */
	public List<ArticleBase> searchCatalogArticles(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.searchCatalogArticles(catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	public int searchCatalogArticleCount(String catalogId, String searchName) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.searchCatalogArticleCount(catalogId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Article count for a catalog without a search filter.
	 */
	public int getCatalogArticlesCount(String catalogId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getCatalogArticlesCount(catalogId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getFavoriteArticlesCount(String catalogId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getFavoriteArticlesCount(catalogId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Child catalogs of parentId in the DAO's default order.
	 */
	public List<KnowledgeCatalogBase> getChildrenCatalogBase(String parentId) throws Exception {
		List<KnowledgeCatalogBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getChildrenCatalogBase(parentId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Despite the catalog wording, this returns favorite folders under parentId from the DAO's
	 * getChildrenArticleFavorite.
	 */
	public List<ArticleFavoriteBase> getFavoriteChildrenCatalog(String parentId, Sort sort) throws Exception {
		List<ArticleFavoriteBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getChildrenArticleFavorite(parentId, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	public List<KnowledgeCatalogBase> getChildrenCatalogBase(String parentId, Sort sort) throws Exception {
		List<KnowledgeCatalogBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getChildrenCatalogBase(parentId, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Paged child catalogs; getChildrenCatalogBaseCount gives the total under the same parent.
	 */
	public List<KnowledgeCatalogBase> getChildrenCatalogBase(String parentId, int startRow, int maxRow, Sort sort) throws Exception {
		List<KnowledgeCatalogBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getChildrenCatalogBase(parentId, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	public int getChildrenCatalogBaseCount(String parentId) throws Exception {
		List<KnowledgeCatalogBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getChildrenCatalogBaseCount(parentId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Returns the article only when the DAO yields exactly one row. Zero rows and, for example,
	 * two rows both give null, so callers cannot tell a missing id from an ambiguous one.
	 */
	public ArticleBase getArticleById(String fid) throws Exception {
		List<ArticleBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getArticleById(fid);
			if (list != null && list.size() == 1) { return list.get(0); }
			return null;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Returns false both when getArticleById finds no single article and when the article carries
	 * the deleted flag; true only for a present, undeleted article.
	 */
	public boolean checkArticleIsExist(String fid) throws Exception {
		ArticleBase ab = this.getArticleById(fid);
		if(ab == null || ab.getIsDel()) { return false; }
		return true;
	}

	/**
	 * The empty list set up here is replaced by the DAO result whenever the query returns.
	 */
	public List<ArticleBase> searchArticles(String searchName) throws Exception {
		List<ArticleBase> list = new ArrayList<ArticleBase>();
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.searchArticles(searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Saving is left to E3CommonDao with no session or transaction handling in this class, so
	 * commit timing is whatever E3CommonDao applies.
	 */
	public void saveOrUpdate(Object obj) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.saveOrUpdateObject(obj);
	}

	/**
	 * Updates every object in one transaction: if any update or the commit throws, the rollback
	 * also undoes the earlier updates, and the exception propagates. An empty list commits an
	 * empty transaction. A null list fails at iterator() inside try, so it too is rolled back and
	 * rethrown.
	 */
	public void batchUpdate(List list) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		try {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				Object o = iterator.next();
				dao.update(o);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Saves the catalog and its default rights in one transaction, so a failure on any of the five
	 * saves is rolled back and leaves none of them.
	 */
	public void createKnowledgeCatalog(KnowledgeCatalogBase catalogBase) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		try {
			dao.save(catalogBase);
			//为新目录创建四类默认权限记录
			KnowledgeCatalogRights catalogRights = new KnowledgeCatalogRights();
			catalogRights.setFid(UUID.randomUUID().toString());
			// Right type 1 is stored with isAll false and types 2 to 4 with isAll true. Each
			// record gets its own UUID and refers to the catalog through getFid, read after the
			// catalog save.
			catalogRights.setFtype(1);
			catalogRights.setIsAll(false);
			catalogRights.setCatalogId(catalogBase.getFid());
			dao.save(catalogRights);
			catalogRights = new KnowledgeCatalogRights();
			catalogRights.setFid(UUID.randomUUID().toString());
			catalogRights.setFtype(2);
			catalogRights.setIsAll(true);
			catalogRights.setCatalogId(catalogBase.getFid());
			dao.save(catalogRights);
			catalogRights = new KnowledgeCatalogRights();
			catalogRights.setFid(UUID.randomUUID().toString());
			catalogRights.setFtype(3);
			catalogRights.setIsAll(true);
			catalogRights.setCatalogId(catalogBase.getFid());
			dao.save(catalogRights);
			catalogRights = new KnowledgeCatalogRights();
			catalogRights.setFid(UUID.randomUUID().toString());
			catalogRights.setFtype(4);
			catalogRights.setIsAll(true);
			catalogRights.setCatalogId(catalogBase.getFid());
			dao.save(catalogRights);
			// Commits only after all five saves have succeeded.
			E3HibernateUtil.commitTransaction();
		} catch(Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * All subscriptions, with no user filter passed to the DAO.
	 */
	public List<ArticleSubscriptor> getArticleSubscriptors() throws Exception {
		List<ArticleSubscriptor> list = new ArrayList<ArticleSubscriptor>();
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getArticleSubscriptors();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Passes userId as the DAO's second argument with null first, the reverse of
	 * publishArticleSendAttention and notifySubScriptor, which pass the author first.
	 */
	public List<ArticleSubscriptor> getArticleSubscriptors(String userId) throws Exception {
		List<ArticleSubscriptor> list = new ArrayList<ArticleSubscriptor>();
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getArticleSubscriptors(null, userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	/**
	 * Count of subscription rows for the given subscribed-to user id.
	 */
	public int getArticleSubscriptorCount(String subscriptorUserId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleSubscriptorCount(subscriptorUserId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Number of collector records for one article.
	 */
	public int getArticleCollectorCount(String articleId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleCollectorCount(articleId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Number of answers the DAO counts for one article.
	 */
	public int getArticleAnswerCount(String articleId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleAnswerCount(articleId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Deletion goes straight to E3CommonDao, like saveOrUpdate, with no transaction handling here.
	 */
	public void deleteObj(Object obj) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		dao.deleteObject(obj);
	}
	/**
	 * Removes the catalog's rights through the DAO inside its own transaction; on failure nothing
	 * is committed and the exception is rethrown.
	 */
	public void deleteKnowledgeRights(String catalogId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		try {
			dao.deleteKnowledgeRights(catalogId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Removes the link between one catalog and one article in a transaction of its own.
	 */
	public void deleteArticleCatalog(String catalogId, String articleId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		try {
			dao.deleteArticleCatalog(catalogId, articleId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * Removes the catalog links of an article by article id alone, with rollback on failure.
	 */
	public void deleteArticleCatalog(String articleId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		try {
			dao.deleteArticleCatalog(articleId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * Removes only the rights of one type for the catalog, such as type 1 of the four created by
	 * createKnowledgeCatalog.
	 */
	public void deleteKnowledgeRights(String catalogId, int rightType) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		try {
			dao.deleteKnowledgeRights(catalogId, rightType);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Deletes one object of the given class per comma-separated id, all in a single transaction.
	 * split already drops empty tokens and isNotEmpty skips any that remain, so "a,,b" deletes two
	 * objects. If one delete fails, the rollback also undoes the deletes before it. A null id
	 * string makes the loop throw inside try, which is rolled back and rethrown.
	 */
	public void batchDeleteObj(Class clazz, String articleIds) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		String[] articleIdArray = StringUtils.split(articleIds, ",");
		try {
			for(String article : articleIdArray) {
				if(StringUtils.isNotEmpty(article)) {
					dao.deleteObj(clazz, article);
				}
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Articles written by userId, paged; getMyArticlesCount gives the matching total.
	 */
	public List<ArticleBase> getMyArticles(String userId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		List<ArticleBase> list = new ArrayList<ArticleBase>();
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getMyArticles(userId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return list;
	}

	public int getMyArticlesCount(String userId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getMyArticlesCount(userId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Highest index the DAO finds among catalogs under parentId, starting from 0 before the query
	 * runs.
	 */
	public int getMaxIndexCatalog(String parentId) throws Exception {
		int index = 0;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			index = dao.getMaxIndexCatalog(parentId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return index;
	}

	/**
	 * Same lookup as getMaxIndexCatalog, but for favorite folders under parentId.
	 */
	public int getMaxIndexArticleFavorite(String parentId) throws Exception {
		int index = 0;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			index = dao.getMaxIndexArticleFavorite(parentId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
		return index;
	}

	/**
	 * All rights records of one catalog, returned directly from try so the session closes
	 * afterwards.
	 */
	public List<KnowledgeCatalogRights> getKnowledgeCatalogRigths(String catalogId) throws Exception {
		List<KnowledgeCatalogRights> list = new ArrayList<KnowledgeCatalogRights>();
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getKnowledgeCatalogRights(catalogId);
			return list;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Catalogs the DAO reports userId may write to.
	 */
	public List<KnowledgeCatalogBase> getWriteCatalogByUser(String userId) throws Exception {
		List<KnowledgeCatalogBase> list = new ArrayList<KnowledgeCatalogBase>();
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getWriteCatalogByUser(userId);
			return list;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Attachments of one article.
	 */
	public List<AccessoryBase> getAccessoryByArticle(String articleId) throws Exception {
		List<AccessoryBase> list = new ArrayList<AccessoryBase>();
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getAccessoryByArticle(articleId);
			return list;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Saves the article and mails the author's subscribers in one transactional session. If any
	 * mail fails, the rollback also discards the article save; a successful commit stores both.
	 */
	public void publishArticle(ArticleBase article) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		KnowledgeDao dao = new KnowledgeDao(session);
		try {
			dao.saveOrUpdate(article);
			// notifySubScriptor receives this session, so its subscriber query and the InMailProxy
			// writes take part in the same transaction.
			this.notifySubScriptor(session, article.getFname(), article.getUserId());
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Builds one attention notice per subscriber of userId and sends them in a single
	 * AttentionProxy call. The session is used only for the subscriber query and is closed in
	 * finally; a failure here is rethrown without rollback.
	 */
	public void publishArticleSendAttention(ArticleBase article, String userId) throws Exception {
		Session session = E3HibernateUtil.getTransactSession();
		KnowledgeDao dao = new KnowledgeDao(session);
		AttentionProxy attentionProxy = new AttentionProxy();
		try {
			List<ArticleSubscriptor> subscriptors = dao.getArticleSubscriptors(userId, null);
			List<AttentionBase> attentions = new ArrayList<AttentionBase>();
			AttentionBase attention = null;
			for(ArticleSubscriptor subscriptor : subscriptors) {
				attention = new AttentionBase();
				attention.setFid(UUID.randomUUID().toString());
				attention.setSenddate(new Date());
				attention.setUserid(subscriptor.getUserId());
				attention.setSenderid(userId);
				// The memo shows the publisher's name, the title and the article summary. A null
				// summary appears as the text "null", since Java string concatenation renders null
				// that way.
				String memo = HrCache.getInstance().getUser(userId).getFname() + "发布了<<" + article.getFname() + ">>, 摘要为：" + article.getMemo();
				attention.setMemo(memo);
				attention.setContent(article.getFcontent());
				// Code "13" goes with the new-article notices, alongside the title prefix set
				// below.
				attention.setMessagetype("13");
				attention.setTitle("新知识：" + article.getFname());
				attention.setRelativeId(article.getFid());
				String url = "knowledge.do?op=showFilterArticleByUserPower&filterType=recommend&sortName=isRecommendDate&sortType=desc&articleId=" +
								article.getFid();
				attention.setUrl("");
				attentions.add(attention);
			}
			attentionProxy.sendAttention(attentions);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Sends each subscriber of userId an in-mail about a new article through the caller's session
	 * and never commits; the caller owns the transaction.
	 */
	private void notifySubScriptor(Session session, String articleName, String userId) throws Exception {
		InMailProxy inMailProxy = new InMailProxy();
		HrUser currUser = HrCache.getInstance().getUser(userId);
		// The title and body use the publisher's name before the loop, because currUser is
		// reassigned to each recipient inside it.
		String ftitle = currUser.getFname() + " 发表新知识了！";
		StringBuffer content = new StringBuffer();
		content.append("<br/><br/>------------------ 系统邮件内容 ------------------<br/><br/>");
		content.append(currUser.getFname()).append(" 发表新知识了：").append(articleName);
		content.append("<br/><br/>-----------------------------");
		try {
			KnowledgeDao dao = new KnowledgeDao(session);
			List<ArticleSubscriptor> subscriptors = dao.getArticleSubscriptors(userId, null);
			InMailBase inMailBase = null;
			String fid;
			for(ArticleSubscriptor subscriptor : subscriptors) {
				currUser = HrCache.getInstance().getUser(subscriptor.getUserId());
				// Subscribers whose HrCache entry has a blank fid are skipped. The entry itself
				// must not be null, since getFid is called on it directly.
				if(StringUtils.isBlank(currUser.getFid())) {
					continue;
				}
				// A fresh UUID per recipient serves as the mail id and is also given to sendInMail
				// as both of its trailing id arguments.
				fid = UUID.randomUUID().toString();
				// The mail goes from userId to the recipient's fid and name, with the same body
				// string passed both as content and as the last constructor argument.
				inMailBase = new InMailBase(fid, ftitle, content.toString(), userId, currUser.getFid(), currUser.getFname(),
						null, null, null, null, null, null, false, false, false, false, new Date(), false, null, false, content.toString());
				inMailProxy.sendInMail(session, inMailBase, fid, fid);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The subscription linking subscriber userId to subscriptorUserId, or whatever the DAO returns
	 * when none exists.
	 */
	public ArticleSubscriptor getArticleSubscriptor(String subscriptorUserId, String userId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleSubscriptor(subscriptorUserId, userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * List form of the subscription lookup for a single user id.
	 */
	public List<ArticleSubscriptor> getArticleSubscriptor(String userId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleSubscriptor(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * The score a given user left on an article.
	 */
	public ArticleScore getArticleScore(String articleId, String userId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleScore(articleId, userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * The collector record of one user for one article, used to see whether it is already
	 * collected.
	 */
	public ArticleCollector getArticleCollector(String articleId, String userId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleCollector(articleId, userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Top favorite folder of userId. addDefaultCollectCatalog creates a folder with parent id "-1"
	 * for this user.
	 */
	public ArticleFavoriteBase getRootArticleFavoriteBase(String userId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getRootArticleFavoriteBase(userId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Favorite folders of userId under parentId.
	 */
	public List<ArticleFavoriteBase> getArticleFavoriteBaseByParent(String userId, String parentId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleFavoriteBase(userId, parentId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Casts whatever E3CommonDao returns; a missing id gives null, since casting null succeeds.
	 */
	public KnowledgeCatalogRights getKnowledgeCatalogRightsById(String rightsId) throws Exception {
		E3CommonDao dao = new E3CommonDao();
		return (KnowledgeCatalogRights) dao.getObjectById(KnowledgeCatalogRights.class, rightsId);
	}

	/**
	 * Draft count for userId with search text, the total for getArticleDraft.
	 */
	public int getArticleDraftCount(String userId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleDraftCount(userId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<ArticleBase> getArticleDraft(String userId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleDraft(userId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Catalogs where userId holds the given rights type, one of the types created per catalog by
	 * createKnowledgeCatalog.
	 */
	public List<KnowledgeCatalogBase> getKnowledgeCatalogByRigths(String userId, int rigthsType) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getKnowledgeCatalogByRigths(userId, rigthsType);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Articles from subscribed authors, paged and filtered by search text.
	 */
	public List<ArticleBase> getSubscriptionArticle(String userId, String subscriptionUserId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getSubscriptionArticle(userId, subscriptionUserId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * List that getArticleLineNumber scans to place an article inside a page.
	 */
	public List<ArticleBase> getNextOrPrevArticle(String userId, String subscriptionUserId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getNextOrPrevArticle(userId, subscriptionUserId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * List that getArticleLineNumberByPersonPublish scans for the user's own articles.
	 */
	public List<ArticleBase> getMyArticlesNextOrPrev(String userId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getMyArticlesNextOrPrev(userId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Total matching getSubscriptionArticle for the same user, subscription and search text.
	 */
	public int getSubscriptionArticleCount(String userId, String subscriptionUserId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getSubscriptionArticleCount(userId, subscriptionUserId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Subscription articles narrowed by filterType, which is passed unchanged to the DAO.
	 */
	public List<ArticleBase> filterSubscriptionArticle(String userId, String subscriptionUserId, String filterType, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.filterSubscriptionArticle(userId, subscriptionUserId, filterType, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int filterSubscriptionArticleCount(String userId, String subscriptionUserId, String filterType, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.filterSubscriptionArticleCount(userId, subscriptionUserId, filterType, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Subscribes userId to each id in the comma-separated list, skipping ids for which
	 * getArticleSubscriptor already finds a subscription, so subscribing again adds no duplicate
	 * row. All inserts commit or roll back together.
	 */
	public void addSubscriptorInfo(String userId, String subscriptionUserId) throws Exception {
		StringBuffer userName = new StringBuffer("");
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		String[] subscriptionUserIds = StringUtils.split(subscriptionUserId, ",");
		try {
			E3HibernateUtil.beginTransaction();

			for(String currUserId : subscriptionUserIds) {
				ArticleSubscriptor articleSubscriptor = dao.getArticleSubscriptor(currUserId, userId);
				if(articleSubscriptor == null) {
					articleSubscriptor = new ArticleSubscriptor();
					articleSubscriptor.setFid(UUID.randomUUID().toString());
					articleSubscriptor.setSubscriptorUserId(currUserId);
					articleSubscriptor.setUserId(userId);
					dao.save(articleSubscriptor);
				}
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<ArticleScore> getArticleScoreList(String articleId, int startRow, int MaxRow) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleScoreList(articleId, startRow, MaxRow);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getArticleScoreListCount(String articleId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleScoreListCount(articleId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Reloads the page through getNextOrPrevArticle with no subscription user or search text, and
	 * returns the zero-based index of articleId, compared case-insensitively. For page [A, B, C]
	 * and B it returns 1. An article not found also returns 0, the same as the first row.
	 */
	public int getArticleLineNumber(String userId, String articleId, int startRow, int maxRow, Sort sort) throws Exception {
		List<ArticleBase> articleList = this.getNextOrPrevArticle(userId, null, null, startRow, maxRow, sort);
		ArticleBase article;
		for(int i = 0; i < articleList.size(); i++) {
			article = articleList.get(i);
			if(StringUtils.equalsIgnoreCase(article.getFid(), articleId)) {
				return i;
			}
		}
		return 0;
	}
	/**
	 * Same scan over getArticleByUserPower, but one-based: B in [A, B, C] gives 2. Here 0 means
	 * only that the article was not found.
	 */
	public int getArticleLineNumberByUserPower(String userId, String catalogId, String articleId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		List<ArticleBase> articleList = this.getArticleByUserPower(userId, catalogId, searchName, startRow, maxRow, sort);
		ArticleBase article;
		for(int i = 0; i < articleList.size(); i++) {
			article = articleList.get(i);
			if(StringUtils.equalsIgnoreCase(article.getFid(), articleId)) {
				return i + 1;
			}
		}
		return 0;
	}
	/**
	 * One-based position among the user's own articles from getMyArticlesNextOrPrev, with 0 when
	 * absent.
	 */
	public int getArticleLineNumberByPersonPublish(String userId, String articleId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		List<ArticleBase> articleList = this.getMyArticlesNextOrPrev(userId, searchName, startRow, maxRow, sort);
		ArticleBase article;
		for(int i = 0; i < articleList.size(); i++) {
			article = articleList.get(i);
			if(StringUtils.equalsIgnoreCase(article.getFid(), articleId)) {
				return i + 1;
			}
		}
		return 0;
	}
	/**
	 * Zero-based position within the favorite list for the catalog, search and page given; not
	 * found also gives 0.
	 */
	public int getCollectionArticleLineNumber(String userId, String articleId, String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		List<ArticleBase> articleList = this.getFavoriteArticles(catalogId, searchName, startRow, maxRow, sort);
		ArticleBase article;
		for(int i = 0; i < articleList.size(); i++) {
			article = articleList.get(i);
			if(StringUtils.equalsIgnoreCase(article.getFid(), articleId)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Zero-based position within the filtered list from filterArticleByUserPower, so 0 stands for
	 * both the first row and absence.
	 */
	public int getFilterArticleLineNumberByUserPower(String userId, String catalogId, String articleId, String filterType, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		List<ArticleBase> articleList = this.filterArticleByUserPower(userId, catalogId, filterType, searchName, startRow, maxRow, sort);
		ArticleBase article;
		for(int i = 0; i < articleList.size(); i++) {
			article = articleList.get(i);
			if(StringUtils.equalsIgnoreCase(article.getFid(), articleId)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Articles in the catalog filtered by userId's rights as the DAO applies them, paged and
	 * sorted.
	 */
	public List<ArticleBase> getArticleByUserPower(String userId, String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleByUserPower(userId, catalogId, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getArticleCountByUserPower(String userId, String catalogId, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleCountByUserPower(userId, catalogId, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Rights-filtered list narrowed further by filterType, the list
	 * getFilterArticleLineNumberByUserPower scans.
	 */
	public List<ArticleBase> filterArticleByUserPower(String userId, String catalogId, String filterType, String searchName, int startRow, int maxRow, Sort sort) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.filterArticleByUserPower(userId, catalogId, filterType, searchName, startRow, maxRow, sort);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int filterArticleCountByUserPower(String userId, String catalogId, String filterType, String searchName) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.filterArticleCountByUserPower(userId, catalogId, filterType, searchName);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Catalogs that contain the given article.
	 */
	public List<KnowledgeCatalogBase> getCatalogByArticle(String articleId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getCatalogByArticle(articleId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Marks the catalog deleted rather than removing its row, then drops its rights, both in one
	 * transaction. The flag is set on the caller's object before try, so that object stays flagged
	 * even if the update throws.
	 */
	public void deleteKnowleageCatalog(KnowledgeCatalogBase catalog) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		catalog.setIsDel(true);
		try {
			dao.update(catalog);
			dao.deleteKnowledgeRights(catalog.getFid());
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Creates and saves a favorites folder for userId with the default name and memo and parent id
	 * "-1". It is returned so callers can use its new fid at once.
	 */
	public ArticleFavoriteBase addDefaultCollectCatalog(String userId) throws Exception {
		ArticleFavoriteBase favoriteBase = new ArticleFavoriteBase();
		favoriteBase.setFid(UUID.randomUUID().toString());
		favoriteBase.setFname("我的收藏");
		favoriteBase.setMemo("我的收藏");
		favoriteBase.setParentId("-1");
		favoriteBase.setUserId(userId);
		try {
			this.saveOrUpdate(favoriteBase);
			return favoriteBase;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Removes the subscription between the two users and commits.
	 */
	public void deleteArticleSubscription(String subscriptionUserId, String userId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		try {
			dao.deleteArticleSubscription(subscriptionUserId, userId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * The read mark for one article under one subscription, or whatever the DAO gives when there
	 * is none.
	 */
	public ArticleUserRead getArticleUserRead(String userId, String subscriptorUserId, String article) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleUserRead(userId, subscriptorUserId, article);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Records a view: the browse count rises by one (5 becomes 6) and the article is updated. If
	 * userId subscribes to the article's author, a read mark is saved unless one already exists,
	 * so a repeat view adds no second mark. The count update and the mark commit together.
	 */
	public void setHasRead(ArticleBase article, String userId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getTransactSession());
		try {
			article.setBrowsecount(article.getBrowsecount() + 1);
			dao.update(article);
			// Looks up a subscription with the author as subscribed-to user and the viewer as
			// subscriber, in the same argument order addSubscriptorInfo uses.
			ArticleSubscriptor articleSubscriptor = dao.getArticleSubscriptor(article.getUserId(), userId);
			if(articleSubscriptor != null) {
				ArticleUserRead read = dao.getArticleUserRead(articleSubscriptor.getUserId(), articleSubscriptor.getSubscriptorUserId(), article.getFid());
				if(read == null) {
					read = new ArticleUserRead();
					read.setArticleId(article.getFid());
					read.setFid(UUID.randomUUID().toString());
					read.setSubscriptorUserId(articleSubscriptor.getSubscriptorUserId());
					read.setUserId(userId);
					dao.save(read);
				}
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<KnowledgeCatalogBase> getCatalogByArticleId(String articleId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getCatalogByArticleId(articleId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Same exactly-one rule as getArticleById: zero rows or several rows for the id both give
	 * null.
	 */
	public KnowledgeCatalogBase getCatalogById(String fid) throws Exception {
		List<KnowledgeCatalogBase> list = null;
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			list = dao.getCatalogById(fid);
			if (list != null && list.size() == 1) { return list.get(0); }
			return null;
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * True only when exactly one catalog matches and it lacks the deleted flag that
	 * deleteKnowleageCatalog sets.
	 */
	public boolean checkCatalogIsExist(String fid) throws Exception {
		KnowledgeCatalogBase kc = this.getCatalogById(fid);
		if(kc == null || kc.getIsDel()) { return false; }
		return true;
	}

	/**
	 * The single rights record of one type for a catalog.
	 */
	public KnowledgeCatalogRights getKnowledgeCatalogRights(String catalogId, int rightsType) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getKnowledgeCatalogRights(catalogId, rightsType);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * Rights record of the given type that the DAO finds for userId through the article's catalog.
	 */
	public KnowledgeCatalogRights searchCatalogRights(String articleId, String userId, int type) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.searchCatalogRights(articleId, userId, type);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * The catalog link of one article.
	 */
	public ArticleCatalog getArticleCatalog(String articleId) throws Exception {
		KnowledgeDao dao = new KnowledgeDao(E3HibernateUtil.getSession());
		try {
			return dao.getArticleCatalog(articleId);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}

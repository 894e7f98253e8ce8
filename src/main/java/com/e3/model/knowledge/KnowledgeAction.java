/*
 * Serves the knowledge-base screens from one Struts DispatchAction. Each public method handles one
 * request: it reads parameters and loads data through a fresh KnowledgeProxy. It then either fills
 * request attributes and returns a named forward, or writes JSON or a short status text to the
 * response and returns a null forward or null. Catalog, favorites and editor trees are built by
 * the recursive helpers constructCatalogTree, findChildrenFavorite and createWriteCatalogTree, and
 * author names come from the HrCache singleton. Writes are recorded with OperateLogManager, and
 * publishing, deleting or changing catalog rights pushes article documents to the search index
 * through the two searchHandler overloads. The class has only static constants, so all request
 * state stays in method locals.
 */
package com.e3.model.knowledge;

import com.e3.E3Server;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleCollector;
import com.e3.orm.e3.ArticleFavoriteBase;
import com.e3.orm.e3.ArticleScore;
import com.e3.orm.e3.ArticleSubscriptor;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.KnowledgeCatalogBase;
import com.e3.orm.e3.KnowledgeCatalogRights;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.pubsub.Tree;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import com.e3.pubsub.TableInfo;
import com.e3.utils.JsonUtil;
import com.e3.manager.OperateLogManager;
import java.util.Date;
import java.util.UUID;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashSet;
import org.apache.commons.beanutils.BeanComparator;
import com.e3.Constants;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.ArticleCatalog;
import java.text.SimpleDateFormat;
import java.util.Set;
import com.e3.pubsub.SearchDocInfo;
import java.util.Arrays;
import com.e3.orm.e3.ArticleUserRead;

/**
 * Every public method has the DispatchAction signature, so the dispatch parameter of the request
 * picks which one runs. None of them keeps anything between calls, and each creates its own
 * KnowledgeProxy.
 */
public class KnowledgeAction extends DispatchAction {

	/**
	 * Shared logger. Most failures print their stack trace into it through LogUtil.getErrorStream
	 * rather than calling log.error, so those traces go to the error stream.
	 */
	private static final Log log = LogFactory.getLog(KnowledgeAction.class);

	/**
	 * Holds the same text that rootCatalogPowerManager compares requestType against when it
	 * chooses the JSON reply over the page forward.
	 */
	private static final String REQUEST_AJAX = "ajax";

	/**
	 * Same numbers as the article state codes that saveArticle and updateArticle write as
	 * literals: 0 for save, 1 for publish and 2 for autoSave.
	 */
	private static final int TYPE_SAVE = 0;

	private static final int TYPE_PUBLISH = 1;

	private static final int TYPE_AUTOSAVE = 2;

	/**
	 * Same numbers as the literals passed to sendAttention: 1 when an article is collected in
	 * addArticleCollector and 2 when the collection is cancelled.
	 */
	private static final int COLLECTION_YES = 1;

	private static final int COLLECTION_NO = 2;

	
	/**
	 * Returns the user ids of the right whose ftype is the given type, or "" if there is none.
	 */
	private String getUserIds(KnowledgeCatalogBase catalogBase,Integer type){
		String ids="";
		// Stops at the first right whose ftype equals type by Integer.equals. A matching right
		// with null userIds still yields "" through defaultString, and a null type never matches.
		for(KnowledgeCatalogRights knowledgeCatalogRights:catalogBase.getRightSet()){
			if(knowledgeCatalogRights.getFtype().equals(type)){
				ids=StringUtils.defaultString(knowledgeCatalogRights.getUserIds());
				break;
			}
		}
		return ids;
	}
	
	/**
	 * Returns a display string for the right of the given ftype. A right with isAll set gives the
	 * fixed all-staff label; otherwise the names come from getUserNameByUserIds over its userIds.
	 * When no right of that type exists the result is "". Each branch returns at once, so only the
	 * first matching right in the set counts.
	 */
	private String getUserNames(KnowledgeCatalogBase catalogBase,Integer type){
		Iterator iterator=catalogBase.getRightSet().iterator();
		KnowledgeCatalogRights knowledgeCatalogRights;
		while(iterator.hasNext()){
			knowledgeCatalogRights=(KnowledgeCatalogRights)iterator.next();
			if(knowledgeCatalogRights.getIsAll()&&knowledgeCatalogRights.getFtype()==type){
				return "全部人员";
			}else if(knowledgeCatalogRights.getFtype()==type){
				return getUserNameByUserIds(knowledgeCatalogRights.getUserIds());
			}else if(knowledgeCatalogRights.getFtype()==type){
				return getUserNameByUserIds(knowledgeCatalogRights.getUserIds());
			}
		}
		return "";
	}
	
	
	/**
	 * Turns a comma-separated id list into display names joined by the full-width "；". Blank
	 * entries are skipped, "admin" in any letter case maps to the fixed administrator label, and
	 * every other id is looked up in HrCache. Example: "u1,,u2" splits into three parts, the blank
	 * middle adds nothing, and the result is "name1；name2".
	 */
	private String getUserNameByUserIds(String userIds){

		StringBuffer names = new StringBuffer("");
		// Null or blank input skips the loop, so the method returns an empty string.
		if(StringUtils.isNotBlank(userIds)){
			String[] ids = userIds.split(",");
			for(int i=0;i<ids.length;i++)
			{
				if(StringUtils.isNotBlank(ids[i]))
				{
					if(ids[i].equalsIgnoreCase("admin"))
					{
						names.append("管理员");
					}else{
						names.append(HrCache.getInstance().getUser(ids[i]).getFname());
					}
					// Whether a separator is added depends on array position, not on whether later
					// entries are blank, so a trailing whitespace-only entry such as in "u1, "
					// leaves a final "；". Java's split already drops trailing empty strings, so
					// "u1,u2," ends without one.
					if(i<ids.length-1)
					{
						names.append("；");
					}
				}
			}
		}
		return names.toString();
	}
	
	
	/***** 知识地图 *********/
	public ActionForward toKnowledgeCatalogTree(ActionMapping mapping,
			ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// Stays "error" unless every step succeeds. Any exception is printed and the user is sent
		// to the error forward.
		String returnUrl = "error";
		KnowledgeProxy proxy = new KnowledgeProxy();
		try
		{
			// Top-level catalogs are read in fname descending order and keep that order. Only the
			// levels below them are re-sorted, by findex, inside constructCatalogTree.
			Sort sort = new Sort(request);
			sort.setSortName("fname");
			sort.setSortType("desc");
			List<KnowledgeCatalogBase> rootList = new ArrayList<KnowledgeCatalogBase>();
			// This virtual root uses fid "-1", the same value top-level catalogs hold as their
			// parent id. It is not saved anywhere; it only gives the tree one root node above all
			// top-level catalogs.
			KnowledgeCatalogBase rootCatalogBase = new KnowledgeCatalogBase();
			rootCatalogBase.setFid("-1");
			rootCatalogBase.setFname("知识库目录");
			
			// Integer.MAX_VALUE as the row limit fetches every top-level catalog in a single page.
			List<KnowledgeCatalogBase> catalogList = proxy.getChildrenCatalogBase("-1",0,Integer.MAX_VALUE,sort);			
			Tree tree = new Tree(request);		
			for(KnowledgeCatalogBase catalogBase:catalogList)
			{
				// Each top-level catalog's direct children are loaded here and the deeper levels
				// are filled recursively. That costs one proxy call per catalog node in the whole
				// tree.
				List<KnowledgeCatalogBase> catalogs = proxy.getChildrenCatalogBase(catalogBase.getFid());
				constructCatalogTree(proxy,catalogBase,catalogs);
			}
			rootCatalogBase.setChildren(catalogList);
			rootList.add(rootCatalogBase);			
			
			// The Tree created from this request receives the one-element list holding the virtual
			// root.
			tree.setTreeNodes(rootList);
			returnUrl = "toKnowledgeCatalogTree";
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));;
		}
		return mapping.findForward(returnUrl);
	}
	
	/*****微知识窗口*************/
	public ActionForward showMiniKnowledgeMap(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		String returnUrl = "error";
		// Every rights-filtered query below uses this user id.
		String userId = RequestUtil.getUserId(request);		
		Integer articleCount = 0;
		Integer catalogCount = 0;
		// One Sort object is reused and re-pointed before each query. Each query must therefore
		// run before the next setSortName call; moving a block would feed it another block's
		// ordering.
		Sort sort = new Sort(request);
		sort.setSortName("isRecommendDate");
		sort.setSortType("desc");

		KnowledgeProxy proxy = new KnowledgeProxy();
		List<ArticleBase> recommenedArticles = new ArrayList<ArticleBase>();
		List<ArticleBase> browseArticles = new ArrayList<ArticleBase>();
		List<ArticleBase> newArticles = new ArrayList<ArticleBase>();
		List<ArticleBase> scoreArticles = new ArrayList<ArticleBase>();
		List<KnowledgeCatalogBase> rootCatalogs = new ArrayList<KnowledgeCatalogBase>();
		List scoreList = new ArrayList();

		try {
			// These two totals come from proxy calls that take no user id.
			articleCount = proxy.getAllArticleCount(); // 文章总数
			catalogCount = proxy.getAllKnowledgeCatalogCount(); // 目录总数

			// 推荐文档
			recommenedArticles = proxy.getRecommenedArticles(null, userId, null, 0,5, sort);
			// The five recommended articles, ordered by recommendation date descending, each get
			// their catalog list attached for display. This adds one query per article.
			for(ArticleBase _articleBase:recommenedArticles)
			{
				_articleBase.setCatalogList(proxy.getCatalogByArticle(_articleBase.getFid()));
			}

			// 热门文档
			sort.setSortName("browsecount");
			sort.setSortType("desc");

			// Top ten by browsecount among the articles the rights-filtered query returns for this
			// user. It runs while the shared Sort still says browsecount.
			browseArticles = proxy.getArticleByUserPower(userId, null, null, 0,10, sort);
			// 评分最高文档
			sort.setSortName("averagescore");
			sort.setSortType("desc");
			// Top five by averagescore, with catalog lists attached as for the recommended list.
			// The newest list below gets no catalog lists in this method.
			scoreArticles = proxy.getArticleByUserPower(userId, null, null, 0,5, sort);
			for(ArticleBase _articleBase:scoreArticles)
			{
				_articleBase.setCatalogList(proxy.getCatalogByArticle(_articleBase.getFid()));
			}
			// 最新文档
			sort.setSortName("deployDate");
			sort.setSortType("desc");
			// Newest five by deployDate, read after the Sort was switched to it.
			newArticles = proxy.getArticleByUserPower(userId, null, null, 0, 5, sort);

			// The first ten rows from getArticleAnswer, exposed under the attribute name
			// contentArticles.
			scoreList = proxy.getArticleAnswer(0, 10);

			List rootNode = new ArrayList();		
			// The favorites tree is filled only when the user already has a root folder; otherwise
			// the Tree gets an empty node list.
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			if (rootFavorite != null) {
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
			Tree tree = new Tree(request);
			tree.setTreeNodes(rootNode);
			// Root catalogs are filtered by the user's rights, passing ftype 1 to the proxy.
			rootCatalogs = proxy.getKnowledgeCatalogByRigths(userId,1);
			request.setAttribute("articleCount", articleCount);
			request.setAttribute("catalogCount", catalogCount);
			// Each list becomes an attribute only when non-empty, so the page sees no attribute,
			// rather than an empty list, for a missing section.
			if (recommenedArticles != null && recommenedArticles.size() > 0) {
				request.setAttribute("recommenedArticles", recommenedArticles);
			}

			if (browseArticles != null && browseArticles.size() > 0) {
				request.setAttribute("browseArticles", browseArticles);
			}

			if (newArticles != null && newArticles.size() > 0) {
				request.setAttribute("newArticles", newArticles);
			}
			
			if (scoreArticles != null && scoreArticles.size() > 0) {
				request.setAttribute("scoreArticles", scoreArticles);
			}

			if (scoreList != null && scoreList.size() > 0) {
				request.setAttribute("contentArticles", scoreList);
			}

			if (rootCatalogs != null && rootCatalogs.size() > 0) {
				request.setAttribute("rootCatalogs", rootCatalogs);
			}
			// The success forward is chosen only after every query and attribute step succeeded.
			returnUrl = "showMiniKnowledgeMap";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));;
		}

		return mapping.findForward(returnUrl);
	}

	
	public ActionForward searchArticleByMini(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);		
		KnowledgeProxy proxy = new KnowledgeProxy();		
		List rootNode = new ArrayList();
		try {
			// Builds only the favorites tree for the page and loads no article data. A failure
			// forwards to error before any Tree is created.
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			if (rootFavorite != null) {
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		Tree tree = new Tree(request);
		tree.setTreeNodes(rootNode);			
		returnUrl = "searchArticleByMini";
		return mapping.findForward(returnUrl);
	}


	public ActionForward searchArticleByMiniToJson(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		// Returns one page of at most 20 articles for this user, as JsonResult JSON, with per-row
		// flags that describe the current user's relation to each article and its author.
		String page = request.getParameter("page");
		String userId = RequestUtil.getUserId(request);
		
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String catalogId = request.getParameter("catalogId");
		Sort sort = new Sort(request);
		// A blank sortName falls back to newest recommendation first. A given sortName is used
		// with whatever sortType came with it, which may be null.
		if (StringUtils.isNotBlank(sortName)) 
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("isRecommendDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) 
		{
			// Page numbers start at 1: page "3" gives startRow (3 - 1) * 20 = 40. A non-numeric
			// page throws NumberFormatException here, outside any try block.
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		int resultCount=0;
		try {
			// A failed count returns the null forward without writing the failure marker. The
			// later steps do write it.
			resultCount = proxy.getArticleCountByUserPower(userId, catalogId, searchName);
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));;
			return mapping.findForward(null);
		}
		// This PaginationInfo constructor takes the count and page text but no page size.
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount,page);
		List<ArticleBase> articleList = null;
		try {
			articleList = proxy.getArticleByUserPower(userId, catalogId, searchName, startRow,20, sort);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		// Names of the dynamic bean properties built for each row. Every value below is set as a
		// string, booleans and numbers included.
		String[] propertyNames = { "fid", "fname", "userId", "userName","deployDate", "memo", "score","browserCount", "isAnswer","isTop","isRecommend","isSubscription","isCollection" };
		BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		List resultList = new ArrayList();
		// Any failed lookup inside this loop writes the failure marker and abandons the whole
		// page, so the client never gets a partial list.
		for (ArticleBase article : articleList) {
			Bean articleBean = null;
			try {
				articleBean = articleBeanWrapper.getBean("article");
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			articleBean.setString("fid", article.getFid());
			articleBean.setString("fname", article.getFname());
			articleBean.setString("memo", article.getMemo());
			articleBean.setString("userId", article.getUserId());
			// Concatenating with "" turns a null averagescore into the text "null" instead of
			// throwing.
			articleBean.setString("score", article.getAveragescore()+"");			
			articleBean.setString("isTop", String.valueOf(article.getIsTop()));
			articleBean.setString("isRecommend", String.valueOf(article.getIsRecommend()));
			articleBean.setString("browserCount", String.valueOf(article.getBrowsecount()));			
			// Articles by the admin account get the fixed administrator label; every other
			// author's name is read from HrCache.
			if(StringUtils.equalsIgnoreCase(article.getUserId(), "admin"))
			{
				articleBean.setString("userName", "管理员");
			}
			else
			{
				HrUser user = HrCache.getInstance().getUser(article.getUserId());
				articleBean.setString("userName", user.getFname());
			}
			articleBean.setString("deployDate", CommonUtils.format(article.getDeployDate(),"yyyy-MM-dd HH:mm:ss"));
			// 获得评分对象			
			ArticleScore articleScore = null;
			try {
				// isAnswer is "true" when the current user already has a score record for this
				// article.
				articleScore = proxy.getArticleScore(article.getFid(),userId); // 手否评分
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			if (articleScore != null) {
				articleBean.setString("isAnswer", "true");
			} else {
				articleBean.setString("isAnswer", "false");
			}
			
			ArticleSubscriptor articleSubscriptor = null;
			try {
				// isSubscription reflects a subscriptor record for the pair of author id, passed
				// first, and current user id, passed second. checkSubscriptionStatus uses the same
				// argument order.
				articleSubscriptor = proxy.getArticleSubscriptor(article.getUserId(),userId);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			} // 是否订阅
			if (articleSubscriptor != null) {
				articleBean.setString("isSubscription", "true");
			} else {
				articleBean.setString("isSubscription", "false");
			}
			
			ArticleCollector articleCollector = null;
			try {
				// isCollection reflects a collector record for this article and user. Together
				// with the score and subscription checks, each row costs three proxy lookups.
				articleCollector = proxy.getArticleCollector(article.getFid(),userId);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			} // 是否收藏
			if (articleCollector != null) {
				articleBean.setString("isCollection", "true");
			} else {
				articleBean.setString("isCollection", "false");
			}

			resultList.add(articleBean);
		}
		TableValue tableValue = new TableValue();
		tableValue.setDatasetName("articleList");
		tableValue.setPageInfos(pageInfo);
		tableValue.setSort(sort);
		tableValue.setTableDatas(resultList);
		// The form values echo the effective sort and the neighbouring page indexes, so the client
		// can request the next or previous page with the same order.
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("articleCount", pageInfo.getResultCount());

		JsonResult jsonResult = new JsonResult();
		jsonResult.addTableValue(tableValue);
		jsonResult.setFormValue(formValue);
		try {
			ResponseUtil.write(response, jsonResult.toJsonString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		return mapping.findForward(null);
	}
	
	
	/***知识地图********/
	public ActionForward showKnowledgeMap(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		// Builds the same sections as showMiniKnowledgeMap. It adds a map of followed authors and
		// catalog lists on the newest articles, and it reads root catalogs with a null user
		// instead of by rights.
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
				
		Integer articleCount = 0;
		Integer catalogCount = 0;
		Sort sort = new Sort(request);
		sort.setSortName("isRecommendDate");
		sort.setSortType("desc");

		KnowledgeProxy proxy = new KnowledgeProxy();
		List<ArticleBase> recommenedArticles = new ArrayList<ArticleBase>();
		List<ArticleBase> browseArticles = new ArrayList<ArticleBase>();
		List<ArticleBase> scoreArticles = new ArrayList<ArticleBase>();
		List<ArticleBase> newArticles = new ArrayList<ArticleBase>();
		List<ArticleSubscriptor> subscriptors = new ArrayList<ArticleSubscriptor>();
		Map subscriptorsMap = new HashMap();
		List<KnowledgeCatalogBase> rootCatalogs = new ArrayList<KnowledgeCatalogBase>();
		List scoreList = new ArrayList();

		try {
			articleCount = proxy.getAllArticleCount(); // 文章总数
			catalogCount = proxy.getAllKnowledgeCatalogCount(); // 目录总数

			// 推荐文档
			recommenedArticles = proxy.getRecommenedArticles(null, userId, null, 0,5, sort);
			for(ArticleBase _articleBase:recommenedArticles)
			{
				_articleBase.setCatalogList(proxy.getCatalogByArticle(_articleBase.getFid()));
			}

			// 订阅的作者列表
			subscriptors = proxy.getArticleSubscriptor(userId);
			// subscriptorsMap maps each followed author id to itself, which lets the page test "is
			// this author followed" by key.
			for(ArticleSubscriptor as:subscriptors)
			{
			   subscriptorsMap.put(as.getSubscriptorUserId(), as.getSubscriptorUserId());
			}
			// This attribute is set unconditionally, unlike the list attributes below, so the page
			// sees it even when it is empty.
			request.setAttribute("subscriptorsMap", subscriptorsMap);
			
			// 热门文档
			sort.setSortName("browsecount");
			sort.setSortType("desc");

			browseArticles = proxy.getArticleByUserPower(userId, null, null, 0,10, sort);

			// 评分最高文档
			sort.setSortName("averagescore");
			sort.setSortType("desc");
			scoreArticles = proxy.getArticleByUserPower(userId, null, null, 0,5, sort);	
			for(ArticleBase _articleBase:scoreArticles)
			{
				_articleBase.setCatalogList(proxy.getCatalogByArticle(_articleBase.getFid()));
			}
			scoreList = proxy.getArticleAnswer(0, 10);

			List rootNode = new ArrayList();
			// 获取收藏夹目录
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			if (rootFavorite != null) {
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
			
			// The Sort switches to deployDate only after the score queries, because the same Sort
			// object feeds every query in this method.
			sort.setSortName("deployDate");
			sort.setSortType("desc");
			newArticles = proxy.getArticleByUserPower(userId, null, null, 0, 5, sort);	
			for(ArticleBase _articleBase:newArticles)
			{
				_articleBase.setCatalogList(proxy.getCatalogByArticle(_articleBase.getFid()));
			}
			Tree tree = new Tree(request);
			tree.setTreeNodes(rootNode);
			// Passing null asks for root catalogs with no user filter; toKnowledgeRootCatalog
			// passes a real user id instead.
			rootCatalogs = proxy.getRootKnowledgeCatalogs(null);
			request.setAttribute("articleCount", articleCount);
			request.setAttribute("catalogCount", catalogCount);
			if (recommenedArticles != null && recommenedArticles.size() > 0) {
				request.setAttribute("recommenedArticles", recommenedArticles);
			}

			if (browseArticles != null && browseArticles.size() > 0) {
				request.setAttribute("browseArticles", browseArticles);
			}

			if (newArticles != null && newArticles.size() > 0) {
				request.setAttribute("newArticles", newArticles);
			}
			
			if (scoreArticles != null && scoreArticles.size() > 0) {
				request.setAttribute("scoreArticles", scoreArticles);
			}

			if (scoreList != null && scoreList.size() > 0) {
				request.setAttribute("contentArticles", scoreList);
			}

			if (rootCatalogs != null && rootCatalogs.size() > 0) {
				request.setAttribute("rootCatalogs", rootCatalogs);
			}
			// The forward name must match the mapping entry exactly as it is spelled here.
			returnUrl = "showKonwledgeMap";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	

	/**
	 * 搜索资料评分
	 */
	public ActionForward searchArticleAnswer(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) 
	{
		// Writes the first ten answer rows as JSON and returns null, so Struts performs no forward
		// after the response is written.
		KnowledgeProxy proxy = new KnowledgeProxy();
		List<ArticleScore> articleAnswerList = null;
		try {
			articleAnswerList = proxy.getArticleAnswer(0, 10);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		TableValue articleAnswer = new TableValue();
		articleAnswer.setDatasetName("articleAnswer");
		articleAnswer.setTableDatas(articleAnswerList);

		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(articleAnswer);
		// Registers the "username" format for the userId field of the serialized rows.
		jsResult.addFormatValue("userId", "username");

		try 
		{
			ResponseUtil.write(response, jsResult.toJsonString());
		} 
		catch (Exception e) 
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	

	// 递归查找收藏夹
	private void findChildrenFavorite(KnowledgeProxy proxy,	ArticleFavoriteBase favoriteBase) throws Exception {

		// Works depth-first: each child's own subtree is completed before the child list is
		// attached to its parent. Children are looked up by the parent's user id and fid. The
		// parent links must form a tree, because a folder reachable from itself would recurse
		// without end.
		List<ArticleFavoriteBase> favoriteList = proxy.getArticleFavoriteBaseByParent(favoriteBase.getUserId(),favoriteBase.getFid());
		if (favoriteList != null && favoriteList.size() > 0) {
			for (ArticleFavoriteBase temp : favoriteList) {
				findChildrenFavorite(proxy, temp);
			}
			// setChildren runs only when at least one child exists, so leaf folders keep whatever
			// children value they were loaded with.
			favoriteBase.setChildren(favoriteList);
		}
	}
		
	
	/**
	 * 当前用户的知识库根目录管理
	 */
	public ActionForward toKnowledgeRootCatalog(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		String returnUrl = "error";
		List<KnowledgeCatalogBase> rootCatalogs = new ArrayList<KnowledgeCatalogBase>();
		KnowledgeProxy proxy = new KnowledgeProxy();
		// The user id here comes from E3Server's session manager rather than RequestUtil, and the
		// lookup sits outside the try block.
		String userId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		try {
			rootCatalogs = proxy.getRootKnowledgeCatalogs(userId);
			request.setAttribute("myRootCatalogs", rootCatalogs);
			// The user's own root catalogs are exposed as myRootCatalogs.
			returnUrl = "knowledgeRootCatalogManager";
		} 
		catch (Exception e) 
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
		

	public ActionForward toRootCatalogManager(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {

		String returnUrl = "error";

		String fid = request.getParameter("catalogId");

		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			KnowledgeCatalogBase rootCatalogBase = new KnowledgeCatalogBase();
			rootCatalogBase.setFid("-1");
			rootCatalogBase.setFname("知识库目录");

			// Builds the chosen catalog's full subtree and hangs it under a virtual "-1" root for
			// the tree. The rootCatalog attribute holds the chosen catalog itself, not the virtual
			// root.
			KnowledgeCatalogBase catalogBase = proxy.getCatalogBaseById(fid);
			List<KnowledgeCatalogBase> catalogs = proxy
					.getChildrenCatalogBase(fid);
			this.constructCatalogTree(proxy, catalogBase, catalogs);

			rootCatalogBase.addChildren(catalogBase);

			List treeList = new ArrayList();
			treeList.add(rootCatalogBase);

			Tree tree = new Tree(request);
			tree.setTreeNodes(treeList);

			request.setAttribute("rootCatalog", catalogBase);
			returnUrl = "toRootCatalogManager";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(returnUrl);
	}

	public ActionForward showKnowledgeCatalog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String catalogId = request.getParameter("catalogId");
		String treeId = request.getParameter("treeId");
		KnowledgeProxy proxy = new KnowledgeProxy();
		KnowledgeCatalogBase catalogBase = null;
		try {
			// A treeId of "-1", compared ignoring case, wraps the catalog in a virtual root so the
			// page receives a parent node. Any other value, including null, sets the catalog
			// directly.
			if (StringUtils.equalsIgnoreCase(treeId, "-1")) {
				KnowledgeCatalogBase rootCatalogBase = new KnowledgeCatalogBase();
				rootCatalogBase.setFid("-1");
				rootCatalogBase.setFname("知识库目录");

				catalogBase = proxy.getCatalogBaseById(catalogId);
				rootCatalogBase.addChildren(catalogBase);
				request.setAttribute("catalogBase", rootCatalogBase);
			} else {
				catalogBase = proxy.getCatalogBaseById(catalogId);
				request.setAttribute("catalogBase", catalogBase);
			}
			returnUrl = "showKnowledgeCatalog";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(returnUrl);
	}

	// 包括删除文档
	public ActionForward searchArticlesHaveDel(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Lists one catalog's articles ten per page through the proxy's HaveDel queries, and adds
		// that catalog's recommended and top counts.
		String catalogId = request.getParameter("catalogId");

		String searchName = StringUtils.trimToEmpty(request
				.getParameter("searchName"));

		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			// Ten rows per page: page "2" gives startRow 10.
			startRow = (Integer.parseInt(page) - 1)
					* 10;
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		KnowledgeCatalogBase catalogBase = null;
		try {
			catalogBase = proxy.getCatalogBaseById(catalogId);

			List childArticle = proxy.searchCatalogArticlesHaveDel(catalogId,
					searchName, startRow, 10,
					sort);
			// The count uses the same catalog and search filter as the list, so the page links
			// match the rows returned.
			int articleCount = proxy.searchCatalogArticleHaveDelCount(
					catalogId, searchName);
			PaginationInfo pageInfo = new PaginationInfo(request, articleCount,
					10, page);

			// The recommended and top counts pass null as search text, so they cover the whole
			// catalog whatever the search box holds.
			int catalogRecommendCount = proxy.getRecommenedArticlesHaveDelCount(
					catalogBase.getFid(), null);
			int catalogIsTopCount = proxy.getTopArticlesHaveDelCount(catalogBase
					.getFid(), null);
			FormValue formValue = new FormValue();
			formValue.addValue("catalogRecommendCount",
					catalogRecommendCount);
			formValue.addValue("catalogIsTopCount", catalogIsTopCount);
			formValue.addValue("articleCount", articleCount);

			formValue.addValue("sortName", sort.getSortName());
			formValue.addValue("sortType", sort.getSortType());
			formValue.addValue("page", pageInfo.getPageIndex());
			formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
			formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

			TableValue articleListValue = new TableValue();
			articleListValue.setDatasetName("articleList");
			articleListValue.setTableDatas(childArticle);
			articleListValue.setPageInfos(pageInfo);
			articleListValue.setSort(sort);

			JsonResult jsResult = new JsonResult();
			jsResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
			jsResult.addFormatValue("userId", "username");
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(articleListValue);
			String data = jsResult.toJsonString();
			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(null);
	}

	// 我的收藏夹文档
	public ActionForward searchFavoriteArticle(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Lists the articles of one favorites folder ten per page, as string beans with author
		// name, score, browse count and answer count.
		String catalogId = request.getParameter("catalogId");
		String searchName = StringUtils.trimToEmpty(request
				.getParameter("searchName"));

		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");

		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1)
					* 10;
		}
		KnowledgeProxy proxy = new KnowledgeProxy();

		List childArticle = null;
		int resultCount = 0;
		int articleCount = 0;
		try {
			childArticle = proxy.getFavoriteArticles(catalogId, searchName,
					startRow, 10, sort);
			// resultCount honours the search text and drives paging, while articleCount passes
			// null and reports the folder's full size for the form.
			resultCount = proxy.getFavoriteArticlesCount(catalogId, searchName);
			articleCount = proxy.getFavoriteArticlesCount(catalogId, null);
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}

		BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(
				new String[] { "fid", "fname", "userName", "deployDate",
						"score", "browseCount", "answerCount", "isRecommend",
						"isTop" });
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount,
				10, page);
		List articleList = new ArrayList();
		for (int i = 0; i < childArticle.size(); i++) {
			ArticleBase article = (ArticleBase) childArticle.get(i);
			String userId = article.getUserId();

			// Authors missing from HrCache leave userName unset rather than failing the row. There
			// is no separate admin label on this path.
			HrUser user = HrCache.getInstance().getUser(userId);
			Bean articleBean = null;
			try {
				articleBean = articleBeanWrapper.getBean("article");
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			articleBean.setString("fid", article.getFid());
			articleBean.setString("fname", article.getFname());

			articleBean.setString("deployDate", CommonUtils.format(article
					.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
			if (user != null) {
				articleBean.setString("userName", user.getFname());
			}
			articleBean.setString("score", article.getAveragescore().toString());
			articleBean.setString("browseCount", String.valueOf(article
					.getBrowsecount()));
			int scoreCount;
			try {
				// One count query per row for the article's score records, reported as
				// answerCount.
				scoreCount = proxy.getArticleScoreListCount(article.getFid());
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			articleBean.setString("answerCount", String.valueOf(scoreCount));
			articleBean.setString("isRecommend", String.valueOf(article
					.getIsRecommend()));
			articleBean.setString("isTop", String
					.valueOf(article.getIsTop()));
			articleList.add(articleBean);
		}

		int catalogRecommendCount = 0;
		int catalogIsTopCount = 0;

		try {
			// The folder's recommended and top counts ignore the search text. Adding to a zero
			// start just copies each single count.
			int count = proxy.getFavoriteRecommenedArticlesCount(catalogId,
					null);
			catalogRecommendCount += count;
			count = proxy.getFavoriteTopArticlesCount(catalogId, null);
			catalogIsTopCount += count;
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		FormValue formValue = new FormValue();

		formValue.addValue("catalogRecommendCount", catalogRecommendCount);
		formValue.addValue("catalogIsTopCount", catalogIsTopCount);
		formValue.addValue("articleCount", articleCount);

		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

		TableValue articleListValue = new TableValue();
		articleListValue.setDatasetName("articleList");
		articleListValue.setTableDatas(articleList);
		articleListValue.setPageInfos(pageInfo);
		articleListValue.setSort(sort);

		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(articleListValue);
		try {
			ResponseUtil.write(response, jsResult.toJsonString());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}

		return mapping.findForward(null);
	}

	// 我的收藏夹子目录
	public ActionForward searchFavoriteCatalog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Lists the direct child folders of one favorites folder without paging. The recommended
		// and top counts are summed across all of them.
		String catalogId = request.getParameter("catalogId");

		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");

		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		KnowledgeProxy proxy = new KnowledgeProxy();

		List<ArticleFavoriteBase> childCatalogList = null;
		try {
			childCatalogList = proxy.getFavoriteChildrenCatalog(catalogId, sort);
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}

		int childCatalogRecommendCount = 0;
		int childCatalogIsTopCount = 0;

		// Two count queries per child folder. The totals are sums across children, not per-row
		// values, and a failure on any child aborts the whole reply.
		for (ArticleFavoriteBase childCatalog : childCatalogList) {
			int count = 0;
			try {
				count = proxy.getFavoriteRecommenedArticlesCount(childCatalog
						.getFid(), null);
				childCatalogRecommendCount += count;
				count = proxy.getFavoriteTopArticlesCount(childCatalog
						.getFid(), null);
				childCatalogIsTopCount += count;
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
		}

		FormValue formValue = new FormValue();
		// The sort keys are returned as catalogSortName and catalogSortType, separate from the
		// sortName and sortType keys that the article lists use.
		formValue.addValue("catalogSortName", sort.getSortName());
		formValue.addValue("catalogSortType", sort.getSortType());
		formValue.addValue("catalogCount", childCatalogList.size());

		formValue.addValue("childCatalogRecommendCount",
				childCatalogRecommendCount);
		formValue.addValue("childCatalogIsTopCount", childCatalogIsTopCount);

		TableValue articleListValue = new TableValue();
		articleListValue.setDatasetName("childCatalogList");
		articleListValue.setTableDatas(childCatalogList);
		articleListValue.setSort(sort);

		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(articleListValue);
		try {
			ResponseUtil.write(response, jsResult.toJsonString());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}

		return mapping.findForward(null);
	}

	public ActionForward searchArticles(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Returns one page of ten catalog articles in the TableInfo JSON shape, where rows are
		// serialized separately with dynaBean2Json instead of through JsonResult.
		String catalogId = request.getParameter("catalogId");

		String searchName = StringUtils.trimToEmpty(request
				.getParameter("searchName"));

		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");

		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1)
					* 10;
		}
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {
				"fid", "fname", "memo","score", "userName", "deployDate",
				"catalogId", "catalogName" });
		List childArticle = null;
		int resultCount = 0;
		try {
			childArticle = proxy.searchCatalogArticles(catalogId, searchName,
					startRow, 10, sort);
			resultCount = proxy.searchCatalogArticleCount(catalogId, searchName);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// On this path no failure marker is written before returning.
			return mapping.findForward(null);
		}
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount,
				10, page);
		List resultList = new ArrayList();
		for (int i = 0; i < childArticle.size(); i++) {
			ArticleBase article = (ArticleBase) childArticle.get(i);
			// userName starts empty and stays empty for authors that HrCache does not know.
			String userName = "";
			String userId = article.getUserId();
			if (StringUtils.equalsIgnoreCase(userId, "admin")) {
				userName = "管理员";
			} else {
				HrUser user = HrCache.getInstance().getUser(userId);
				if (user != null) {
					userName = user.getFname();
				}
			}
			Bean bean = null;
			try {
				bean = beanWrapper.getBean("article");
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			bean.setString("fid", article.getFid());
			bean.setString("fname", article.getFname());
			bean.setString("memo", article.getMemo());
			bean.setString("score",article.getAveragescore()+"");
			bean.setString("userName", userName);
			bean.setString("deployDate", CommonUtils.format(article
					.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
			// The raw entity, not the Bean, goes into the list; dynaBean2Json then serializes it
			// with the same BeanWrapper that built it.
			resultList.add(bean.getEntity());
		}
		String json;
		try {
			json = JsonUtil.dynaBean2Json(resultList, beanWrapper);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}

		// TableInfo carries the page index, page count, total rows and sort alongside the row JSON
		// string.
		TableInfo tableInfo = new TableInfo();
		tableInfo.setCurrentPage(pageInfo.getPageIndex());
		tableInfo.setPagesCount(pageInfo.getPageCount());
		tableInfo.setRowsCount(resultCount);
		tableInfo.setSortName(sort.getSortName());
		tableInfo.setSortType(sort.getSortType());
		tableInfo.setDatas(json);


		try {
			ResponseUtil.write(response, tableInfo.toJson());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(null);
	}

	// 包括删除文档
	public ActionForward filterArticleHaveDel(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Pages a catalog's recommended or top articles through the HaveDel queries, ten per page,
		// in the JsonResult shape.
		String catalogId = request.getParameter("catalogId");

		String searchName = StringUtils.trimToEmpty(request
				.getParameter("searchName"));

		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String filterType = request.getParameter("filterType");
		String page = request.getParameter("page");

		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		KnowledgeProxy proxy = new KnowledgeProxy();

		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1)
					* 10;
		}

		List childArticle = null;
		int resultCount = 0;
		try {
			// Only "isRecommend", in any letter case, selects recommended articles. Every other
			// filterType, null included, selects top articles.
			if (StringUtils.equalsIgnoreCase(filterType, "isRecommend")) {
				childArticle = proxy.getRecommenedArticlesHaveDel(catalogId,
						searchName, startRow, 10,
						sort);
				resultCount = proxy.getRecommenedArticlesHaveDelCount(
						catalogId, searchName);
			} else {
				childArticle = proxy.getTopArticlesHaveDel(catalogId,
						searchName, startRow, 10,
						sort);
				resultCount = proxy.getTopArticlesHaveDelCount(catalogId,
						searchName);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}

		PaginationInfo pageInfo = new PaginationInfo(request, resultCount,
				10, page);
		TableValue articleListValue = new TableValue();
		articleListValue.setDatasetName("articleList");
		// Raw article entities are serialized here, with deployDate formatted and userId rendered
		// through the username format.
		articleListValue.setTableDatas(childArticle);
		articleListValue.setPageInfos(pageInfo);
		articleListValue.setSort(sort);

		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

		JsonResult jsResult = new JsonResult();
		jsResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.addFormatValue("userId", "username");
		jsResult.addTableValue(articleListValue);
		jsResult.setFormValue(formValue);

		try {
			ResponseUtil.write(response, jsResult.toJsonString());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}

		return mapping.findForward(null);
	}

    
    
    /**
     * 筛选符合条件的收藏文章
     */
    public ActionForward filterFavoriteArticle(ActionMapping mapping,
                                               ActionForm form,
                                               HttpServletRequest request,
                                               HttpServletResponse response) {
        String catalogId = request.getParameter("catalogId");
        String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String filterType = request.getParameter("filterType");
        String page = request.getParameter("page");
        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        }
        else {// 默认按发布时间由近到远排列
            sort.setSortName("deployDate");
            sort.setSortType("desc");
        }
        KnowledgeProxy proxy = new KnowledgeProxy();
        int startRow = 0;
        if (StringUtils.isNotEmpty(page)) {
            startRow = (Integer.parseInt(page) - 1) * 10;
        }
        List childArticle = null;
        int resultCount = 0;
        try {
            // Same switch as filterArticleHaveDel: "isRecommend" picks recommended articles and
            // anything else picks top articles, both limited to the favorites folder.
            if (StringUtils.equalsIgnoreCase(filterType, "isRecommend")) {
                childArticle = proxy.getFavoriteRecommenedArticles(catalogId,
                                                                   searchName,
                                                                   startRow,
                                                                   10,
                                                                   sort);
                resultCount = proxy.getFavoriteRecommenedArticlesCount(catalogId, searchName);
            }
            else {
                childArticle = proxy.getFavoriteTopArticles(catalogId,
                                                            searchName,
                                                            startRow,
                                                            10,
                                                            sort);
                resultCount = proxy.getFavoriteTopArticlesCount(catalogId, searchName);
            }
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        PaginationInfo pageInfo = new PaginationInfo(request, resultCount, 10, page);
        BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid",
                "fname", "userName", "deployDate", "score", "browseCount", "answerCount",
                "isRecommend", "isTop" });
        List articleList = new ArrayList();
        for (int i = 0; i < childArticle.size(); i++) {
            ArticleBase article = (ArticleBase) childArticle.get(i);
            String userId = article.getUserId();
            // Each row carries the same fields as in searchFavoriteArticle, including one
            // score-count query per article.
            HrUser user = HrCache.getInstance().getUser(userId);
            Bean articleBean = null;
            try {
                articleBean = articleBeanWrapper.getBean("article");
            }
            catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
                ResponseUtil.writeFailed(response);
                return mapping.findForward(null);
            }
            articleBean.setString("fid", article.getFid());
            articleBean.setString("fname", article.getFname());
            articleBean.setString("deployDate", CommonUtils.format(article.getDeployDate(),
                                                                   "yyyy-MM-dd HH:mm:ss"));
            if (user != null)
                articleBean.setString("userName", user.getFname());
            articleBean.setString("score", article.getAveragescore() + "");
            articleBean.setString("browseCount", article.getBrowsecount() + "");
            int scoreCount = 0;
            try {
                scoreCount = proxy.getArticleScoreListCount(article.getFid());
            }
            catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
                ResponseUtil.writeFailed(response);
                return mapping.findForward(null);
            }
            articleBean.setString("answerCount", scoreCount + "");
            articleBean.setString("isRecommend", article.getIsRecommend() + "");
            articleBean.setString("isTop", article.getIsTop() + "");
            articleList.add(articleBean);
        }
        // Unlike searchFavoriteArticle, no recommended, top or total counts are added to the form
        // values.
        FormValue formValue = new FormValue();
        formValue.addValue("sortName", sort.getSortName());
        formValue.addValue("sortType", sort.getSortType());
        formValue.addValue("page", pageInfo.getPageIndex());
        formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
        formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
        TableValue articleListValue = new TableValue();
        articleListValue.setDatasetName("articleList");
        articleListValue.setTableDatas(articleList);
        articleListValue.setPageInfos(pageInfo);
        articleListValue.setSort(sort);
        JsonResult jsResult = new JsonResult();
        jsResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
        jsResult.setFormValue(formValue);
        jsResult.addTableValue(articleListValue);
        try {
            ResponseUtil.write(response, jsResult.toJsonString());
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return mapping.findForward(null);
    }
    
    /**
     * 根据分类筛选对应中符合条件的文章（分页）
     */
    public ActionForward filterArticle(ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response) {
        // Pages recommended or top articles of a catalog, passing the user id to the proxy, five
        // per page, in the TableInfo shape.
        String catalogId = request.getParameter("catalogId");
        String userId = RequestUtil.getUserId(request);
        String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
        String sortName = request.getParameter("sortName");
        String sortType = request.getParameter("sortType");
        String filterType = request.getParameter("filterType");
        String page = request.getParameter("page");
        Sort sort = new Sort(request);
        if (StringUtils.isNotBlank(sortName)) {
            sort.setSortName(sortName);
            sort.setSortType(sortType);
        }
        else {// 默认按发布时间由近到远排列
            sort.setSortName("deployDate");
            sort.setSortType("desc");
        }
        KnowledgeProxy proxy = new KnowledgeProxy();
        int startRow = 0;
        if (StringUtils.isNotEmpty(page)) {
            // Five rows per page here: page "4" gives startRow 15.
            startRow = (Integer.parseInt(page) - 1) * 5;
        }
        List childArticle = null;
        int resultCount = 0;
        try {
            if (StringUtils.equalsIgnoreCase(filterType, "isRecommend")) {
                childArticle = proxy.getRecommenedArticles(catalogId,
                                                           userId,
                                                           searchName,
                                                           startRow,
                                                           5,
                                                           sort);
                resultCount = proxy.getRecommenedArticlesCount(catalogId, userId, searchName);
            }
            else {
                childArticle = proxy.getTopArticles(catalogId,
                                                    userId,
                                                    searchName,
                                                    startRow,
                                                    5,
                                                    sort);
                resultCount = proxy.getTopArticlesCount(catalogId, userId, searchName);
            }
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        // The page size of 5 matches the limit passed to the queries above, which keeps the page
        // count consistent with the rows.
        PaginationInfo pageInfo = new PaginationInfo(request, resultCount, 5, page);
        BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "fname",
                "memo", "score", "userName", "deployDate", "catalogId", "catalogName" });
        List resultList = new ArrayList();
        for (int i = 0; i < childArticle.size(); i++) {
            ArticleBase article = (ArticleBase) childArticle.get(i);
            String userName = "";
            String articleUserId = article.getUserId();
            if (StringUtils.equalsIgnoreCase(articleUserId, "admin")) {
                userName = "管理员";
            }
            else {
                HrUser user = HrCache.getInstance().getUser(articleUserId);
                if (user != null) {
                    userName = user.getFname();
                }
            }
            Bean bean = null;
            try {
                bean = beanWrapper.getBean("article");
            }
            catch (Exception e) {
                e.printStackTrace(LogUtil.getErrorStream(log));
                return mapping.findForward(null);
            }
            bean.setString("fid", article.getFid());
            bean.setString("fname", article.getFname());
            bean.setString("memo", article.getMemo());
            bean.setString("score", article.getAveragescore() + "");
            bean.setString("userName", userName);
            bean.setString("deployDate", CommonUtils.format(article.getDeployDate(),
                                                            "yyyy-MM-dd HH:mm:ss"));
            resultList.add(bean.getEntity());
        }
        String json;
        try {
            json = JsonUtil.dynaBean2Json(resultList, beanWrapper);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        TableInfo tableInfo = new TableInfo();
        tableInfo.setCurrentPage(pageInfo.getPageIndex());
        tableInfo.setPagesCount(pageInfo.getPageCount());
        tableInfo.setRowsCount(resultCount);
        tableInfo.setSortName(sort.getSortName());
        tableInfo.setSortType(sort.getSortType());
        tableInfo.setDatas(json);
        try {
            ResponseUtil.write(response, tableInfo.toJson());
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return mapping.findForward(null);
    }
    
    /**
     * 知识库目录添加
     */
    public ActionForward saveKnowleageCatalog(ActionMapping mapping,
                                              ActionForm form,
                                              HttpServletRequest request,
                                              HttpServletResponse response) {
        // Creates a catalog under parentId and writes back its new fid as plain text.
        String parentId = request.getParameter("parentId");
        String fname = request.getParameter("fname");
        String fmemo = request.getParameter("fmemo");
        // An empty or null parentId means top level, stored as "-1". Whitespace-only text is not
        // empty for isEmpty and is kept as given.
        if (StringUtils.isEmpty(parentId)) {
            parentId = "-1";
        }
        int index = 0;
        KnowledgeProxy proxy = new KnowledgeProxy();
        try {
            // The new catalog is placed after its siblings: if the highest findex under the parent
            // is 3, the new one gets 4.
            index = proxy.getMaxIndexCatalog(parentId);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        KnowledgeCatalogBase catalog = new KnowledgeCatalogBase();
        // The id is a random UUID string, generated before the save so it can be logged and
        // returned.
        catalog.setFid(UUID.randomUUID().toString());
        catalog.setFname(fname);
        index++;
        catalog.setFindex(index);
        catalog.setIsDel(false);
        catalog.setParentId(parentId);
        catalog.setMemo(fmemo);
        try {
            proxy.createKnowledgeCatalog(catalog);
            // The operation log gets true on success and false from the catch, with the same
            // message and category code both times.
            OperateLogManager.addOperation(request,
                                           "添加知识库目录：" + catalog.getFname(),
                                           true,
                                           11);
            // The reply body is the new catalog id itself, not the usual success marker.
            ResponseUtil.write(response, catalog.getFid());
        }
        catch (Exception e) {
            OperateLogManager.addOperation(request,
                                           "添加知识库目录：" + catalog.getFname(),
                                           false,
                                           11);
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
        }
        return mapping.findForward(null);
    }
    
    /**
     * 知识库目录修改
     */
    public ActionForward updateKnowleageCatalog(ActionMapping mapping,
                                                ActionForm form,
                                                HttpServletRequest request,
                                                HttpServletResponse response) {
        String catalogId = request.getParameter("catalogId");
        String fname = request.getParameter("fname");
        String fmemo = request.getParameter("fmemo");
        KnowledgeProxy proxy = new KnowledgeProxy();
        KnowledgeCatalogBase catalog = null;
        try {
            // A catalog id with no record gets the "noexist" text and a null return before
            // anything is loaded or changed.
            boolean catalogIsExist = proxy.checkCatalogIsExist(catalogId);
            if (!catalogIsExist) {// 判断改知识库目录是否存在
                ResponseUtil.write(response, "noexist");
                return null;
            }
            catalog = proxy.getCatalogBaseById(catalogId);
        }
        catch (Exception e1) {
            e1.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        // Only name and memo change; parent, position, owner and rights stay as loaded.
        catalog.setFname(fname);
        catalog.setMemo(fmemo);
        try {
            proxy.saveOrUpdate(catalog);
            OperateLogManager.addOperation(request,
                                           "修改知识库目录：" + catalog.getFname(),
                                           true,
                                           11);
            ResponseUtil.writeSuccess(response);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            OperateLogManager.addOperation(request,
                                           "修改知识库目录：" + catalog.getFname(),
                                           false,
                                           11);
            ResponseUtil.writeFailed(response);
        }
        return mapping.findForward(null);
    }
    
    /**
     * 个人收藏目录修改
     */
    public ActionForward updateArticleFavorite(ActionMapping mapping,
                                               ActionForm form,
                                               HttpServletRequest request,
                                               HttpServletResponse response) {
        String catalogId = request.getParameter("catalogId");
        String fname = request.getParameter("fname");
        String fmemo = request.getParameter("fmemo");
        KnowledgeProxy proxy = new KnowledgeProxy();
        ArticleFavoriteBase catalog = null;
        try {
            // Loads the folder by id. The memo is passed through CommonUtils.operationChar before
            // saving, while the name is stored as received.
            catalog = proxy.getArticleFavoriteById(catalogId);
        }
        catch (Exception e1) {
            e1.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        catalog.setFname(fname);
        catalog.setMemo(CommonUtils.operationChar(fmemo));
        try {
            proxy.saveOrUpdate(catalog);
            OperateLogManager.addOperation(request,
                                           "修改个人收藏夹目录："
                                                   + catalog.getFname(),
                                           true,
                                           11);
            ResponseUtil.writeSuccess(response);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            OperateLogManager.addOperation(request,
                                           "修改个人收藏夹目录："
                                                   + catalog.getFname(),
                                           false,
                                           11);
        }
        ResponseUtil.writeFailed(response);
        return mapping.findForward(null);
    }
    
    /**
     * 知识库目录删除（目录下还有子目录或文章时不删除）
     */
    public ActionForward deleteKnowleageCatalog(ActionMapping mapping,
                                                ActionForm form,
                                                HttpServletRequest request,
                                                HttpServletResponse response) {
        String catalogId = request.getParameter("catalogId");
        KnowledgeProxy proxy = new KnowledgeProxy();
        KnowledgeCatalogBase catalog = null;
        try {
            catalog = proxy.getCatalogBaseById(catalogId);
        }
        catch (Exception e1) {
            e1.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        try {
            // A catalog is removed only when it has neither child catalogs nor articles. Children
            // are checked first, so a catalog with both gets "haveCatalog".
            List childCatalog = proxy.getChildrenCatalogBase(catalog.getFid());
            List childArticle = proxy.getCatalogArticles(catalog.getFid());
            if (childCatalog != null && childCatalog.size() > 0) {
                ResponseUtil.write(response, "haveCatalog");
                return mapping.findForward(null);
            }
            else if (childArticle != null && childArticle.size() > 0) {
                ResponseUtil.write(response, "haveArticle");
                return mapping.findForward(null);
            }
        }
        catch (Exception e1) {
            e1.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        // The isDel flag is set on the loaded object before it is handed to
        // deleteKnowleageCatalog.
        catalog.setIsDel(true);
        try {
            proxy.deleteKnowleageCatalog(catalog);
            OperateLogManager.addOperation(request,
                                           "删除知识库目录：" + catalog.getFname(),
                                           true,
                                           11);
            ResponseUtil.writeSuccess(response);
            return mapping.findForward(null);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            OperateLogManager.addOperation(request,
                                           "删除知识库目录" + catalog.getFname(),
                                           false,
                                           11);
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
    }
    
    /**
     * 我的收藏夹目录删除（目录下还有子目录或文章时不删除）
     */
    public ActionForward deleteArticleFavorite(ActionMapping mapping,
                                               ActionForm form,
                                               HttpServletRequest request,
                                               HttpServletResponse response) {
        String catalogId = request.getParameter("catalogId");
        String userId = RequestUtil.getUserId(request);
        KnowledgeProxy proxy = new KnowledgeProxy();
        ArticleFavoriteBase catalog = null;
        try {
            catalog = proxy.getArticleFavoriteById(catalogId);
        }
        catch (Exception e1) {
            e1.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        try {
            // Child folders are looked up with the current user's id, while the folder's articles
            // are read by the id from the request. Either non-empty list blocks the delete.
            List childCatalog = proxy.getArticleFavoriteBaseByParent(userId, catalog.getFid());
            List childArticle = proxy.getFavoriteArticles(catalogId);
            if (childCatalog != null && childCatalog.size() > 0) {
                ResponseUtil.write(response, "haveCatalog");
                return mapping.findForward(null);
            }
            else if (childArticle != null && childArticle.size() > 0) {
                ResponseUtil.write(response, "haveArticle");
                return mapping.findForward(null);
            }
        }
        catch (Exception e1) {
            e1.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        try {
            // deleteObj is given the folder record itself, while knowledge catalogs are first
            // flagged with isDel.
            proxy.deleteObj(catalog);
            OperateLogManager.addOperation(request,
                                           "删除个人收藏夹目录："
                                                   + catalog.getFname(),
                                           true,
                                           11);
            ResponseUtil.writeSuccess(response);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            OperateLogManager.addOperation(request,
                                           "删除个人收藏夹目录："
                                                   + catalog.getFname(),
                                           false,
                                           11);
        }
        ResponseUtil.writeFailed(response);
        return mapping.findForward(null);
    }
    
    /**
     * 推荐文章
     */
    public ActionForward recommendArticle(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response) {
        String articleId = request.getParameter("articleId");
        String isCommendStr = request.getParameter("isCommend");
        // Boolean.parseBoolean yields true only for "true" in any letter case; a missing or
        // different value clears the recommendation.
        boolean isCommend = Boolean.parseBoolean(isCommendStr);
        KnowledgeProxy proxy = new KnowledgeProxy();
        ArticleBase article = null;
        try {
            article = proxy.getArticleById(articleId);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        article.setIsRecommend(isCommend);
        // The recommendation date is stamped only when switching on. Switching off leaves the old
        // date on the record.
        if (isCommend) {
            // 设置推荐生效时间
            article.setIsRecommendDate(new Date());
        }
        try {
            proxy.saveOrUpdate(article);
            ResponseUtil.writeSuccess(response);
            // The log message differs by direction, so the operation log tells setting apart from
            // clearing.
            if (isCommend) {
                OperateLogManager.addOperation(request,
                                               "将文章设为推荐："
                                                       + article.getFname(),
                                               true,
                                               11);
            }
            else {
                OperateLogManager.addOperation(request,
                                               "取消文章推荐："
                                                       + article.getFname(),
                                               true,
                                               11);
            }
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            if (isCommend) {
                OperateLogManager.addOperation(request,
                                               "将文章设为推荐："
                                                       + article.getFname(),
                                               false,
                                               11);
            }
            else {
                OperateLogManager.addOperation(request,
                                               "取消文章推荐："
                                                       + article.getFname(),
                                               false,
                                               11);
            }
            ResponseUtil.writeFailed(response);
        }
        return mapping.findForward(null);
    }
    
    /**
     * 置顶
     */
    public ActionForward topArticle(ActionMapping mapping,
                                    ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response) {
        String articleId = request.getParameter("articleId");
        String isTopStr = request.getParameter("isTop");
        // Same parsing rule as recommendArticle: anything but "true" clears the top flag.
        boolean isTop = Boolean.parseBoolean(isTopStr);
        KnowledgeProxy proxy = new KnowledgeProxy();
        ArticleBase article = null;
        try {
            article = proxy.getArticleById(articleId);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        article.setIsTop(isTop);
        // The top date is stamped only when pinning. It is the value that the personal and
        // subscription article lists show as isTopDate.
        if (isTop) {
            // 设置置顶生效时间
            article.setIsTopDate(new Date());
        }
        try {
            proxy.saveOrUpdate(article);
            ResponseUtil.writeSuccess(response);
            if (isTop) {
                OperateLogManager.addOperation(request,
                                               "将文章设为顶置："
                                                       + article.getFname(),
                                               true,
                                               11);
            }
            else {
                OperateLogManager.addOperation(request,
                                               "取消文章顶置："
                                                       + article.getFname(),
                                               true,
                                               11);
            }
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            if (isTop) {
                OperateLogManager.addOperation(request,
                                               "将文章设为顶置："
                                                       + article.getFname(),
                                               false,
                                               11);
            }
            else {
                OperateLogManager.addOperation(request,
                                               "取消文章顶置："
                                                       + article.getFname(),
                                               false,
                                               11);
            }
        }
        ResponseUtil.writeFailed(response);
        return mapping.findForward(null);
    }
    
	public ActionForward deleteArticle(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// Marks an article deleted by setting isDel and saving it, then pushes index operation 3
		// for it.
		String articleId = request.getParameter("articleId");
		KnowledgeProxy proxy = new KnowledgeProxy();
		ArticleBase article = null;
		try
		{
			article = proxy.getArticleById(articleId);
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		// The record is kept and only flagged. answerArticle and addArticleCollector both refuse
		// articles that carry this flag.
		article.setIsDel(true);
		try
		{
			proxy.saveOrUpdate(article);
			//索引处理 
			try
			{
				// Index errors are caught separately, so a failed index update still reports
				// success for the delete itself.
				searchHandler(article,3);
			}
			catch(Exception e)
			{
				log.error("知识索引删除错误");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "删除文章：" + article.getFname(),
					true, 11);
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "删除文章：" + article.getFname(),
					false, 11);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	
	
	public ActionForward saveCatalogTree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// Re-parents and re-orders catalogs; nodes is the comma-separated list of catalog ids in
		// display order.
		String parentId = request.getParameter("parentId");
		String[] nodes = StringUtils.split(request.getParameter("nodes"), ",");
		KnowledgeProxy proxy = new KnowledgeProxy(); 
		List childCatalogs = new ArrayList();
		for(int i = 0; i < nodes.length; i++)
		{
			String catalogId = nodes[i];
			try
			{
				KnowledgeCatalogBase catalog = proxy.getCatalogBaseById(catalogId);
				catalog.setParentId(parentId);
				// findex follows list position starting at 1: nodes "a,b,c" gives a=1, b=2 and c=3
				// under parentId.
				catalog.setFindex(i + 1);
				// All catalogs are loaded and changed in memory first. A load failure returns
				// before batchUpdate, so nothing is written.
				childCatalogs.add(catalog);
			}
			catch(Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
		}
		
		try
		{
			proxy.batchUpdate(childCatalogs);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "改变目录的位置", true,
					11);
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			OperateLogManager.addOperation(request, "改变目录的位置", false,
					11);
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	
	
	
	public ActionForward catalogPowerManager(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String returnUrl = "error";
		String catalogId = request.getParameter("catalogId");
		KnowledgeProxy proxy = new KnowledgeProxy(); 
		try
		{
			// Loads every rights record of one catalog and exposes each by its ftype.
			List<KnowledgeCatalogRights> catalogRigthsList = proxy.getKnowledgeCatalogRigths(catalogId);
			BeanWrapperUtil.buildBeanWrapper(new 
				String[]{"articleId", "isAll", "userIds", "userNames"});
			for (KnowledgeCatalogRights catalogRigths : catalogRigthsList)
			{
				// ftype 1 is exposed as seeBlockList, 2 as publishArticle, 3 as downloadArticle
				// and 4 as fileDownload. Other values are ignored, and a later record of the same
				// ftype replaces the earlier attribute.
				if (catalogRigths.getFtype().intValue() == 1)
				{
					request.setAttribute("seeBlockList", catalogRigths);
				}
				else if (catalogRigths.getFtype().intValue() == 2)
				{
					request.setAttribute("publishArticle", catalogRigths);
				}
				else if (catalogRigths.getFtype().intValue() == 3)
				{
					request.setAttribute("downloadArticle", catalogRigths);
				}
				else if (catalogRigths.getFtype().intValue() == 4)
				{
					request.setAttribute("fileDownload", catalogRigths);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		returnUrl = "catalogPowerManager";
		return mapping.findForward(returnUrl);
	}
	
	
	public ActionForward updateCatalogPower(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String isAll = request.getParameter("isAll");
		String rightsId = request.getParameter("rightsId");
		String userIds = request.getParameter("userIds");
		KnowledgeProxy proxy = new KnowledgeProxy(); 
		KnowledgeCatalogRights rights = null;
		try
		{
			rights = proxy.getKnowledgeCatalogRightsById(rightsId);
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		
		// An isAll of "true" in any letter case grants the right to everyone and clears the id
		// list. Otherwise the posted userIds replace the list as given, even when null.
		if(StringUtils.isNotEmpty(isAll) && Boolean.parseBoolean(isAll))
		{
			rights.setIsAll(true);
			rights.setUserIds(null);
		}
		else
		{
			rights.setIsAll(false);
			rights.setUserIds(userIds);
		}
		
		
		try
		{
			proxy.saveOrUpdate(rights);
			//索引更新  rights
			try
			{
				// After the rights are saved, every article of the catalog is re-submitted to the
				// index with operation 2 so the index sees the new access list. Failures here are
				// only logged and do not change the reply.
				KnowledgeCatalogBase catalogBase = proxy.getCatalogBaseById(rights.getCatalogId());
				searchHandler(catalogBase,2);
			 }
			catch(Exception e)
			{
				log.error("知识索引更新错误");
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			OperateLogManager.addOperation(request, "改变目录权限", true,
					11);
			ResponseUtil.writeSuccess(response);
		}
		catch(Exception e)
		{
			OperateLogManager.addOperation(request, "改变目录权限", false,
					11);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		return mapping.findForward(null);
	}
	
	
	public ActionForward rootCatalogPowerManager(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String returnUrl = "error";
		// Lists top-level catalogs with their owners, 20 per page, either as JSON for an ajax
		// request or as a page forward.
		String requestType = request.getParameter("requestType");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName))
		{
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else
		{
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if(StringUtils.isNotEmpty(page))
		{
			// Twenty rows per page: page "2" gives startRow 20.
			startRow = (Integer.parseInt(page) - 1 ) * 20;
		}
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		List<KnowledgeCatalogBase> catalogList = null;
		int catalogListCount = 0;
		try
		{
			catalogListCount = proxy.getChildrenCatalogBaseCount("-1");
			catalogList = proxy.getChildrenCatalogBase("-1", startRow, 20, sort);
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]
		{"fid","fname","memo","userIds","userNames"});
		List resultList = new ArrayList();
		for (KnowledgeCatalogBase catalog : catalogList)
		{
			Bean catalogBean = null;
			try
			{
				catalogBean = beanWrapper.getBean("catalog");
			}
			catch(Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			catalogBean.setString("fid", catalog.getFid());
			catalogBean.setString("fname",catalog.getFname());
			catalogBean.setString("memo", catalog.getMemo());
			String owner = catalog.getOwner();
			if(StringUtils.isNotEmpty(owner))
			{
				StringBuffer userIds = new StringBuffer("");
				StringBuffer userNames = new StringBuffer("");
				// owner is a comma list of user ids. Each id is echoed with a trailing "," and
				// each name with a trailing full-width "，", so owners "u1,u2" give userIds
				// "u1,u2,".
				for(String userId : StringUtils.split(owner, ","))
				{
					HrUser user = HrCache.getInstance().getUser(userId);
					userIds.append(user.getFid());
					userIds.append(",");
					userNames.append(user.getFname());
					userNames.append("，");
				}
				catalogBean.setString("userIds", userIds.toString());
				catalogBean.setString("userNames", userNames.toString());
			}
			resultList.add(catalogBean);
		}
		PaginationInfo pageInfo = new PaginationInfo(request, catalogListCount, 20, page);
		// A requestType of "ajax", in any letter case, returns JSON and stops. Otherwise the raw
		// catalog entities, not the beans, go to the page.
		if(StringUtils.equalsIgnoreCase("ajax", requestType))
		{
			FormValue formValue = new FormValue();
			formValue.addValue("sortName", sort.getSortName());
			formValue.addValue("sortType", sort.getSortType());
			formValue.addValue("page", pageInfo.getPageIndex());
			formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
			formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
			TableValue tableValue = new TableValue();
			tableValue.setDatasetName("catalogList");
			tableValue.setPageInfos(pageInfo);
			tableValue.setSort(sort);
			tableValue.setTableDatas(resultList);
			JsonResult jsResult = new JsonResult();
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(tableValue);
			try
			{
				ResponseUtil.write(response, jsResult.toJsonString());
			}
			catch(Exception ex)
			{
				ex.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}

			return mapping.findForward(null);
		}
		request.setAttribute("catalogList", catalogList);
		returnUrl = "rootCatalogPowerManager";
		return mapping.findForward(returnUrl);
	}
	
	
	public ActionForward saveRootCatalogPower(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String userIds = request.getParameter("userIds");
		String catalogId = request.getParameter("catalogId");
		// A blank userIds list is refused with the "noperson" text before any lookup, so this
		// action never saves an empty owner list.
		if(StringUtils.isBlank(userIds))
		{
			ResponseUtil.write(response, "noperson");
			return mapping.findForward(null);
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		KnowledgeCatalogBase catalog = null;
		try
		{
			catalog = proxy.getCatalogBaseById(catalogId);
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		// The owner string is replaced as a whole by the posted comma list.
		catalog.setOwner(userIds);
		try
		{
			proxy.saveOrUpdate(catalog);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "改变目录的管理员:" + catalog.getFname(),
					true, 11);
		}
		catch(Exception e)
		{
			OperateLogManager.addOperation(request, "改变目录的管理员:" + catalog.getFname(),
					false, 11);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		
		return mapping.findForward(null);
	}
	
	
	
	/**
	 * Fills parentCatalog's children from catalogList and recurses into each entry, so the whole
	 * subtree below is attached. Each level is sorted by findex ascending with BeanComparator. An
	 * error while loading one node's children is printed, and that node keeps the empty list
	 * created for it, so the rest of the tree still builds.
	 */
	private void constructCatalogTree(KnowledgeProxy proxy, KnowledgeCatalogBase parentCatalog, 
		List<KnowledgeCatalogBase> catalogList)
	{
		List<KnowledgeCatalogBase> childrenCatalogs = new ArrayList<KnowledgeCatalogBase>();

		for(KnowledgeCatalogBase knowledgeCatalogBase : catalogList)
		{
			childrenCatalogs.add(knowledgeCatalogBase);
			List<KnowledgeCatalogBase> childCatalogList = new ArrayList<KnowledgeCatalogBase>();
			try
			{
				childCatalogList = proxy.getChildrenCatalogBase(knowledgeCatalogBase.getFid());
			}
			catch(Exception e)
			{
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			constructCatalogTree(proxy, knowledgeCatalogBase, childCatalogList);
		}
		// Sorting the new list and then setting it leaves the caller's catalogList in its original
		// order.
		Collections.sort(childrenCatalogs, new BeanComparator("findex"));
		parentCatalog.setChildren(childrenCatalogs);
	}
	
	
	public ActionForward showCatalogInfo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String returnUrl = "error";
		String catalogId = request.getParameter("catalogId");
		KnowledgeProxy proxy = new KnowledgeProxy();
		List<ArticleBase> catalogArticles = new ArrayList<ArticleBase>();
		List<KnowledgeCatalogBase> childrenList = new ArrayList<KnowledgeCatalogBase>();
		// Each child bean carries names and ids for the rights of ftype 1 and 2, built by
		// getUserNames and getUserIds.
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]
		{"fid","fname","memo","parentId","findex","owner","lookUsers","newarticleUsers","lookUserIds","newarticleUsersIds"});
		List _childrenList = new ArrayList();
		try
		{
			KnowledgeCatalogBase catalogBase = proxy.getCatalogBaseById(catalogId);
			childrenList = proxy.getChildrenCatalogBase(catalogId);
			catalogArticles = proxy.getCatalogArticles(catalogId);
			if(childrenList != null)
			{
				for(KnowledgeCatalogBase children : childrenList){
					Bean bean =beanWrapper.getBean("childcatalog");
					bean.setString("fid",children.getFid());
					bean.setString("fname",children.getFname());
					bean.setString("memo",children.getMemo());
					bean.setString("parentId",children.getParentId());
					bean.setString("findex",children.getFindex()+"");
					bean.setString("owner",children.getOwner());
					bean.setString("lookUsers",getUserNames(children,1));
					bean.setString("newarticleUsers",getUserNames(children,2));
					bean.setString("lookUserIds",getUserIds(children,1));
					bean.setString("newarticleUsersIds",getUserIds(children,2));
					_childrenList.add(bean.getEntity());
				}
			}
			// The same catalog object is exposed under both "catalog" and "catalogBase".
			request.setAttribute("catalog", catalogBase);
			request.setAttribute("childList",_childrenList);
			request.setAttribute("childrencatalogsize",_childrenList.size());
			request.setAttribute("catalogarticlesize",catalogArticles.size());
			request.setAttribute("catalogBase", catalogBase);
			request.setAttribute("catalogArticles", catalogArticles);
			
			returnUrl = "showCatalogInfo";
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	
	public ActionForward searchKnowledge(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String returnUrl = "error";
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		KnowledgeProxy proxy = new KnowledgeProxy();
		try
		{
			// Only whether this call succeeds decides the forward; no attribute is set here.
			proxy.searchArticles(searchName);
			returnUrl = "searchKnowledge";
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	
	public ActionForward answerArticle(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		// Stores a comment with an optional score. When a score is given, the article's average is
		// recomputed and saved before the score record itself.
		String articleId = request.getParameter("articleId");
		String content = request.getParameter("content");
		String score = request.getParameter("score");
		String userId = RequestUtil.getUserId(request);
		ArticleScore articleScore = new ArticleScore();
		KnowledgeProxy proxy = new KnowledgeProxy();
		ArticleBase articleBase = null;
		new HashSet();
		try
		{
			articleBase = proxy.getArticleById(articleId);
			// A missing article or a blank score skips the average update; the comment is still
			// saved, with no score set.
			if (articleBase != null && StringUtils.isNotBlank(score))
			{
				// With a score given, a deleted article is refused with the failure marker and
				// nothing is saved.
				if(articleBase.getIsDel())
				{
					ResponseUtil.writeFailed(response);
					return null;
				}
				//判断此文章的分数是否为第一次评分
				int count = 0;
				try
				{
					// count is the number of stored score records. The new score is not saved yet,
					// so the increment below adds it to the count.
					count= proxy.getArticleScoreListCount(articleBase.getFid());
				}
				catch(Exception e)
				{
					e.printStackTrace(LogUtil.getErrorStream(log));
					ResponseUtil.writeFailed(response);
					return mapping.findForward(null);
				}
				List<ArticleScore> scoreList = proxy.getArticleScoreList(articleId, 0,
					Integer.MAX_VALUE);
				float allScore = 0;
				for (ArticleScore oldArticleScore : scoreList)
				{
					allScore += oldArticleScore.getScore();
					
				}
				//原来的分数加上现有的分数
				allScore += Float.parseFloat(score);
				float averageScore = 0;
				count++;
				// Example: stored scores 1 and 2 plus a new 2 give 5 / 3 = 1.666..., which the
				// formatter below turns into 1.67.
				averageScore = allScore / count;
				// The average is cut to at most two fraction digits by formatting it and parsing
				// the text back with Float.parseFloat.
				DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
				df.setMaximumFractionDigits(2);
				// The score text is parsed again as an int for the record. A value such as "3.5"
				// passes the float step but throws here, and the outer catch fails the whole
				// request before anything is saved.
				articleScore.setScore(Integer.parseInt(score));
				articleBase.setAveragescore(Float.parseFloat(df.format(averageScore)));
				//更新文章信息
				proxy.saveOrUpdate(articleBase);
			}
			// A new random id for every call, so the same user can leave several comment records
			// on one article.
			articleScore.setFid(UUID.randomUUID().toString());
			articleScore.setArticleId(articleId);
			articleScore.setComment(CommonUtils.operationChar(content));
			articleScore.setCommentDate(new Date());
			articleScore.setUserId(userId);
			proxy.saveOrUpdate(articleScore);
			// answerArticleAttention is called after the score row is saved, with the raw content
			// text rather than the cleaned comment.
			proxy.answerArticleAttention(articleId, userId, content);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "发表评论", true,
					11);
		}
		catch(Exception e)
		{
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "发表评论", false,
					11);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	
	public ActionForward addSubscriptorInfo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String subscriptorUserId = request.getParameter("subscriptorUserId");
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		try
		{
			// Adds the subscription, then sends attention type 1; cancelSubscriptorInfo sends type
			// 2 for the reverse step.
			proxy.addSubscriptorInfo(userId, subscriptorUserId);
			proxy.subscribeSendAttention(userId, subscriptorUserId, 1);
			OperateLogManager.addOperation(request, "添加订阅信息", true,
					11);
			ResponseUtil.writeSuccess(response);
		}
		catch(Exception e)
		{
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "添加订阅信息", false,
					11);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	
	public ActionForward cancelSubscriptorInfo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String subscriptorUserId = request.getParameter("subscriptorUserId");
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		try
		{
			// deleteArticleSubscription takes the followed user first and the current user second,
			// the reverse of the argument order in addSubscriptorInfo.
			proxy.deleteArticleSubscription(subscriptorUserId, userId);
			proxy.subscribeSendAttention(userId, subscriptorUserId, 2);
			OperateLogManager.addOperation(request, "终止订阅信息", true,
					11);
			ResponseUtil.writeSuccess(response);
		}
		catch(Exception e)
		{
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "终止订阅信息", false,
					11);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	
	public ActionForward toPersonalCollect(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		try
		{
			List rootNode = new ArrayList();
			// A user without a favorites root gets a default one created on this visit, so the
			// page always receives a root node.
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			//如果收藏夹不为空 查询他的子节点 否则 添加默认收藏夹
			if(rootFavorite != null)
			{
				findChildrenFavorite(proxy, rootFavorite);
			}
			else
			{
				//获取用户的根节点信息
				rootFavorite = proxy.addDefaultCollectCatalog(userId);
			}
			rootNode.add(rootFavorite);
			Tree tree = new Tree(request);
			tree.setTreeNodes(rootNode);
			request.setAttribute("rootCatalog", rootFavorite);
			returnUrl = "showArticleFavorite";
		}
		catch(Exception e)
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	

	public ActionForward saveArticleFavoriteCatalog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String userId = RequestUtil.getUserId(request);
		String parentId = request.getParameter("parentId");
		String fname = request.getParameter("fname");
		String memo = request.getParameter("memo");
		// An empty parentId means a top-level folder, stored as "-1".
		if (StringUtils.isEmpty(parentId)) parentId = "-1";
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		ArticleFavoriteBase catalog = new ArticleFavoriteBase();
		catalog.setFid(UUID.randomUUID().toString());
		catalog.setFname(fname);
		catalog.setParentId(parentId);
		catalog.setUserId(userId);
		// Only the memo is passed through CommonUtils.operationChar; the name is stored as
		// received.
		catalog.setMemo(CommonUtils.operationChar(memo));
		try {
			proxy.saveOrUpdate(catalog);
			OperateLogManager.addOperation(request, "添加个人收藏夹目录："
					+ catalog.getFname(), true, 11);
			// The reply body is the new folder's id.
			ResponseUtil.write(response, catalog.getFid());
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "添加个人收藏夹目录："
					+ catalog.getFname(), false, 11);
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	public ActionForward showArticleFavoriteBase(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String catalogId = request.getParameter("catalogId");
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		ArticleFavoriteBase catalogBase = null;
		try {
			// The folder is exposed as catalogBase with whatever value the lookup returns.
			catalogBase = proxy.getArticleFavoriteById(catalogId);
			request.setAttribute("catalogBase", catalogBase);
			returnUrl = "articleFavoriteInfo";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	public ActionForward toPersonalPublish(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		KnowledgeProxy proxy = new KnowledgeProxy();
		String userId = RequestUtil.getUserId(request);
		List writeCatalogList = new ArrayList();
		try {
			// A failure while loading writable catalogs is swallowed. The empty list remains, so
			// catalogCount shows 0 while the rest of the page still loads.
			writeCatalogList = proxy.getWriteCatalogByUser(userId);
		} catch (Exception e) {}
		try {
			// Null search text counts all of the user's own articles.
			int articlesCount = proxy.getMyArticlesCount(userId, null);
			int subscriptorCount = proxy.getArticleSubscriptorCount(userId);
			request.setAttribute("subscriptorCount", subscriptorCount);
			request.setAttribute("articleCount", articlesCount);
			request.setAttribute("catalogCount", writeCatalogList.size());
			returnUrl = "toPersonalPublish";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	public ActionForward searchPersonalPublish(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		KnowledgeProxy proxy = new KnowledgeProxy();
		String userId = RequestUtil.getUserId(request);
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");	
		// The two sort fields default separately, so a missing sortType becomes desc even when a
		// sortName was given.
		if (StringUtils.isBlank(sortName)) {
			sortName = "deployDate";
		}
		if (StringUtils.isBlank(sortType)) {
			sortType = "desc";
		}
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		
		PaginationInfo pageInfo = null;
		List<ArticleBase> articleList = null;
		try {
			int articlesCount = proxy.getMyArticlesCount(userId, searchName);
			pageInfo = new PaginationInfo(request, articlesCount, 20, page);
			// Every matching article is loaded with no sort and no limit. Sorting and paging
			// happen in memory at the Sort.sort call after the beans are built.
			articleList = proxy.getMyArticles(userId, searchName, 0, Integer.MAX_VALUE, null);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		List beanList = new ArrayList();
		String[] property = {"fid", "fname", "isRecommend", "isTop", "isTopDate",
			"deployDate", "score", "browseCount", "answerCount", "storeCount"};
		// One type code per property, in the same order as the names above. Each code matches the
		// setter used for that property below: 1 with setString, 2 with setInteger, 3 with
		// setFloat and 5 with setBoolean.
		int[] proertyType = {1, 1, 5, 5, 1, 1, 3, 2, 2, 2};
		BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(property, proertyType);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(ArticleBase article : articleList) {
			int storeCount = 0;
			int answerCount = 0;
			Bean articleBean = null;
			try {
				// Two count queries per article, one for collectors and one for answers.
				storeCount = proxy.getArticleCollectorCount(article.getFid());
				answerCount = proxy.getArticleAnswerCount(article.getFid());
				articleBean = articleBeanWrapper.getBean("article");
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			articleBean.setString("fid", article.getFid());
			articleBean.setString("fname", article.getFname());
			articleBean.setString("deployDate", fmt.format(article.getDeployDate()));
			articleBean.setBoolean("isRecommend", article.getIsRecommend());
			articleBean.setBoolean("isTop", article.getIsTop());
			articleBean.setString("isTopDate", CommonUtils.format(article
					.getIsTopDate(), Constants.simpleDateFormate[1]));
			articleBean.setFloat("score", article.getAveragescore());
			articleBean.setInteger("browseCount", article.getBrowsecount());
			articleBean.setInteger("answerCount", answerCount);
			articleBean.setInteger("storeCount", storeCount);
			beanList.add(articleBean.getEntity());
		}
		// Example: page "3" gives startRow 40, which is passed with size 20 to Sort.sort after the
		// whole list is built.
		beanList = Sort.sort(beanList, sort.getSortName(), sort.getSortType(), startRow, 20);
		TableValue tableValue = new TableValue();
		tableValue.setDatasetName("articleList");
		tableValue.setPageInfos(pageInfo);
		tableValue.setSort(sort);
		tableValue.setTableDatas(beanList);
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		JsonResult jsonResult = new JsonResult();
		jsonResult.addTableValue(tableValue);
		jsonResult.setFormValue(formValue);
		try {
			// The wrapper is passed to toJsonString because the rows here are raw typed entities.
			ResponseUtil.write(response, jsonResult
					.toJsonString(articleBeanWrapper));
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	public ActionForward filterPersonalPublish(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String userId = RequestUtil.getUserId(request);
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String filterType = request.getParameter("filterType");
		String page = request.getParameter("page");	
		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		List<ArticleBase> childArticle = null;
		int resultCount = 0;
		try {
			// "isRecommend", in any letter case, selects the user's recommended articles and
			// anything else the top ones. Both load every match and page in memory.
			if (StringUtils.equalsIgnoreCase(filterType, "isRecommend")) {
				childArticle = proxy.getRecommenedArticlesByUser(userId, searchName, 0, Integer.MAX_VALUE, null);
				resultCount = proxy.getRecommenedArticlesCountByUser(userId, searchName);
			} else {
				childArticle = proxy.getTopArticlesByUser(userId, searchName, 0, Integer.MAX_VALUE, null);
				resultCount = proxy.getTopArticlesCountByUser(userId, searchName);
			}	
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		List beanList = new ArrayList();
		String[] propertyName = {"fid", "fname", "deployDate", "score", "browseCount",
				"answerCount", "storeCount", "isTop", "isRecommend"};
		// Same type codes as in searchPersonalPublish: 1 string, 2 integer, 3 float and 5 boolean,
		// in property order.
		int[] propertyType = {1, 1, 1, 3, 2, 2, 2, 5, 5};
		BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyName, propertyType);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (ArticleBase article : childArticle) {
			int storeCount = 0;
			int answerCount = 0;
			Bean articleBean = null;
			try {
				storeCount = proxy.getArticleCollectorCount(article.getFid());
				answerCount = proxy.getArticleAnswerCount(article.getFid());
				articleBean = articleBeanWrapper.getBean("article");
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			articleBean.setString("fid", article.getFid());
			articleBean.setString("fname", article.getFname());
			articleBean.setString("deployDate", fmt.format(article.getDeployDate()));
			articleBean.setFloat("score", article.getAveragescore());
			articleBean.setInteger("browseCount", article.getBrowsecount());
			articleBean.setInteger("answerCount", answerCount);
			articleBean.setInteger("storeCount", storeCount);
			articleBean.setBoolean("isTop", article.getIsTop());
			articleBean.setBoolean("isRecommend", article.getIsRecommend());
			beanList.add(articleBean.getEntity());
		}
		// resultCount from the count query drives the page links, while the rows come from slicing
		// the full list.
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount,
				20, page);
		beanList = Sort.sort(beanList, sort.getSortName(), sort.getSortType(),
				startRow, 20);
		TableValue tableValue = new TableValue();
		tableValue.setDatasetName("articleList");
		tableValue.setPageInfos(pageInfo);
		tableValue.setSort(sort);
		tableValue.setTableDatas(beanList);
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		JsonResult jsonResult = new JsonResult();
		jsonResult.addTableValue(tableValue);
		jsonResult.setFormValue(formValue);
		try {
			ResponseUtil.write(response, jsonResult
					.toJsonString(articleBeanWrapper));
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	public ActionForward newArticle(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		// The article id is created before the article exists. saveArticle loads by this id and
		// looks up attachments under it, so the page sends it back unchanged.
		String fid = UUID.randomUUID().toString();
		try {
			KnowledgeProxy proxy = new KnowledgeProxy();
			String userId = RequestUtil.getUserId(request);
			List<KnowledgeCatalogBase> writeCatalogList = proxy.getWriteCatalogByUser(userId);
			Map<String, KnowledgeCatalogBase> treeCache = new HashMap<String, KnowledgeCatalogBase>();
			List<String> rootCatalogIdCache = new ArrayList<String>();
			Tree catalogTree = new Tree(request);
			Set<KnowledgeCatalogBase> rootCatalogBase = new HashSet<KnowledgeCatalogBase>();
			// Each writable catalog is climbed to its top-level ancestor. Nodes are shared through
			// treeCache, so a parent reached twice is linked only once.
			for (KnowledgeCatalogBase catalogBase : writeCatalogList) {
				KnowledgeCatalogBase parentCatalogBase = createWriteCatalogTree(catalogBase, treeCache);
				// rootCatalogIdCache dedupes roots by fid, so the HashSet below does not depend on
				// the entity's equals and hashCode.
				if (!rootCatalogIdCache.contains(parentCatalogBase.getFid())) {
					rootCatalogBase.add(parentCatalogBase);
					rootCatalogIdCache.add(parentCatalogBase.getFid());
				}
			}
			// The tree gets nodes only when the user can write to at least one catalog.
			if (rootCatalogBase.size() > 0) {
				catalogTree.setTreeNodes(rootCatalogBase);
			}
			request.setAttribute("writeCatalogList", writeCatalogList);
			request.setAttribute("fid", fid);
			returnUrl = "newArticle";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);	
	}
	
	/**
	 * Walks from childCatalogBase up the parent chain to the top-level catalog (parentId "-1") and
	 * returns it, linking each node under its parent on the way. treeCache maps fid to the node
	 * instance already placed, so a cached parent is reused and a child is added only the first
	 * time. Example: writable C under B under root A, then D under B. The first call links C to B
	 * and B to A; the second finds B cached, links D, and reaches A again.
	 */
	private KnowledgeCatalogBase createWriteCatalogTree(KnowledgeCatalogBase childCatalogBase, 
			Map<String, KnowledgeCatalogBase> treeCache) throws Exception {
		if (StringUtils.equalsIgnoreCase("-1", childCatalogBase.getParentId())) {
			if (!treeCache.containsKey(childCatalogBase.getFid())) {
				treeCache.put(childCatalogBase.getFid(), childCatalogBase);
			}
			return childCatalogBase;
		} else {
			KnowledgeCatalogBase parentCatalogBase = null;
			if (treeCache.get(childCatalogBase.getParentId()) != null) {
				parentCatalogBase = treeCache.get(childCatalogBase.getParentId());
			} else {
				KnowledgeProxy proxy = new KnowledgeProxy();
				// A parent that is not cached yet is loaded from storage with its own proxy. It
				// enters the cache when the recursion reaches it as the child.
				parentCatalogBase = proxy.getCatalogBaseById(childCatalogBase.getParentId());
			}
			if (!treeCache.containsKey(childCatalogBase.getFid())) {
				parentCatalogBase.addChildren(childCatalogBase);
			}
			treeCache.put(childCatalogBase.getFid(), childCatalogBase);
			return createWriteCatalogTree(parentCatalogBase, treeCache);
		}
	}

	public ActionForward saveArticle(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// Creates or overwrites an article from the editor form. saveType save, publish and
		// autoSave choose state 0, 1 or 2 and the follow-up steps.
		String userId = RequestUtil.getUserId(request);
		String fid = request.getParameter("fid");
		String catalogId = request.getParameter("catalogId");
		String fname = request.getParameter("fname");
		String memo = request.getParameter("fmemo");
		String ftag = request.getParameter("ftag");
		String fcontent = request.getParameter("content");
		String saveType = request.getParameter("saveType");
		ArticleBase article = null;
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			article = proxy.getArticleById(fid);
		} catch (Exception e2) {
			e2.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		// No stored record means a first save, so a new entity is built with the id the page
		// supplied.
		if (article == null) {
			article = new ArticleBase();
		}
		// The memo goes through operationChar, then "<br/>" becomes a full-width comma and
		// "&nbsp;" a space, so the summary is stored as one line of text.
		memo = CommonUtils.operationChar(memo);
		memo = StringUtils.replace(memo, "<br/>", "，");
		memo = StringUtils.replace(memo, "&nbsp;", " ");
		// Line feeds are removed from the body; replaceAll treats "\n" as a regex matching the
		// line-feed character.
		fcontent = fcontent.replaceAll("\n", "");
		article.setFid(fid);
		article.setFname(fname);
		article.setFtag(ftag);
		article.setMemo(memo);
		article.setFcontent(fcontent);
		// Each save stamps a new deploy date and resets recommend, top, average score and browse
		// count, whether the record was new or loaded.
		article.setDeployDate(new Date());
		article.setIsDel(false);
		article.setIsRecommend(false);
		article.setIsTop(false);
		article.setAveragescore(0.0F);
		article.setBrowsecount(0);
		article.setUserId(userId);
		List<AccessoryBase> accList = null;
		try {
			accList = proxy.getAccessoryByArticle(fid);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		// hasAccessory is only ever set to true here; an empty attachment list leaves the loaded
		// value untouched.
		if (accList != null && accList.size() > 0) {
			article.setHasAccessory(true);
		}
		
		ArticleCatalog articleCatalog = new ArticleCatalog();
		articleCatalog.setFid(UUID.randomUUID().toString());
		articleCatalog.setArticleId(article.getFid());
		articleCatalog.setCatalogId(catalogId);
		try {
			// All catalog links of the article are deleted before the single new one is saved, so
			// the article belongs to exactly one catalog afterwards. This happens before the
			// saveType branch runs.
			proxy.deleteArticleCatalog(fid);
			proxy.saveOrUpdate(articleCatalog);
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		// A saveType other than the three values matches no branch, so no article record is
		// written and no response text is sent.
		if (StringUtils.equalsIgnoreCase(saveType, "save")) {
			article.setState(0);
			try {
				proxy.saveOrUpdate(article);
				OperateLogManager.addOperation(request, "保存新文章:"
						+ fname, true, 11);
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				OperateLogManager.addOperation(request, "保存新文章:"
						+ fname, false, 11);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
		} else if (StringUtils.equalsIgnoreCase(saveType, "publish")) { //发布操作
			article.setState(1);
			try {
				// Publishing runs publishArticle, then attention, log and index. An index error is
				// caught on its own and the reply is still success.
				proxy.publishArticle(article);
				
				proxy.publishArticleSendAttention(article,userId);
				OperateLogManager.addOperation(request, "发布新文章:"
						+ fname, true, 11);
				try {
					searchHandler(article, 1); // 发布文章，知识建立索引。
				} catch (Exception e) {
					log.error("知识检所建立错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				OperateLogManager.addOperation(request, "发布新文章:"
						+ fname, false, 11);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
		} else if (StringUtils.equalsIgnoreCase(saveType, "autoSave")) {
			article.setState(2);
			// An empty title on autosave becomes a timestamp plus the autosave suffix. The log
			// message still uses the posted fname.
			if (StringUtils.isEmpty(fname)) {
				article.setFname(CommonUtils.format(new Date(), "yyyy年MM月dd日HH时mm分ss秒")
					+ "_自动保存");
			}
			try {
				proxy.saveOrUpdate(article);
				OperateLogManager.addOperation(request, "自动保存新文章:"
						+ fname, true, 11);
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				OperateLogManager.addOperation(request, "自动保存新文章:"
						+ fname, false, 11);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 
	 * @Title: updateArticle 
	 * @Description: 修改文档
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward updateArticle(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		// Edits an existing article. Unlike saveArticle it keeps recommend, top, score and browse
		// count, and it needs the id to exist.
		String userId = RequestUtil.getUserId(request);
		String fid = request.getParameter("fid");
		String catalogId = request.getParameter("catalogId");
		String fname = request.getParameter("fname");
		String memo = request.getParameter("fmemo");
		String ftag = request.getParameter("ftag");
		String fcontent = request.getParameter("content");
		String saveType = request.getParameter("saveType");//判断文章发布还是另存为草稿
		ArticleBase article = null;
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			article = proxy.getArticleById(fid);
		} catch (Exception e2) {
			e2.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		//去掉"&nbsp;"与备注中的"<br/>"
		memo = CommonUtils.operationChar(memo);
		memo = StringUtils.replace(memo, "<br/>", "，");
		memo = StringUtils.replace(memo, "&nbsp;", " ");
		//去掉正文中的换行符
		fcontent = fcontent.replaceAll("\n", "");
		article.setFname(fname);
		article.setFtag(ftag);
		article.setMemo(memo);
		article.setFcontent(fcontent);
		article.setDeployDate(new Date());
		List<AccessoryBase> accList = null ;
		try {
			accList = proxy.getAccessoryByArticle(fid);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		if(accList != null && accList.size() > 0){
			article.setHasAccessory(true);
		}
		//保存文章目录关系表
		//删除原目录
		try {
			// The catalog link is replaced the same way as in saveArticle. A failure while
			// deleting the old links is only printed, and the article save below still runs.
			proxy.deleteArticleCatalog(fid);
			ArticleCatalog articleCatalog = new ArticleCatalog();
			articleCatalog.setFid(UUID.randomUUID().toString());
			articleCatalog.setArticleId(article.getFid());
			articleCatalog.setCatalogId(catalogId);
			try {
				proxy.saveOrUpdate(articleCatalog);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		// Same three saveType branches and state codes as saveArticle.
		if(StringUtils.equalsIgnoreCase(saveType, "save")){//另存为草稿
			article.setState(0);
			try {
				proxy.saveOrUpdate(article);
				OperateLogManager.addOperation(request, "保存新文章:" + fname, true, 11);
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				OperateLogManager.addOperation(request, "保存新文章:" + fname, false, 11);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
		}else if(StringUtils.equalsIgnoreCase(saveType, "publish")){//发布
			article.setState(1);
			try {
				proxy.publishArticle(article);
				//在自己的关注表中添加信息，有自己动态，跟新节点中  人员id为自己的动态添加该信息
				proxy.publishArticleSendAttention(article, userId);
				OperateLogManager.addOperation(request, "发布新文章:" + fname, true, 11);
				try {
					searchHandler(article,1);
				} catch (Exception e) {
					log.error("知识检索建立错误");
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				OperateLogManager.addOperation(request, "发布新文章:" + fname, false, 11);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
		}else if(StringUtils.equalsIgnoreCase(saveType, "autoSave")){//自动保存标题即为“年月日时分秒_自动保存”
			article.setState(2);
			if(StringUtils.isEmpty(fname)){
				article.setFname(CommonUtils.format(new Date(), "yyyy年MM月dd日HH时mm分ss秒")+"_自动保存");
			}
			try {
				proxy.saveOrUpdate(article);
				OperateLogManager.addOperation(request, "自动保存新文章:" + fname, true, 11);
				ResponseUtil.writeSuccess(response);
			} catch (Exception e) {
				OperateLogManager.addOperation(request, "自动保存新文章:" + fname, false, 11);
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
			}
		}
		return mapping.findForward(null);
	}

	/**
	 * Submits one search document per catalog the article belongs to, with the access list taken
	 * from that catalog's rights of ftype 1. The author is always listed. When the right is not
	 * isAll and its id list is not blank, every cached HR user whose id is not in that list is
	 * added too. SearchDocInfo gets !isAll as its restricted flag and opType from the caller: 1 on
	 * publish, 3 on delete.
	 */
	private void searchHandler(ArticleBase article,int opType) throws Exception{
		KnowledgeProxy proxy = new KnowledgeProxy();
		List<KnowledgeCatalogBase> catalogs = proxy.getCatalogByArticleId(article.getFid());
		for (KnowledgeCatalogBase catalog : catalogs) {
			KnowledgeCatalogRights catalogRights = proxy.getKnowledgeCatalogRights(catalog.getFid(),1);
			List<String> userIds = new ArrayList<String>();
			userIds.add(article.getUserId());
			if(catalogRights.getIsAll()){
				// 无需追加其他人员
			}else{
				String userId = catalogRights.getUserIds();
				if(StringUtils.isNotBlank(userId)){
					// Example: with the list "u2,u3" and cached users u2, u3 and u4, only u4 is
					// added after the author. Ids are compared exactly, with no trimming.
					List<String> noSeeUserIds = Arrays.asList(userId.split(","));
					Map<String,HrUser> allUsers = HrCache.getInstance().getUserMap();
					for (HrUser user : allUsers.values()) {
						if(noSeeUserIds.contains(user.getFid())) continue;
						userIds.add(user.getFid());
					}
				}
			}
			// The author's display name for the document is read from HrCache.
			SearchDocInfo docInfo = new SearchDocInfo("article",article.getFid(),!catalogRights.getIsAll(),opType,article.getFname(),HrCache.getInstance().getUser(article.getUserId()).getFname(),article.getDeployDate(),article.getFcontent(),userIds);
			// Attachments are added under the article id when hasAccessory is set.
			if(article.getHasAccessory()){
				//如果有附件，添加到搜索中
				docInfo.addAccessory(article.getFid());
			}
			docInfo.submit();
		}
	}
	
	/**
	 * Re-submits every article of one catalog with that catalog's ftype 1 rights and the caller's
	 * opType, which is 2 from updateCatalogPower. A null catalog returns at once and null entries
	 * in the article list are skipped. The access list is built the same way as in the article
	 * overload: the author, plus every cached user not named in the right's list.
	 */
	private void searchHandler(KnowledgeCatalogBase catalog,int opType) throws Exception{
		if(catalog == null) return ;
		KnowledgeProxy proxy = new KnowledgeProxy();
		KnowledgeCatalogRights catalogRights = proxy.getKnowledgeCatalogRights(catalog.getFid(),1);
		List<ArticleBase> articleList = proxy.getCatalogArticles(catalog.getFid());
		for (ArticleBase article : articleList) {
			List<String> userIds = new ArrayList<String>();
			if(article == null) continue;
			userIds.add(article.getUserId());
			if(!catalogRights.getIsAll()){
				List<String> noSeeUserIds = Arrays.asList(catalogRights.getUserIds().split(","));
				Map<String,HrUser> allUsers = HrCache.getInstance().getUserMap();
				for (HrUser user : allUsers.values()) {
					if(noSeeUserIds.contains(user.getFid())) continue;
					userIds.add(user.getFid());
				}
			}
			if(!userIds.contains(article.getUserId()))
				userIds.add(article.getUserId());
			SearchDocInfo docInfo = new SearchDocInfo("article",article.getFid(),!catalogRights.getIsAll(),opType,article.getFname(),HrCache.getInstance().getUser(article.getUserId()).getFname(),article.getDeployDate(),article.getFcontent(),userIds);
			if(article.getHasAccessory()) docInfo.addAccessory(article.getFid());
			docInfo.submit();
		}
	}
	
	/**
	 * 
	 * @Title: checkSubscriptionStatus 
	 * @Description: 校验订阅状态
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward checkSubscriptionStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String subscriptorUserId = request.getParameter("subscriptorUserId");
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			// Replies "have" or "noHave" depending on whether a subscriptor record exists for the
			// pair of followed user and current user.
			ArticleSubscriptor articleSubscriptor = proxy.getArticleSubscriptor(subscriptorUserId, userId);
			if(articleSubscriptor != null){
				ResponseUtil.write(response, "have");
			}else{
				ResponseUtil.write(response, "noHave");
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * @Title: checkAnswerStatus
	 * @Description: 校验解答状态
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return
	 * @return ActionForward
	 */
	public ActionForward checkAnswerStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String articleId = request.getParameter("articleId");
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			// Replies "answer" when the user already has a score record for the article, otherwise
			// "noAnswer".
			ArticleScore articleScore = proxy.getArticleScore(articleId, userId);
			if(articleScore != null ){
				ResponseUtil.write(response, "answer");
			}else{
				ResponseUtil.write(response, "noAnswer");
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 
	 * @Title: checkCollectorKnowledge 
	 * @Description: 校验文章是否已经被收藏
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward checkCollectorKnowledge(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String articleId = request.getParameter("articleId");
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			// Replies "collector" or "noCollector" for this article and user.
			ArticleCollector articleCollector = proxy.getArticleCollector(articleId, userId);
			if(articleCollector != null){
				ResponseUtil.write(response, "collector");
			}else{
				ResponseUtil.write(response, "noCollector");
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 
	 * @Title: addArticleCollector 
	 * @Description: 对文章进行收藏
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward addArticleCollector(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String favoriteId = request.getParameter("favoriteId");
		String articleId = request.getParameter("articleId");
		String userId = RequestUtil.getUserId(request);
		ArticleCollector articleCollector  = new ArticleCollector();
		KnowledgeProxy proxy  = new KnowledgeProxy();
		try{
			ArticleBase article = proxy.getArticleById(articleId);
			// Deleted articles cannot be collected, and any lookup error also returns the failure
			// marker.
			if(article.getIsDel()){
				ResponseUtil.writeFailed(response);
				return null;
			}
		}catch (Exception e){
			e.printStackTrace();
			ResponseUtil.writeFailed(response);
			return null;
		}
		try {
			// Each call inserts a new collector row with a random id; this action itself does not
			// look for an existing one.
			articleCollector.setFid(UUID.randomUUID().toString());
			articleCollector.setFavoriteId(favoriteId);
			articleCollector.setArticleId(articleId);
			articleCollector.setUserId(userId);
			proxy.saveOrUpdate(articleCollector);
			//在自己的关注表中添加信息，有自己动态，跟新节点中  人员id为自己的动态添加该信息
			proxy.sendAttention(articleId, userId, 1);
			OperateLogManager.addOperation(request, "收藏文章", true, 11);;
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "收藏文章", false, 11);;
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 
	 * @Title: cancelArticleCollector 
	 * @Description: 取消文章收藏
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward cancelArticleCollector(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String userId = RequestUtil.getUserId(request);
		String articleId = request.getParameter("articleId");
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {

			// Finds the user's collector row for the article and deletes it, then sends attention
			// type 2, the counterpart of type 1 in addArticleCollector.
			ArticleCollector articleCollector = proxy.getArticleCollector(articleId, userId);
			proxy.deleteObj(articleCollector);
			proxy.sendAttention(articleId, userId, 2);
			OperateLogManager.addOperation(request, "取消文章收藏", true, 11);;
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "取消文章收藏", false, 11);;
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 
	 * @Title: toArticleDraft 
	 * @Description: 进入个人草稿界面
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward toArticleDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String returnUrl = "error";
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			String userId = RequestUtil.getUserId(request);
			// The draft page only needs the catalogs the user can write to.
			List<KnowledgeCatalogBase> list = proxy.getWriteCatalogByUser(userId); 
			request.setAttribute("catalogList", list);
			returnUrl = "toArticleDraft";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 
	 * @Title: searchArticleDraft 
	 * @Description: 查询个人草稿
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward searchArticleDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String userId = RequestUtil.getUserId(request);
		String page = request.getParameter("page");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		int startRow = 0;
		if(StringUtils.isNotEmpty(page)) {
			// Twenty drafts per page: page "2" gives startRow 20.
			startRow = (Integer.parseInt(page)-1) * 20;
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		int draftCount = 0;
		PaginationInfo pageInfo = null;
		List<ArticleBase> articleDraftList = null;
		try {
			// The count runs first so PaginationInfo exists before the page query. A failure in
			// any of the three steps returns the failure marker.
			draftCount = proxy.getArticleDraftCount(userId,searchName);
			pageInfo = new PaginationInfo(request, draftCount, 20, page);
			articleDraftList = proxy.getArticleDraft(userId, searchName, startRow, 20, sort);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		TableValue tableValue = new TableValue();
		tableValue.setDatasetName("articleDraftList");
		tableValue.setPageInfos(pageInfo);
		tableValue.setSort(sort);
		tableValue.setTableDatas(articleDraftList);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("articleDraftCount", draftCount);
		
		JsonResult jsonResult = new JsonResult();
		jsonResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
		jsonResult.addTableValue(tableValue);
		jsonResult.setFormValue(formValue);
		try {
			ResponseUtil.write(response, jsonResult.toJsonString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 
	 * @Title: deleteArticleDraft 
	 * @Description: 删除草稿
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward deleteArticleDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String articleIds = request.getParameter("articleIds");
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			// articleIds is passed to batchDeleteObj unchanged, as received.
			proxy.batchDeleteObj(ArticleBase.class, articleIds);
			OperateLogManager.addOperation(request, "删除知识草稿", true, 11);;
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "删除知识草稿", false, 11);;
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 
	 * @Title: toEditArticleDraft 
	 * @Description: 跳转到编辑草稿界面
	 * @param @param mapping
	 * @param @param form
	 * @param @param request
	 * @param @param response
	 * @param @return   
	 * @return ActionForward  
	 */
	public ActionForward toEditArticleDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		// The parameter is read as eidtArticleId exactly as written; reEditArticle reads
		// editArticleId.
		String articleId = request.getParameter("eidtArticleId");
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			ArticleBase article = proxy.getArticleById(articleId);
			List<KnowledgeCatalogBase>  writeCatalogList = proxy.getWriteCatalogByUser(userId);
			//获取文章的目录
			ArticleCatalog articleCatalog = proxy.getArticleCatalog(articleId);
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"catalogId","catalogName"});
			// When the article has a catalog link, a small bean holds the catalog id and, if the
			// catalog still exists, its name, and it is exposed as articleCatalog.
			if(articleCatalog != null) {
				KnowledgeCatalogBase catalogBase = proxy.getCatalogBaseById(articleCatalog.getCatalogId());
				Bean bean = beanWrapper.getBean("articleCatalog");
				bean.setString("catalogId", articleCatalog.getCatalogId());
				if(catalogBase != null) {
					bean.setString("catalogName", catalogBase.getFname());
				}
				request.setAttribute("articleCatalog", bean.getEntity());
			}
			Map<String, KnowledgeCatalogBase> treeCache = new HashMap<String, KnowledgeCatalogBase>();
			List<String> rootCatalogIdCache = new ArrayList<String>();
			Tree catalogTree = new Tree(request);
			Set<KnowledgeCatalogBase> rootCatalogBase = new HashSet<KnowledgeCatalogBase>();
			// Same root-building walk as newArticle, deduplicated by fid.
			for(KnowledgeCatalogBase catalogBase : writeCatalogList){
				KnowledgeCatalogBase parentCatalogBase =  createWriteCatalogTree(catalogBase,treeCache);
				if(!rootCatalogIdCache.contains(parentCatalogBase.getFid())){
					rootCatalogBase.add(parentCatalogBase);
					rootCatalogIdCache.add(parentCatalogBase.getFid());
				}
			}
			if(rootCatalogBase.size() > 0){
				catalogTree.setTreeNodes(rootCatalogBase);
			}
			request.setAttribute("writeCatalogList", writeCatalogList);
			request.setAttribute("article", article);
			returnUrl = "toEditArticle";
			
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	/**
	 * @return ActionForward
	 * @Title: reEditArticle
	 * @Description: 重新编辑草稿
	 */
	public ActionForward reEditArticle(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		String articleId = request.getParameter("editArticleId");
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			ArticleBase article = proxy.getArticleById(articleId);
			List<KnowledgeCatalogBase>  writeCatalogList = proxy.getWriteCatalogByUser(userId);

			//获取文章的目录
			ArticleCatalog articleCatalog = proxy.getArticleCatalog(articleId);
			BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"catalogId","catalogName"});
			if(articleCatalog != null) {
				KnowledgeCatalogBase catalogBase = proxy.getCatalogBaseById(articleCatalog.getCatalogId());
				Bean bean = beanWrapper.getBean("articleCatalog");
				bean.setString("catalogId", articleCatalog.getCatalogId());
				if(catalogBase != null) {
					bean.setString("catalogName", catalogBase.getFname());
				}
				request.setAttribute("articleCatalog", bean.getEntity());
			}

            Map<String, KnowledgeCatalogBase> treeCache = new HashMap<String, KnowledgeCatalogBase>();
			Tree catalogTree = new Tree(request);
            // Roots are deduplicated with List.contains, which uses the entity's equals, rather
            // than by fid as in toEditArticleDraft.
            List<KnowledgeCatalogBase> rootCatalogBase = new ArrayList<>();
			for (KnowledgeCatalogBase catalogBase : writeCatalogList) {
				KnowledgeCatalogBase parentCatalogBase = createWriteCatalogTree(catalogBase, treeCache);
				if (!rootCatalogBase.contains(parentCatalogBase)) {
					rootCatalogBase.add(parentCatalogBase);
				}
			}
            if(rootCatalogBase.size() > 0){
            	catalogTree.setTreeNodes(rootCatalogBase);
            }
            request.setAttribute("writeCatalogList", writeCatalogList);
            request.setAttribute("article", article);
			returnUrl = "reEditArticle";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}

	
	/**
	 * 发布文章草稿
	 */
	public ActionForward publishArticleDraft(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		String fid=request.getParameter("fid");
		String catalogId=request.getParameter("catalogId");
		KnowledgeProxy proxy=new KnowledgeProxy();
		ArticleBase article=null;
		//获得文章
		try {
			article=proxy.getArticleById(fid);
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		// State 1 is set in memory before the catalog link is replaced; publishArticle receives
		// the article with that state.
		article.setState(1);

		try {
			//删除文章草稿的目录归属
			proxy.deleteArticleCatalog(catalogId, fid);
			//给文章设置新的目录归属
			ArticleCatalog articleCatalog=new ArticleCatalog();
			// deleteArticleCatalog is called with the catalog and article ids before a fresh link
			// with a new id is saved.
			articleCatalog.setFid(UUID.randomUUID().toString());
			articleCatalog.setArticleId(article.getFid());
			articleCatalog.setCatalogId(catalogId);

			try {
				//保存新的目录归属
				proxy.saveOrUpdate(articleCatalog);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}
			
			// This path publishes without the attention and index steps that the publish branch of
			// saveArticle runs.
			proxy.publishArticle(article);
			
			OperateLogManager.addOperation(request, "发布新文章:"+article.getFname(), true, 11);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e1) {
			OperateLogManager.addOperation(request, "发布新文章:"+article.getFname(), false, 11);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}

		return mapping.findForward(null);
	}

	/**
	 * 跳转至个人文章订阅页面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toPersonSubscription(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		
		String returnUrl="error";
		String userId=RequestUtil.getUserId(request);
		KnowledgeProxy proxy=new KnowledgeProxy();
		List<ArticleSubscriptor> subscriptorList=null;
		try {
			// On failure it returns the null forward rather than the error forward.
			subscriptorList=proxy.getArticleSubscriptors(userId);
			returnUrl="toPersonSubscription";
			request.setAttribute("subscriptorList", subscriptorList);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		} 
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 搜索个人订阅人物
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchSubscriptionPerson(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		String userId=RequestUtil.getUserId(request);
		KnowledgeProxy proxy=new KnowledgeProxy();
		List<Bean> resultList=new ArrayList<Bean>();
		List<ArticleSubscriptor> subscriptorList=null;
		try{
			//查找个人订阅人物
			subscriptorList=proxy.getArticleSubscriptors(userId);
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		BeanWrapper articleBeanWrapper=BeanWrapperUtil.buildBeanWrapper(new String[]{"userId","userName"});

		for(ArticleSubscriptor as:subscriptorList)
		{
			Bean articleSubscriptor=null;
			try {
				articleSubscriptor = articleBeanWrapper.getBean("articleSubscriptor");
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return null;
			} 
			// Each followed user becomes a row with id and, when HrCache knows the user, a name.
			// The count form value is the number of followed users.
			HrUser user=HrCache.getInstance().getUser(as.getSubscriptorUserId());
			articleSubscriptor.setString("userId", as.getSubscriptorUserId());
			if(user!=null)
				articleSubscriptor.setString("userName", user.getFname());

			resultList.add(articleSubscriptor);
		}
		TableValue tableValue = new TableValue();

		tableValue.setDatasetName("subscriptionPerson");
		tableValue.setTableDatas(resultList);

		FormValue formValue = new FormValue();
		formValue.addValue("count", subscriptorList.size());
		
		JsonResult jr = new JsonResult();
		jr.addTableValue(tableValue);
		jr.setFormValue(formValue);
		try {
			ResponseUtil.write(response, jr.toJsonString());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 搜索订阅人物文章
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchPersonSubscriptionArticle(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){

		
		String userId=RequestUtil.getUserId(request);
		String page=request.getParameter("page");
		String searchName=StringUtils.trimToEmpty(request.getParameter("searchName"));
		String subscriptionUserId=request.getParameter("subscriptionUserId");
		
		String sortName=request.getParameter("sortName");
		String sortType=request.getParameter("sortType");
		Sort sort=new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else{
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		

		int startRow=0;
		if(StringUtils.isNotEmpty(page)){
			// Fifteen articles per page: page "2" gives startRow 15.
			startRow=(Integer.parseInt(page)-1)*15;
		}
		
		KnowledgeProxy proxy=new KnowledgeProxy();
		List<ArticleBase> articleList=null;
		int resultCount=0;
		try{
			//查找个人订阅人物文章
			resultCount=proxy.getSubscriptionArticleCount(userId, subscriptionUserId, searchName);
			// All matches are loaded unsorted and unlimited; the page slice is taken by Sort.sort
			// after the beans are built.
			articleList=proxy.getSubscriptionArticle(userId, subscriptionUserId, searchName, 0, Integer.MAX_VALUE, null);
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount, 15, page);
		//创建文章beanWrapper
		String[] property={"fid","fname","memo","deployDate","userId","userName","browseCount","score","subscriptionCount","isRead","isRecommend","isTopDate","isTop"};
		int[] propertyType={1,1,1,1,1,1,2,3,2,5,5,1,5};
		BeanWrapper articleBeanWrapper=BeanWrapperUtil.buildBeanWrapper(property,propertyType);
		List resultList=new ArrayList();
		for(ArticleBase article:articleList)
		{
			Bean bean=null;
			try {
				bean = articleBeanWrapper.getBean("article");
			} catch (Exception e1) {
				e1.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			} 
			bean.setString("fid", article.getFid());
			bean.setString("fname", article.getFname());
			bean.setString("memo", article.getMemo());
			bean.setString("deployDate", CommonUtils.format(article.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
			bean.setString("userId", article.getUserId());
			HrUser user=HrCache.getInstance().getUser(article.getUserId());
			if(user!=null)
				bean.setString("userName", user.getFname());
			bean.setFloat("score", article.getAveragescore());
			bean.setInteger("browseCount", article.getBrowsecount());
			// subscriptionCount is the size of the article's collector set.
			bean.setInteger("subscriptionCount", article.getCollectorSet().size());
			
			//查看该文章是否阅读过
			bean.setBoolean("isRead", false);
			
			bean.setBoolean("isRecommend", article.getIsRecommend());
			
			bean.setBoolean("isTop", article.getIsTop());
			bean.setString("isTopDate", CommonUtils.format(article.getIsTopDate(),Constants.simpleDateFormate[1]));
			
			// isRead starts false and becomes true when a read record exists for this user, author
			// and article. A lookup failure aborts the whole reply.
			try {
				ArticleUserRead read=proxy.getArticleUserRead(userId, article.getUserId(), article.getFid());
				if(read!=null)
					bean.setBoolean("isRead", true);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			}

			resultList.add(bean.getEntity());
		}
		resultList=Sort.sort(resultList, sort.getSortName(), sort.getSortType(), startRow, 15);
		FormValue formValue=new FormValue();
		formValue.addValue("articleCount", resultCount);
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

		TableValue articleListValue=new TableValue();
		articleListValue.setDatasetName("articleList");
		articleListValue.setTableDatas(resultList);
		articleListValue.setPageInfos(pageInfo);
		articleListValue.setSort(sort);
		JsonResult jsResult=new JsonResult();
		jsResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(articleListValue);
		try {
			ResponseUtil.write(response, jsResult.toJsonString(articleBeanWrapper));	
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);

	}
	
	/**
	 * 过滤订阅人物文章
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward filterPersonSubscription(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		String userId=RequestUtil.getUserId(request);
		String page=request.getParameter("page");
		String searchName=StringUtils.trimToEmpty(request.getParameter("searchName"));
		String subscriptionUserId=request.getParameter("subscriptionUserId");
		
		String sortName=request.getParameter("sortName");
		String sortType=request.getParameter("sortType");
		String filterType=request.getParameter("filterType");
		Sort sort=new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}
		else{
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		int startRow=0;
		if(StringUtils.isNotEmpty(page)){
			startRow=(Integer.parseInt(page)-1)*15;
		}
		
		KnowledgeProxy proxy=new KnowledgeProxy();
		int resultCount=0;
		List<ArticleBase> articleList=null;
		try{
			//查找个人订阅人物文章
			resultCount=proxy.filterSubscriptionArticleCount(userId, subscriptionUserId, filterType, searchName);
			articleList=proxy.filterSubscriptionArticle(userId, subscriptionUserId, filterType, searchName, 0, Integer.MAX_VALUE, null);
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount, 15, page);
		
		
		//创建文章beanWrapper
		BeanWrapper articleBeanWrapper=BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","memo","deployDate","userId","userName","browseCount","score","subscriptionCount","isRecommend","isTop"});
		List resultList=new ArrayList();
		for(ArticleBase article:articleList)
		{
			Bean bean=null;
			try {
				bean = articleBeanWrapper.getBean("article");
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				ResponseUtil.writeFailed(response);
				return mapping.findForward(null);
			} 
			bean.setString("fid", article.getFid());
			bean.setString("fname", article.getFname());
			bean.setString("memo", article.getMemo());
			bean.setString("deployDate", CommonUtils.format(article.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
			bean.setString("userId", article.getUserId());
			HrUser user=HrCache.getInstance().getUser(article.getUserId());
			if(user!=null)
				bean.setString("userName", user.getFname());
			// Values here are strings, unlike the typed beans in searchPersonSubscriptionArticle,
			// so the in-memory sort below receives string values for score and counts.
			bean.setString("score", article.getAveragescore().toString());
			bean.setString("browseCount", String.valueOf(article.getBrowsecount()));
			bean.setString("subscriptionCount", String.valueOf(article.getCollectorSet().size()));
			bean.setString("isRecommend", String.valueOf(article.getIsRecommend()));
			bean.setString("isTop", String.valueOf(article.getIsTop()));
			resultList.add(bean.getEntity());
		}
		resultList=Sort.sort(resultList, sort.getSortName(), sort.getSortType(), startRow, 15);

		FormValue formValue=new FormValue();
		formValue.addValue("articleCount", resultCount);
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());

		TableValue articleListValue=new TableValue();
		articleListValue.setDatasetName("articleList");
		articleListValue.setTableDatas(resultList);
		articleListValue.setPageInfos(pageInfo);
		articleListValue.setSort(sort);
		JsonResult jsResult=new JsonResult();
		jsResult.addFormatValue("deployDate", "yyyy-MM-dd HH:mm:ss");
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(articleListValue);
		try {
			ResponseUtil.write(response, jsResult.toJsonString(articleBeanWrapper));
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);

	}
	
	/**
	 * 搜索文章评分
	 */
	public ActionForward searchArticleScore(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		
		String page=request.getParameter("page");
		String articleId=request.getParameter("articleId");

		KnowledgeProxy proxy=new KnowledgeProxy();
		int startRow=0;
		if(StringUtils.isNotEmpty(page)){
			// Five score rows per page: page "3" gives startRow 10.
			startRow=(Integer.parseInt(page)-1)*5;
		}
		try {
			List list=proxy.getArticleScoreList(articleId, startRow, 5);
			for(int i=0;i<list.size();i++){
				ArticleScore score=(ArticleScore)list.get(i);
				// userId on each loaded score is overwritten with a display name before
				// serialization, so the JSON userId field holds names. Users unknown to HrCache
				// keep their id.
				if(StringUtils.equalsIgnoreCase(score.getUserId(), "admin"))
					score.setUserId("管理员");
				else{
					HrUser user=HrCache.getInstance().getUser(score.getUserId());
					if(user!=null)
						score.setUserId(user.getFname());
				}
			}
			int scoreCount=proxy.getArticleScoreListCount(articleId);
			PaginationInfo pageInfo=new PaginationInfo(request,scoreCount,5,page);
			
			String datas=JsonUtil.commonBean2Json(list);

			TableInfo table=new TableInfo();
			table.setCurrentPage(pageInfo.getPageIndex());
			table.setDatas(datas);
			table.setRowsCount(scoreCount);
			table.setPagesCount(pageInfo.getPageCount());
			ResponseUtil.write(response, table.toJson());

		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}

	
	/**
	 * 搜索文章平均评分
	 */
	public ActionForward searchArticleAverageScore(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		String articleId=request.getParameter("articleId");
		KnowledgeProxy proxy=new KnowledgeProxy();
		try {
			ArticleBase articleBase=proxy.getArticleById(articleId);
			// The average is written as plain text from the stored float.
			ResponseUtil.write(response, articleBase.getAveragescore().toString());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * 显示文章页面
	 */
	public ActionForward showArticle(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		String returnUrl="error";
		String userId=RequestUtil.getUserId(request);
		String articleId=request.getParameter("articleId");
		String page=request.getParameter("page");
		String pageResultCount=request.getParameter("pageResultCount");
		String sortName=request.getParameter("sortName");
		String sortType=request.getParameter("sortType");
		
		// pageResultCount is parsed without a default here, so a page value must come with it.
		int startRow=0;
		if(StringUtils.isNotBlank(page)){
			startRow=(Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount);
		}
		else{
			page="1";
		}
			
		Sort sort=new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		
		KnowledgeProxy proxy=new KnowledgeProxy();
		try{
			ArticleBase article=null;
			article=proxy.getArticleById(articleId);
			// The article is marked read for this user before its neighbours are looked up.
			proxy.setHasRead(article, userId);
			//获得文章所属目录
			article.setCatalogList(proxy.getCatalogByArticle(article.getFid()));
			
			
			//获得上一篇文章
			//获得当前文章在文章列表中的位置
			int currLogNumber=proxy.getArticleLineNumber(userId, articleId, startRow, Integer.parseInt(pageResultCount), sort);
			// currLogNumber is the article's position within the current page, and prevArticle is
			// read one row after it. Page 2, size 10 and position 3 give startRow 10 + 3 + 1 = 14.
			startRow=(Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber+1;
			List<ArticleBase> articleList=proxy.getNextOrPrevArticle(userId, null, null, startRow, 1, sort);
			if(articleList!=null&&articleList.size()>0){
				ArticleBase prevArticle=articleList.get(0);
				request.setAttribute("prevArticle", prevArticle);
			}
			
			// nextArticle is read one row before the article, which exists only when the position
			// is above 0. Page 2, size 10 and position 3 give startRow 12; on page 1, position 3
			// gives 2.
			if(currLogNumber>0){
				if(Integer.parseInt(page)>1){
					startRow=(Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber-1;
				}
				else{
					startRow=currLogNumber-1;
				}
				articleList=proxy.getNextOrPrevArticle(userId, null, null, startRow, 1, sort);
				ArticleBase nextArticle=articleList.get(0);
				request.setAttribute("nextArticle", nextArticle);
			}
			
			
			//查找该文章当前用户所评的分
			ArticleScore score=proxy.getArticleScore(articleId, userId);
			//查看评分列表
			List list=proxy.getArticleScoreList(articleId, 0, 5);
			int scoreCount=proxy.getArticleScoreListCount(articleId);
			new PaginationInfo(request,scoreCount,5,page);
			
			
			//搜索用户对文章的下载权限
			boolean isDownloadFile=false;
			// A download right of ftype 4 found for this article and user sets isDownloadFile.
			KnowledgeCatalogRights catalogRights=proxy.searchCatalogRights(article.getFid(),userId, 4);
			if(catalogRights!=null)
				isDownloadFile=true;
			request.setAttribute("isDownloadFile", isDownloadFile);
			request.setAttribute("scoreList", list);
			request.setAttribute("currScore", score);
			request.setAttribute("article", article);
			returnUrl="showArticle";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream( log));
		}
		return mapping.findForward(returnUrl);
	}
	
	
	/**
	 * 按用户权限查找文章
	 */
	public ActionForward searchArticleByUserPower(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		String returnUrl="error";
		String userId=RequestUtil.getUserId(request);
		KnowledgeProxy proxy=new KnowledgeProxy();
		List rootNode=new ArrayList();
		try {
			ArticleFavoriteBase rootFavorite=proxy.getRootArticleFavoriteBase(userId);
			if(rootFavorite!=null){
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream( log));
			return mapping.findForward(returnUrl);
		}
		Tree tree=new Tree(request);
		tree.setTreeNodes(rootNode);
		// The forward name comes from the returnUrl request parameter and falls back to
		// "seachArticle", as written, when blank.
		returnUrl=request.getParameter("returnUrl");
		if(StringUtils.isBlank(returnUrl)){
			returnUrl="seachArticle";
		}
		return mapping.findForward(returnUrl);
	}
	
	
	
	/**
	 * Gives the same paged article list and per-row flags as searchArticleByMiniToJson, with the
	 * same defaults: isRecommendDate desc and 20 per page. It differs mainly in property order and
	 * in the escaped admin label.
	 */
	public ActionForward searchArticleByUserPower2Json(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		String userId = RequestUtil.getUserId(request);
		String page = request.getParameter("page");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String catalogId = request.getParameter("catalogId");
		
		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("isRecommendDate");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		int resultCount = 0;
		try {
			resultCount = proxy.getArticleCountByUserPower(userId, catalogId, searchName);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		} 
		
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount, page);
		
		List<ArticleBase> articleList = null;
		try {
			articleList = proxy.getArticleByUserPower(userId, catalogId, searchName, startRow, 20, sort);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		
		String[] propertyNames = {"fid","fname","userId","userName","isTop","isRecommend","deployDate","memo","score","browserCount","isAnswer","isSubscription","isCollection"};
		BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		
		List resultList = new ArrayList();
		for (ArticleBase article : articleList) {
			Bean articleBean = null;
			try {
				articleBean = articleBeanWrapper.getBean("article");
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			articleBean.setString("fid", article.getFid());
			articleBean.setString("fname", article.getFname());
			articleBean.setString("memo", article.getMemo());
			articleBean.setString("userId", article.getUserId());
			articleBean.setString("isTop", String.valueOf(article.getIsTop()));
			articleBean.setString("isRecommend", String.valueOf(article.getIsRecommend()));
			articleBean.setString("score", article.getAveragescore()+"");
			articleBean.setString("browserCount", article.getBrowsecount()+"");
			
			if (StringUtils.equalsIgnoreCase(article.getUserId(), "admin")) {
				// Admin-authored rows get the fixed escaped label instead of an HR lookup.
				articleBean.setString("userName", "\u7ba1\u7406\u5458");
			} else {
				HrUser user = HrCache.getInstance().getUser(article.getUserId());
				articleBean.setString("userName", user.getFname());
			}
			articleBean.setString("deployDate",CommonUtils.format(article.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
			
			ArticleScore articleScore = null;
			try {
				articleScore = proxy.getArticleScore(article.getFid(), userId);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			if (articleScore != null) {
				articleBean.setString("isAnswer", "true");
			} else {
				articleBean.setString("isAnswer", "false");
			}
			ArticleSubscriptor articleSubscriptor = null;
			try {
				articleSubscriptor = proxy.getArticleSubscriptor(article.getUserId(), userId);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			if (articleSubscriptor != null) {
				articleBean.setString("isSubscription", "true");
			} else {
				articleBean.setString("isSubscription", "false");
			}
			ArticleCollector articleCollector = null;
			try {
				articleCollector = proxy.getArticleCollector(article.getFid(),userId);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return mapping.findForward(null);
			}
			if (articleCollector != null) {
				articleBean.setString("isCollection", "true");
			} else {
				articleBean.setString("isCollection", "false");
			}
			resultList.add(articleBean);
		}
		
		TableValue tableValue = new TableValue();
		tableValue.setDatasetName("articleList");
		tableValue.setPageInfos(pageInfo);
		tableValue.setSort(sort);
		tableValue.setTableDatas(resultList);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("articleCount", pageInfo.getResultCount());
		
		JsonResult jsonResult = new JsonResult();
		jsonResult.addTableValue(tableValue);
		jsonResult.setFormValue(formValue);
		try {
			ResponseUtil.write(response, jsonResult.toJsonString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		return mapping.findForward(null);
	}
	
	/**
	 * Builds the favorites tree and forwards to the top-score list page. moreTopScoreArticle,
	 * moreTopBrowseArticle and moreRecommendArticle differ only in the forward name.
	 */
	public ActionForward moreTopScoreArticle(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		List rootNode = new ArrayList();
		try {
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			if (rootFavorite != null) {
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		Tree tree = new Tree(request);
		tree.setTreeNodes(rootNode);
		returnUrl = "searchTopScoreArticleByUserPower";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Same as moreTopScoreArticle, forwarding to the browse-count list page.
	 */
	public ActionForward moreTopBrowseArticle(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		List rootNode = new ArrayList();
		try {
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			if (rootFavorite != null) {
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		Tree tree = new Tree(request);
		tree.setTreeNodes(rootNode);
		returnUrl = "searchTopBrowserArticleByUserPower";
		return mapping.findForward(returnUrl);
	}
	
	
	/**
	 * Same as moreTopScoreArticle, forwarding to the recommended list page.
	 */
	public ActionForward moreRecommendArticle(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		List rootNode = new ArrayList();
		try {
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			if (rootFavorite != null) {
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		Tree tree = new Tree(request);
		tree.setTreeNodes(rootNode);
		returnUrl = "moreRecommendArticle";
		return mapping.findForward(returnUrl);
	}
	
	
	/**
	 * Pages articles by a filterType passed to the proxy, 20 per page, writing JsonResult JSON
	 * with per-row answer, subscription and collection flags.
	 */
	public ActionForward filterArticleByUserPower(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		String page = request.getParameter("page");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String filterType = request.getParameter("filterType");
		String catalogId = request.getParameter("catalogId");
		
		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		int resultCount = 0;
		try {
			resultCount = proxy.filterArticleCountByUserPower(userId, catalogId, filterType, searchName);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		} 
		
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount, page);
		
		List<ArticleBase> articleList = null;
		try {
			articleList = proxy.filterArticleByUserPower(userId, catalogId, filterType, searchName, startRow, 20, sort);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
		
		String[] propertyNames = {"fid","fname","userId","userName","deployDate","memo","isAnswer","isSubscription","isCollection"};
		BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		
		List resultList = new ArrayList();
		for (ArticleBase article : articleList) {
			Bean articleBean = null;
			try {
				articleBean = articleBeanWrapper.getBean("article");
			} catch (Exception e) {
				e.printStackTrace();
			}
			articleBean.setString("fid", article.getFid());
			articleBean.setString("fname", article.getFname());
			articleBean.setString("memo", article.getMemo());
			articleBean.setString("userId", article.getUserId());
			
			if (StringUtils.equalsIgnoreCase(article.getUserId(), "admin")) {
				articleBean.setString("userName", "\u7ba1\u7406\u5458");
			} else {
				HrUser user = HrCache.getInstance().getUser(article.getUserId());
				articleBean.setString("userName", user.getFname());
			}
			articleBean.setString("deployDate",CommonUtils.format(article.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
			
			ArticleScore articleScore = null;
			ArticleSubscriptor articleSubscriptor = null;
			ArticleCollector articleCollector = null;
			// A lookup error here is only printed. The flags not yet fetched stay null and are
			// reported as "false".
			try {
				articleScore = proxy.getArticleScore(article.getFid(), userId);
				articleSubscriptor = proxy.getArticleSubscriptor(article.getUserId(), userId);
				articleCollector = proxy.getArticleCollector(article.getFid(),userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (articleScore != null) {
				articleBean.setString("isAnswer", "true");
			} else {
				articleBean.setString("isAnswer", "false");
			}
			if (articleSubscriptor != null) {
				articleBean.setString("isSubscription", "true");
			} else {
				articleBean.setString("isSubscription", "false");
			}
			
			if (articleCollector != null) {
				articleBean.setString("isCollection", "true");
			} else {
				articleBean.setString("isCollection", "false");
			}
			
			resultList.add(articleBean);
		}
		
		TableValue tableValue = new TableValue();
		tableValue.setDatasetName("articleList");
		tableValue.setPageInfos(pageInfo);
		tableValue.setSort(sort);
		tableValue.setTableDatas(resultList);
		
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("articleCount", pageInfo.getResultCount());
		
		JsonResult jsonResult = new JsonResult();
		jsonResult.addTableValue(tableValue);
		jsonResult.setFormValue(formValue);
		try {
			ResponseUtil.write(response, jsonResult.toJsonString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		
		return mapping.findForward(null);
	}
	
	/**
	 * Like filterArticleByUserPower, but it also builds the user's favorites tree and replies in
	 * the TableInfo shape. Any failure inside the row loop aborts the reply with the failure
	 * marker.
	 */
	public ActionForward filterArticleByUserPower2Json(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		String userId = RequestUtil.getUserId(request);
		String page = request.getParameter("page");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String filterType = request.getParameter("filterType");
		String catalogId = request.getParameter("catalogId");
		
		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		int resultCount = 0;
		try {
			resultCount = proxy.filterArticleCountByUserPower(userId, catalogId, filterType, searchName);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		} 
		
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount, page);
		
		
		List rootNode = new ArrayList();
		try {
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			if (rootFavorite != null) {
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		Tree tree = new Tree(request);
		tree.setTreeNodes(rootNode);
		try {
			List<ArticleBase> articleList = proxy.filterArticleByUserPower(userId, catalogId, filterType, searchName, startRow, 20, sort);
			
			String[] propertyNames = {"fid","fname","userId","userName","deployDate","memo","isAnswer","isSubscription","isCollection"};
			BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
			
			List resultList = new ArrayList();
			for (ArticleBase article : articleList) {
				Bean articleBean = articleBeanWrapper.getBean("article");
				articleBean.setString("fid", article.getFid());
				articleBean.setString("fname", article.getFname());
				articleBean.setString("memo", article.getMemo());
				articleBean.setString("userId", article.getUserId());
				
				if (StringUtils.equalsIgnoreCase(article.getUserId(), "admin")) {
					articleBean.setString("userName", "\u7ba1\u7406\u5458");
				} else {
					HrUser user = HrCache.getInstance().getUser(article.getUserId());
					articleBean.setString("userName", user.getFname());
				}
				articleBean.setString("deployDate",CommonUtils.format(article.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
				
				ArticleScore articleScore = proxy.getArticleScore(article.getFid(), userId);
				
				if (articleScore != null) {
					articleBean.setString("isAnswer", "true");
				} else {
					articleBean.setString("isAnswer", "false");
				}
				
				ArticleSubscriptor articleSubscriptor = proxy.getArticleSubscriptor(article.getUserId(), userId);
				if (articleSubscriptor != null) {
					articleBean.setString("isSubscription", "true");
				} else {
					articleBean.setString("isSubscription", "false");
				}
				
				ArticleCollector articleCollector = proxy.getArticleCollector(article.getFid(),userId);
				if (articleCollector != null) {
					articleBean.setString("isCollection", "true");
				} else {
					articleBean.setString("isCollection", "false");
				}
				
				resultList.add(articleBean.getEntity());
			}
			String articleJson = JsonUtil.dynaBean2Json(resultList, articleBeanWrapper);
			TableInfo table = new TableInfo();
			table.setCurrentPage(pageInfo.getPageIndex());
			table.setPagesCount(pageInfo.getPageCount());
			// The total rows come from pageInfo, which was built from the filtered count above.
			table.setRowsCount(pageInfo.getResultCount());
			table.setSortName(sort.getSortName());
			table.setSortType(sort.getSortType());
			table.setDatas(articleJson);
			ResponseUtil.write(response, table.toJson());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return mapping.findForward(null);
	}
	

	/**
	 * 通过权限浏览内容
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showArticleByUserPower(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		String articleId = request.getParameter("articleId");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String page = request.getParameter("page");
		String pageResultCount = request.getParameter("pageResultCount");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String catalogId = request.getParameter("catalogId");
		String fromurl = request.getParameter("fromurl");
		// fromurl defaults to "false" and is set as an attribute after the try, so the page gets
		// it even when loading fails.
		if(StringUtils.isEmpty(fromurl)){
			fromurl = "false";
		}
		// Defaults to 10 rows per page for the position arithmetic.
		if(StringUtils.isEmpty(pageResultCount)){
			pageResultCount = "10";
		}
		int startRow = 0;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount);
		}else{
			page = "1";
		}
		Sort sort = new Sort(request);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		try{
			ArticleBase article = null;
			article = proxy.getArticleById(articleId);
			proxy.setHasRead(article, userId);
			article.setCatalogList(proxy.getCatalogByArticle(article.getFid()));
			int currLogNumber = proxy.getArticleLineNumberByUserPower(userId, catalogId, articleId, searchName, startRow, Integer.parseInt(pageResultCount), sort);
			// prevArticle is the row at the page offset plus the article's position: page 2, size
			// 10 and position 3 give startRow 13.
			startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber;
			List<ArticleBase> articleList = proxy.getArticleByUserPower(userId, catalogId, searchName, startRow, 1, sort);
			if(articleList != null && articleList.size() > 0){
				ArticleBase  prevArticle = articleList.get(0);
				request.setAttribute("prevArticle", prevArticle);
			}

			int resultCount = proxy.getArticleCountByUserPower(userId, catalogId, searchName);
			// The next neighbour is read from the other end with the sort direction flipped. With
			// 30 results and position 5, startRow is 30 - 5 + 1 = 26 in reverse order, and a
			// result equal to the current article is not shown.
			startRow = resultCount - currLogNumber + 1;
			if(startRow > 0)
			{
				Sort nextSort = new Sort(request);
				nextSort.setSortName(sort.getSortName());
				nextSort.setSortType(StringUtils.equalsIgnoreCase(sort.getSortType(), "desc")?"asc":"desc");

				articleList = proxy.getArticleByUserPower(userId, catalogId, searchName, startRow, 1, nextSort);

				if(articleList != null && articleList.size() > 0){
					ArticleBase nextArticle = articleList.get(0);
					if(!StringUtils.equalsIgnoreCase(nextArticle.getFid(),articleId))
						request.setAttribute("nextArticle", nextArticle);
				}

			}

			ArticleScore score = proxy.getArticleScore(articleId, userId);
			List list = proxy.getArticleScoreList(articleId, 0, 5);					//TODO 取5行是硬编码
			int scoreCount = proxy.getArticleScoreListCount(articleId);
			new PaginationInfo(request, scoreCount, 5, page);

			//判断文档是否可以下载
			boolean  isDownloadFile = false;
			KnowledgeCatalogRights catalogRights = proxy.searchCatalogRights(article.getFid(), userId, 4); //查找下载权限
			if(catalogRights != null)
				isDownloadFile = true;
			request.setAttribute("isDownloadFile", isDownloadFile);

			request.setAttribute("scoreList", list);
			request.setAttribute("currScore",score);
			request.setAttribute("article", article);
			returnUrl = "showArticleByUserPower";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		request.setAttribute("fromurl", fromurl);
		return mapping.findForward(returnUrl);			
	}

	/**
	 * 个人发布的显示方法
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showArticleByPersonPublish(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		String articleId = request.getParameter("articleId");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String page = request.getParameter("page");
		int startRow = 0;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page)-1)*20;
		}else{
			page = "1";
		}
		// The posted sort is set, then set again to the same values, or to deployDate desc when
		// sortName is blank.
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		if(StringUtils.isNotBlank(sortName)){
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		}else{
			sort.setSortName("deployDate");
			sort.setSortType("desc");
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		try{
			ArticleBase article = null;
			article = proxy.getArticleById(articleId);
			proxy.setHasRead(article, userId);
			article.setCatalogList(proxy.getCatalogByArticle(article.getFid()));
			int currLogNumber = proxy.getArticleLineNumberByPersonPublish(userId, articleId, searchName, startRow, 20, sort);
			
			// Page size is fixed at 20 here, so prevArticle comes from startRow (page - 1) * 20 +
			// position.
			startRow = (Integer.parseInt(page)-1) * 20 + currLogNumber;
			List<ArticleBase> articleList = proxy.getMyArticlesNextOrPrev(userId,searchName, startRow, 1, sort);
			if(articleList != null && articleList.size() > 0){
				ArticleBase  prevArticle = articleList.get(0);
				request.setAttribute("prevArticle", prevArticle);
			}
			
			// The total for the reverse lookup passes null search text, so it counts all of the
			// user's articles, while the neighbour query keeps searchName.
			int resultCount = proxy.getMyArticlesCount(userId, null);
			startRow = resultCount - currLogNumber + 1;
			if(startRow > 0)
			{
				Sort nextSort = new Sort(request);
				nextSort.setSortName(sort.getSortName());
				nextSort.setSortType(StringUtils.equalsIgnoreCase(sort.getSortType(), "desc")?"asc":"desc");
				
				articleList = proxy.getMyArticlesNextOrPrev(userId,searchName, startRow, 1, nextSort);
				
				if(articleList != null && articleList.size() > 0){
					ArticleBase nextArticle = articleList.get(0);
					if(!StringUtils.equalsIgnoreCase(nextArticle.getFid(),articleId))
						request.setAttribute("nextArticle", nextArticle);
				}
								
			}
			
			ArticleScore score = proxy.getArticleScore(articleId, userId);
			List list = proxy.getArticleScoreList(articleId, 0, 5);
			int scoreCount = proxy.getArticleScoreListCount(articleId);
			new PaginationInfo(request, scoreCount, 5, page);
			
			//判断文档是否可以下载
			boolean  isDownloadFile = false;
			KnowledgeCatalogRights catalogRights = proxy.searchCatalogRights(article.getFid(), userId, 4); //查找下载权限
			if(catalogRights != null)
				isDownloadFile = true;
			request.setAttribute("isDownloadFile", isDownloadFile);	
			
			request.setAttribute("scoreList", list);
			request.setAttribute("currScore",score);
			request.setAttribute("article", article);
			returnUrl = "showArticleByPersonPublish";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);			
	}
	/**
	 * 收藏内容专用显示方法
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showCollectionArticle(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		String articleId = request.getParameter("articleId");
		String catalogId = request.getParameter("catalogId");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String page = request.getParameter("page");
		String pageResultCount = request.getParameter("pageResultCount");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");

		int startRow = 0;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount);
		}else{
			page = "1";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		try{
			ArticleBase article = null;
			article = proxy.getArticleById(articleId);
			proxy.setHasRead(article, userId);
			article.setCatalogList(proxy.getCatalogByArticle(article.getFid()));
			// Uses the favorites folder and the same prev and next arithmetic as showArticle: prev
			// at position + 1 and next at position - 1 within the page.
			int currLogNumber = proxy.getCollectionArticleLineNumber(userId, articleId, catalogId, searchName, startRow, Integer.parseInt(pageResultCount), sort);
			
			startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber+1;
			List<ArticleBase> articleList = proxy.getFavoriteArticles(catalogId, searchName, startRow, 1, sort);
			if(articleList != null && articleList.size() > 0){
				ArticleBase  prevArticle = articleList.get(0);
				request.setAttribute("prevArticle", prevArticle);
			}
			
			if(currLogNumber>0){
				if (Integer.parseInt(page) > 1) {
					startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber-1;
				} else {
					startRow = currLogNumber-1;
				}
				articleList = proxy.getFavoriteArticles(catalogId, searchName, startRow, 1, sort);
				// The next neighbour is left out when it turns out to be the current article.
				if(articleList != null && articleList.size() > 0){
					ArticleBase nextArticle = articleList.get(0);
					if(!StringUtils.equalsIgnoreCase(nextArticle.getFid(), articleId))
						request.setAttribute("nextArticle", nextArticle);
				}
			}
				
			ArticleScore score = proxy.getArticleScore(articleId, userId);
			List list = proxy.getArticleScoreList(articleId, 0, 5);
			int scoreCount = proxy.getArticleScoreListCount(articleId);
			new PaginationInfo(request, scoreCount, 5, page);
			
			//判断文档是否可以下载
			boolean  isDownloadFile = false;
			KnowledgeCatalogRights catalogRights = proxy.searchCatalogRights(article.getFid(), userId, 4); //查找下载权限
			if(catalogRights != null)
				isDownloadFile = true;
			request.setAttribute("isDownloadFile", isDownloadFile);	
			
			request.setAttribute("scoreList", list);
			request.setAttribute("currScore",score);
			request.setAttribute("article", article);
			returnUrl = "showCollectionArticle";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);			
	}
	
	/**
	 * 通过前台栏目权限过滤  如推荐等
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showFilterArticleByUserPower(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		String articleId = request.getParameter("articleId");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String page = request.getParameter("page");
		String pageResultCount = request.getParameter("pageResultCount");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String filterType = request.getParameter("filterType");
		String catalogId = request.getParameter("catalogId");
		// Defaults to 20 rows per page when pageResultCount is blank.
		if(StringUtils.isBlank(pageResultCount))
			pageResultCount = "20";
		int startRow = 0;
		if(StringUtils.isNotEmpty(page)){
			startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount);
		}else{
			page = "1";
		}
		Sort sort = new Sort(request);
		sort.setSortName(sortName);
		sort.setSortType(sortType);
		KnowledgeProxy proxy = new KnowledgeProxy();
		try{
			ArticleBase article = null;
			article = proxy.getArticleById(articleId);
			proxy.setHasRead(article, userId);
			// Same neighbour arithmetic as showArticle, applied to the filtered list: page 1 and
			// position 4 give prev startRow 5 and next startRow 3.
			int currLogNumber = proxy.getFilterArticleLineNumberByUserPower(userId, catalogId, articleId, filterType, searchName, startRow, Integer.parseInt(pageResultCount), sort);
			startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber+1;
			List<ArticleBase> articleList = proxy.filterArticleByUserPower(userId, catalogId, filterType, searchName, startRow, 1, sort);
			if(articleList != null && articleList.size() > 0){
				ArticleBase  prevArticle = articleList.get(0);
				request.setAttribute("prevArticle", prevArticle);
			}
			if(currLogNumber>0){
				if (Integer.parseInt(page) > 1) {
					startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber-1;
				} else {
					startRow = currLogNumber-1;
				}
				
				articleList = proxy.filterArticleByUserPower(userId, catalogId, filterType, searchName, startRow, 1, sort);
				if(articleList != null && articleList.size() > 0){
					ArticleBase nextArticle = articleList.get(0);
					request.setAttribute("nextArticle", nextArticle);
				}
			}
			article.setCatalogList(proxy.getCatalogByArticle(article.getFid()));
			ArticleScore score = proxy.getArticleScore(articleId, userId);
			List list = proxy.getArticleScoreList(articleId, 0, 5);
			int scoreCount = proxy.getArticleScoreListCount(articleId);
			new PaginationInfo(request, scoreCount, 5, page);
			
			//判断文档是否可以下载
			boolean  isDownloadFile = false;
			KnowledgeCatalogRights catalogRights = proxy.searchCatalogRights(article.getFid(), userId, 4); //查找下载权限
			if(catalogRights != null)
				isDownloadFile = true;
			request.setAttribute("isDownloadFile", isDownloadFile);	
			
			request.setAttribute("scoreList", list);
			request.setAttribute("currScore",score);
			request.setAttribute("article", article);
			returnUrl = "showFilterArticleByUserPower";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);			
	}

	/**
	 * 进入日志管理-栏目管理中的信息查询，
	 * 【 注意：树上点击 或者 栏目下拉列表中选择 ，所得返回数据不一样，需要用treeID来区分 】
	 *
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward searchCatalog(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		String catalogId = request.getParameter("catalogId");
		String treeId = request.getParameter("treeId");
		RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		try {
			proxy.getCatalogBaseById(catalogId);//首先判断栏目是否存在，但返回结果未使用

			List<KnowledgeCatalogBase> childCatalogList = null;

			/////////////////////////////////////////////////////////////////////////////////////
			//treeId=-1表示从栏目下拉列表中选择的查询信息，否则是树上点击查找的
			//树上点击后，catalogId表示查询的父栏目，需要查询出所有子栏目
			//从下拉栏目列表中选择后，catalogId表示查询的子栏目，需要查询出这一栏目
			if(StringUtils.equalsIgnoreCase(treeId, "-1")){
				childCatalogList = new ArrayList<KnowledgeCatalogBase>();
				KnowledgeCatalogBase childeCatalogBase = proxy.getCatalogBaseById(catalogId);
				childCatalogList.add(childeCatalogBase);
			}else{
				childCatalogList =  proxy.getChildrenCatalogBase(catalogId);
			}

			/////////////////////////////////////////////////////////////////////////////////////
			//查找子栏目的统计信息
			int childCatalogRecommendCount = 0;
			int childCatalogIsTopCount = 0;
			BeanWrapper catalogBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[]{"fid","fname","memo","forbidLookUsers","allowPublishUsers"});
			List resultList= new ArrayList();
			for(KnowledgeCatalogBase childCatalog : childCatalogList){
				
				Bean catalogBean = catalogBeanWrapper.getBean("catalog");
				catalogBean.setString("fid",childCatalog.getFid());
				catalogBean.setString("fname",childCatalog.getFname());
				catalogBean.setString("memo",childCatalog.getMemo());
				
				// Recommended and top counts come from the HaveDel proxy calls with null search
				// text and are summed over every listed catalog.
				int count = proxy.getRecommenedArticlesHaveDelCount(childCatalog.getFid(), null);
				childCatalogRecommendCount +=count;

				count = proxy.getTopArticlesHaveDelCount(childCatalog.getFid(), null);
				childCatalogIsTopCount +=count;
							
				String forbidLookUser = getUserNames(childCatalog,1);
				// Names for the ftype 1 right are cut after the third entry. "A；B；C；D" splits into
				// four parts, the loop finds the third "；" at index 5, and the text becomes
				// "A；B；C......".
				if(forbidLookUser.split("；").length>3){
					
					int startLength=0;
					for(int i=0;i<3;i++)
						startLength = StringUtils.indexOf(forbidLookUser, "；",startLength+1);
					
					forbidLookUser = forbidLookUser.substring(0, startLength)+"......";
				}
				
				// Same cut for the ftype 2 names. The single all-staff label has no separator and
				// passes through unchanged.
				String allowPublishUser = getUserNames(childCatalog,2);
				if(allowPublishUser.split("；").length>3){
					int startLength=0;
					for(int i=0;i<3;i++)
						startLength = StringUtils.indexOf(allowPublishUser, "；",startLength+1);
					
					allowPublishUser = allowPublishUser.substring(0, startLength)+"......";
				}
				catalogBean.setString("forbidLookUsers",forbidLookUser);
				catalogBean.setString("allowPublishUsers",allowPublishUser);
				
				resultList.add(catalogBean);
				
			}
			final TableValue childCatalogValue = new TableValue();
			childCatalogValue.setDatasetName("childCatalogList");		
			childCatalogValue.setTableDatas(resultList);
			
			FormValue formValue = new FormValue();

			formValue.addValue("childCatalogRecommendCount", childCatalogRecommendCount);
			formValue.addValue("childCatalogIsTopCount", childCatalogIsTopCount);
			// catalogCount is the number of rows returned: 1 for the drop-down case, or the child
			// count for a tree click.
			formValue.addValue("catalogCount", childCatalogList.size());

			JsonResult jsResult = new JsonResult();
			jsResult.setFormValue(formValue);
			jsResult.addTableValue(childCatalogValue);

			ResponseUtil.write(response, jsResult.toJsonString());	
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(null);
	}

	/**
	 * 检查知识是否存在
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkArticleIsExist(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		KnowledgeProxy proxy = new KnowledgeProxy();
		String fid = request.getParameter("fid");
		try {
			// 查看该筛选条件的知识是否还存在
			boolean articleIsExist = proxy.checkArticleIsExist(fid);
			// Replies "1" when the article exists and "0" otherwise, then returns null so no
			// forward follows.
			if (articleIsExist) {
				ResponseUtil.write(response, "1");
			} else {
				ResponseUtil.write(response, "0");
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	public ActionForward checkCatalogIsExist(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {
		KnowledgeProxy proxy = new KnowledgeProxy();
		String fid = request.getParameter("fid");
		try {
			// 查看该栏目是否还存在
			boolean catalogIsExist = proxy.checkCatalogIsExist(fid);
			// Replies "1" when the catalog exists and "0" otherwise, the same convention as
			// checkArticleIsExist.
			if (catalogIsExist) {
				ResponseUtil.write(response, "1");
			} else {
				ResponseUtil.write(response, "0");
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
}

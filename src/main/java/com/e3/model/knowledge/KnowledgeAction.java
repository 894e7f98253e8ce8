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

/**
 * Struts dispatch action for the knowledge base. Each public method is chosen by the dispatch
 * parameter in the action mapping. Page handlers forward to a named view, or to "error" if a step
 * throws. JSON handlers write the response themselves and return a null forward, so Struts renders
 * nothing more.
 */
public class KnowledgeAction extends DispatchAction {

	private static final Log log = LogFactory.getLog(KnowledgeAction.class);

	private static final String REQUEST_AJAX = "ajax";

	private static final int TYPE_SAVE = 0;

	private static final int TYPE_PUBLISH = 1;

	private static final int TYPE_AUTOSAVE = 2;

	private static final int COLLECTION_YES = 1;

	private static final int COLLECTION_NO = 2;

	
	/**
	 * Returns the names from the first right whose ftype is 1 or 2, in the iteration order of the
	 * right set. Returns "" if there is none.
	 */
	private String getUserIds(KnowledgeCatalogBase catalogBase,Integer type){
		String ids="";
		for(KnowledgeCatalogRights knowledgeCatalogRights:catalogBase.getRightSet()){
			if(knowledgeCatalogRights.getFtype()==1){
				ids=getUserNameByUserIds(knowledgeCatalogRights.getUserIds());
				break;
			}else if(knowledgeCatalogRights.getFtype()==2){
				ids=getUserNameByUserIds(knowledgeCatalogRights.getUserIds());
				break;
			}
		}
		return ids;
	}
	
	/**
	 * Returns "全部人员" when the first right matching the given type has isAll set. Otherwise it
	 * returns that right's user names, or "" if no right has this type.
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
	 * Joins display names with "；". For example, "admin,u1" gives "管理员；" followed by u1's name.
	 * Blank entries are skipped. Java's split drops trailing empty strings, so "u1,u2," yields no
	 * trailing separator. A separator still follows the last non-blank id when a blank entry comes
	 * after it, as in "u1, ".
	 */
	private String getUserNameByUserIds(String userIds){

		StringBuffer names = new StringBuffer("");
		if(StringUtils.isNotBlank(userIds)){
			String[] ids = userIds.split(",");
			for(int i=0;i<ids.length;i++)
			{
				if(StringUtils.isNotBlank(ids[i]))
				{
					// "admin" is matched case-insensitively and never looked up in HrCache.
					if(ids[i].equalsIgnoreCase("admin"))
					{
						names.append("管理员");
					}else{
						names.append(HrCache.getInstance().getUser(ids[i]).getFname());
					}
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
		String returnUrl = "error";
		KnowledgeProxy proxy = new KnowledgeProxy();
		try
		{
			Sort sort = new Sort(request);
			sort.setSortName("fname");
			sort.setSortType("desc");
			List<KnowledgeCatalogBase> rootList = new ArrayList<KnowledgeCatalogBase>();
			KnowledgeCatalogBase rootCatalogBase = new KnowledgeCatalogBase();
			// The synthetic root uses "-1", the same parent id used to fetch the top-level
			// catalogs. Real catalogs therefore hang under it.
			rootCatalogBase.setFid("-1");
			rootCatalogBase.setFname("知识库目录");
			
			// Only the top level is fetched with the name sort. Deeper levels come from the
			// unsorted getChildrenCatalogBase overload.
			List<KnowledgeCatalogBase> catalogList = proxy.getChildrenCatalogBase("-1",0,Integer.MAX_VALUE,sort);			
			Tree tree = new Tree(request);		
			for(KnowledgeCatalogBase catalogBase:catalogList)
			{
				List<KnowledgeCatalogBase> catalogs = proxy.getChildrenCatalogBase(catalogBase.getFid());
				constructCatalogTree(proxy,catalogBase,catalogs);
			}
			rootCatalogBase.setChildren(catalogList);
			rootList.add(rootCatalogBase);			
			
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
		String userId = RequestUtil.getUserId(request);		
		Integer articleCount = 0;
		Integer catalogCount = 0;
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
			articleCount = proxy.getAllArticleCount(); // 文章总数
			catalogCount = proxy.getAllKnowledgeCatalogCount(); // 目录总数

			// 推荐文档
			recommenedArticles = proxy.getRecommenedArticles(null, userId, null, 0,5, sort);
			for(ArticleBase _articleBase:recommenedArticles)
			{
				_articleBase.setCatalogList(proxy.getCatalogByArticle(_articleBase.getFid()));
			}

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
			// 最新文档
			sort.setSortName("deployDate");
			sort.setSortType("desc");
			newArticles = proxy.getArticleByUserPower(userId, null, null, 0, 5, sort);

			scoreList = proxy.getArticleAnswer(0, 10);

			List rootNode = new ArrayList();		
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			if (rootFavorite != null) {
				findChildrenFavorite(proxy, rootFavorite);
				rootNode.add(rootFavorite);
			}
			Tree tree = new Tree(request);
			tree.setTreeNodes(rootNode);
			rootCatalogs = proxy.getKnowledgeCatalogByRigths(userId,1);
			request.setAttribute("articleCount", articleCount);
			request.setAttribute("catalogCount", catalogCount);
			// As in showKnowledgeMap, empty lists leave their attribute unset. articleCount and
			// catalogCount are always present.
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

		String page = request.getParameter("page");
		String userId = RequestUtil.getUserId(request);
		
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String catalogId = request.getParameter("catalogId");
		Sort sort = new Sort(request);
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
			// Pages are 1-based with 20 rows each, so page 3 starts at row (3 - 1) * 20 = 40. The
			// 20 must match the limit passed to getArticleByUserPower below. A non-numeric page
			// throws NumberFormatException before any try block.
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		int resultCount=0;
		try {
			// If the count fails, the method returns without writing a failure body. Later
			// failures call writeFailed first.
			resultCount = proxy.getArticleCountByUserPower(userId, catalogId, searchName);
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));;
			// findForward(null) is used in place of a view: the body, if any, has already been
			// written.
			return mapping.findForward(null);
		}
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount,page);
		List<ArticleBase> articleList = null;
		try {
			articleList = proxy.getArticleByUserPower(userId, catalogId, searchName, startRow,20, sort);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		// These names must cover every key set on articleBean below. Flags are sent as the strings
		// "true" and "false".
		String[] propertyNames = { "fid", "fname", "userId", "userName","deployDate", "memo", "score","browserCount", "isAnswer","isTop","isRecommend","isSubscription","isCollection" };
		BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		List resultList = new ArrayList();
		// Any lookup that fails for a single article abandons the whole response with writeFailed.
		// Partial lists are never sent.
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
			articleBean.setString("score", article.getAveragescore()+"");			
			articleBean.setString("isTop", String.valueOf(article.getIsTop()));
			articleBean.setString("isRecommend", String.valueOf(article.getIsRecommend()));
			articleBean.setString("browserCount", String.valueOf(article.getBrowsecount()));			
			// The "admin" id is not looked up in HrCache. It gets a fixed display name instead.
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
				// isAnswer is true when the current user has already scored this article.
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
				// The subscription is looked up by the article's author, not by the article.
				// isSubscription means the current user follows this author.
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
			for(ArticleSubscriptor as:subscriptors)
			{
			   // Used as a set of followed author ids: key and value are the same id, so the view
			   // can test membership.
			   subscriptorsMap.put(as.getSubscriptorUserId(), as.getSubscriptorUserId());
			}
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
			
			// The latest articles are fetched after the favorites tree, so this sort must be set
			// here. The previous value was averagescore.
			sort.setSortName("deployDate");
			sort.setSortType("desc");
			newArticles = proxy.getArticleByUserPower(userId, null, null, 0, 5, sort);	
			for(ArticleBase _articleBase:newArticles)
			{
				_articleBase.setCatalogList(proxy.getCatalogByArticle(_articleBase.getFid()));
			}
			Tree tree = new Tree(request);
			tree.setTreeNodes(rootNode);
			rootCatalogs = proxy.getRootKnowledgeCatalogs(null);
			request.setAttribute("articleCount", articleCount);
			request.setAttribute("catalogCount", catalogCount);
			// List attributes are set only when non-empty, so the view must treat a missing
			// attribute as an empty section. The two counts are always set.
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
			// This forward name must match the mapping entry exactly, spelling included.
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
		KnowledgeProxy proxy = new KnowledgeProxy();
		List<ArticleScore> articleAnswerList = null;
		try {
			articleAnswerList = proxy.getArticleAnswer(0, 10);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			// Returning null tells Struts the response has already been written.
			return null;
		}

		TableValue articleAnswer = new TableValue();
		articleAnswer.setDatasetName("articleAnswer");
		articleAnswer.setTableDatas(articleAnswerList);

		JsonResult jsResult = new JsonResult();
		jsResult.addTableValue(articleAnswer);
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
		// Returns null whether or not the write succeeded, because the body is produced here.
		return null;
	}
	

	// 递归查找收藏夹
	private void findChildrenFavorite(KnowledgeProxy proxy,	ArticleFavoriteBase favoriteBase) throws Exception {

		// Recursion depth equals the folder nesting depth. Parent links must form a tree, because
		// a cycle would recurse without end. Children are set only when there are some, so leaf
		// folders are left as they were.
		List<ArticleFavoriteBase> favoriteList = proxy.getArticleFavoriteBaseByParent(favoriteBase.getUserId(),favoriteBase.getFid());
		if (favoriteList != null && favoriteList.size() > 0) {
			for (ArticleFavoriteBase temp : favoriteList) {
				findChildrenFavorite(proxy, temp);
			}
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
		// The user id here comes from the E3 session manager rather than RequestUtil. A missing
		// session surfaces before the try block.
		String userId = E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId();
		try {
			rootCatalogs = proxy.getRootKnowledgeCatalogs(userId);
			request.setAttribute("myRootCatalogs", rootCatalogs);
			returnUrl = "knowledgeRootCatalogManager";
		} 
		catch (Exception e) 
		{
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
		
}

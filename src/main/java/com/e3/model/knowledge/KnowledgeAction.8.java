package com.e3.model.knowledge;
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
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.pubsub.TableInfo;
import com.e3.pubsub.Tree;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;
import java.util.ArrayList;
import java.util.List;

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
 * Struts dispatch action for the knowledge article lists. The mapping's dispatch parameter picks
 * each public method by name. Every call creates its own KnowledgeProxy, so no proxy state is
 * shared between requests.
 */
public class KnowledgeAction extends DispatchAction {
	
	private static final Log log = LogFactory.getLog(KnowledgeAction.class);
	
	
	/**
	 * Writes one page of up to 20 articles the current user may see, as JSON, straight to the
	 * response. Each row carries per-user flags for answered, subscribed and collected.
	 */
	public ActionForward searchArticleByUserPower2Json(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		String userId = RequestUtil.getUserId(request);
		String page = request.getParameter("page");
		String searchName = StringUtils.trimToEmpty(request.getParameter("searchName"));
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String catalogId = request.getParameter("catalogId");
		
		Sort sort = new Sort(request);
		// A client sortType only counts when sortName is given. Otherwise the list falls back to
		// isRecommendDate, descending.
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("isRecommendDate");
			sort.setSortType("desc");
		}
		
		int startRow = 0;
		// Pages are 1-based with 20 rows each: page=3 gives startRow (3-1)*20 = 40, so rows 40 to
		// 59. With no page the list starts at 0. A non-numeric page throws NumberFormatException
		// here, outside any try.
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1) * 20;
		}
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		int resultCount = 0;
		try {
			// The total comes from a separate count query with the same user, catalog and search
			// filters, so it can differ from the page if data changes in between.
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
		// A failure in any lookup for any article abandons the whole page with a failure response.
		// Rows already built are dropped.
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
			
			// An author id of "admin", in any case, gets a fixed display name without a HrCache
			// lookup. Every other id goes through HrCache, and the result is used without a null
			// check.
			if (StringUtils.equalsIgnoreCase(article.getUserId(), "admin")) {
				articleBean.setString("userName", "\u7ba1\u7406\u5458");
			} else {
				HrUser user = HrCache.getInstance().getUser(article.getUserId());
				articleBean.setString("userName", user.getFname());
			}
			articleBean.setString("deployDate",CommonUtils.format(article.getDeployDate(), "yyyy-MM-dd HH:mm:ss"));
			
			ArticleScore articleScore = null;
			try {
				// Each row costs three further proxy calls (score, subscriptor, collector), so one
				// page of 20 makes 60 extra lookups.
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
				// The subscription lookup uses the article's author id, not the article id. The
				// flag therefore shows whether the current user subscribes to that author.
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
		
		// Echoes the sort and paging state back so the client can request the next or previous
		// page.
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
		// The JSON is already in the response, so no named forward is requested.
		return mapping.findForward(null);
	}
	
	/**
	 * Loads the current user's favorite-folder tree and forwards to the top-score page. Any
	 * failure while loading the tree forwards to "error".
	 */
	public ActionForward moreTopScoreArticle(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String userId = RequestUtil.getUserId(request);
		KnowledgeProxy proxy = new KnowledgeProxy();
		List rootNode = new ArrayList();
		try {
			ArticleFavoriteBase rootFavorite = proxy.getRootArticleFavoriteBase(userId);
			// A user without a root favorite gets an empty tree, not an error. Children are filled
			// in before the root is added, so the tree is complete when it is handed over.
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
	 * Same tree loading as moreTopScoreArticle, forwarding to the top-browse page.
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
	 * Same tree loading as moreTopScoreArticle, forwarding to the recommended-articles page.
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
	 * Filtered article list by filterType, 20 rows per page, written as JSON. It defaults to
	 * deployDate, descending, when no sortName is given.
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
			// Only a failing count query aborts here, with the "error" forward and no failure
			// body.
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
			// The three lookups share one try. If one throws, the later ones are skipped, their
			// variables stay null, and those flags report "false".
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
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * Filtered list in the TableInfo JSON shape: current page, page count, row count, sort and the
	 * row data. It also loads the user's favorite tree first, and a failure there stops the
	 * request before any list is read.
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
			startRow = (Integer.parseInt(page) - 1) * 10;
		}
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		int resultCount = 0;
		try {
			// Failing to count writes a failure response at once, before the tree or list is
			// loaded.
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
		// Building and writing the list share one try. Any exception before the final write leaves
		// only the failure response.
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
				
				// The row list holds the beans' entities, not the beans, because dynaBean2Json
				// serializes them against the same wrapper that defined the columns.
				resultList.add(articleBean.getEntity());
			}
			String articleJson = JsonUtil.dynaBean2Json(resultList, articleBeanWrapper);
			TableInfo table = new TableInfo();
			table.setCurrentPage(pageInfo.getPageIndex());
			table.setPagesCount(pageInfo.getPageCount());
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
	
}

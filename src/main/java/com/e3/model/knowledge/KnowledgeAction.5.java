package com.e3.model.knowledge;

import com.e3.Constants;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleCatalog;
import com.e3.orm.e3.ArticleFavoriteBase;
import com.e3.orm.e3.KnowledgeCatalogBase;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class KnowledgeAction extends DispatchAction {
	
	private static final Log log = LogFactory.getLog(KnowledgeAction.class);

	public ActionForward saveArticleFavoriteCatalog(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String userId = RequestUtil.getUserId(request);
		String parentId = request.getParameter("parentId");
		String fname = request.getParameter("fname");
		String memo = request.getParameter("memo");
		if (StringUtils.isEmpty(parentId)) parentId = "-1";
		
		KnowledgeProxy proxy = new KnowledgeProxy();
		ArticleFavoriteBase catalog = new ArticleFavoriteBase();
		catalog.setFid(UUID.randomUUID().toString());
		catalog.setFname(fname);
		catalog.setParentId(parentId);
		catalog.setUserId(userId);
		catalog.setMemo(CommonUtils.operationChar(memo));
		try {
			proxy.saveOrUpdate(catalog);
			OperateLogManager.addOperation(request, "添加个人收藏夹目录："
					+ catalog.getFname(), true, 11);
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
			writeCatalogList = proxy.getWriteCatalogByUser(userId);
		} catch (Exception e) {}
		try {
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
			articleList = proxy.getMyArticles(userId, searchName, 0, Integer.MAX_VALUE, null);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(null);
		}
		List beanList = new ArrayList();
		String[] property = {"fid", "fname", "isRecommend", "isTop", "isTopDate",
			"deployDate", "score", "browseCount", "answerCount", "storeCount"};
		int[] proertyType = {1, 1, 5, 5, 1, 1, 3, 2, 2, 2};
		BeanWrapper articleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(property, proertyType);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for(ArticleBase article : articleList) {
			int storeCount = 0;
			int answerCount = 0;
			Bean articleBean = null;
			try {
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
			if (StringUtils.equalsIgnoreCase(filterType, "isRecommend")) {
				childArticle = proxy.getRecommenedArticlesByUser(userId, searchName, startRow, Integer.MAX_VALUE, null);
				resultCount = proxy.getRecommenedArticlesCountByUser(userId, searchName);
			} else {
				childArticle = proxy.getTopArticlesByUser(userId, searchName, startRow, Integer.MAX_VALUE, null);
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
		String fid = UUID.randomUUID().toString();
		try {
			KnowledgeProxy proxy = new KnowledgeProxy();
			String userId = RequestUtil.getUserId(request);
			List<KnowledgeCatalogBase> writeCatalogList = proxy.getWriteCatalogByUser(userId);
			Map<String, KnowledgeCatalogBase> treeCache = new HashMap<String, KnowledgeCatalogBase>();
			List<String> rootCatalogIdCache = new ArrayList<String>();
			Tree catalogTree = new Tree(request);
			Set<KnowledgeCatalogBase> rootCatalogBase = new HashSet<KnowledgeCatalogBase>();
			for (KnowledgeCatalogBase catalogBase : writeCatalogList) {
				KnowledgeCatalogBase parentCatalogBase = createWriteCatalogTree(catalogBase, treeCache);
				if (!rootCatalogIdCache.contains(parentCatalogBase.getFid())) {
					rootCatalogBase.add(parentCatalogBase);
					rootCatalogIdCache.add(parentCatalogBase.getFid());
				}
			}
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
		if (article == null) {
			article = new ArticleBase();
		}
		memo = CommonUtils.operationChar(memo);
		memo = StringUtils.replace(memo, "<br/>", "，");
		memo = StringUtils.replace(memo, "&nbsp;", " ");
		fcontent = fcontent.replaceAll("\n", "");
		article.setFid(fid);
		article.setFname(fname);
		article.setFtag(ftag);
		article.setMemo(memo);
		article.setFcontent(fcontent);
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
		if (accList != null && accList.size() > 0) {
			article.setHasAccessory(true);
		}
		
		ArticleCatalog articleCatalog = new ArticleCatalog();
		articleCatalog.setFid(UUID.randomUUID().toString());
		articleCatalog.setArticleId(article.getFid());
		articleCatalog.setCatalogId(catalogId);
		try {
			proxy.saveOrUpdate(articleCatalog);
		} catch (Exception e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return mapping.findForward(null);
		}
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
}

package com.e3.model.knowledge;

import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleFavoriteBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.KnowledgeCatalogBase;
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

public class KnowledgeAction extends DispatchAction {
	private static final Log log = LogFactory.getLog(KnowledgeAction.class);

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
		KnowledgeCatalogBase catalogBase = null;
		try {
			catalogBase = proxy.getCatalogBaseById(catalogId);

			List childArticle = proxy.searchCatalogArticlesHaveDel(catalogId,
					searchName, startRow, 10,
					sort);
			int articleCount = proxy.searchCatalogArticleHaveDelCount(
					catalogId, searchName);
			PaginationInfo pageInfo = new PaginationInfo(request, articleCount,
					10, page);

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
			return mapping.findForward(null);
		}
		PaginationInfo pageInfo = new PaginationInfo(request, resultCount,
				10, page);
		List resultList = new ArrayList();
		for (int i = 0; i < childArticle.size(); i++) {
			ArticleBase article = (ArticleBase) childArticle.get(i);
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
			resultList.add(bean.getEntity());
		}
		String json;
		try {
			json = JsonUtil.dynaBean2Json(resultList, beanWrapper);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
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
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return mapping.findForward(null);
	}

	// 包括删除文档
	public ActionForward filterArticleHaveDel(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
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

}

package com.e3.model.knowledge;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleScore;
import com.e3.orm.e3.KnowledgeCatalogBase;
import com.e3.orm.e3.KnowledgeCatalogRights;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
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

public class KnowledgeAction extends DispatchAction {
	private static final Log log = LogFactory.getLog(KnowledgeAction.class);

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
		if(StringUtils.isEmpty(fromurl)){
			fromurl = "false";
		}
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
			startRow = (Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber;
			List<ArticleBase> articleList = proxy.getArticleByUserPower(userId, catalogId, searchName, startRow, 1, sort);
			if(articleList != null && articleList.size() > 0){
				ArticleBase  prevArticle = articleList.get(0);
				request.setAttribute("prevArticle", prevArticle);
			}

			int resultCount = proxy.getArticleCountByUserPower(userId, catalogId, searchName);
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
			
			startRow = (Integer.parseInt(page)-1) * 20 + currLogNumber;
			List<ArticleBase> articleList = proxy.getMyArticlesNextOrPrev(userId,searchName, startRow, 1, sort);
			if(articleList != null && articleList.size() > 0){
				ArticleBase  prevArticle = articleList.get(0);
				request.setAttribute("prevArticle", prevArticle);
			}
			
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
				
				int count = proxy.getRecommenedArticlesHaveDelCount(childCatalog.getFid(), null);
				childCatalogRecommendCount +=count;

				count = proxy.getTopArticlesHaveDelCount(childCatalog.getFid(), null);
				childCatalogIsTopCount +=count;
							
				String forbidLookUser = getUserNames(childCatalog,1);
				if(forbidLookUser.split("；").length>3){
					
					int startLength=0;
					for(int i=0;i<3;i++)
						startLength = StringUtils.indexOf(forbidLookUser, "；",startLength+1);
					
					forbidLookUser = forbidLookUser.substring(0, startLength)+"......";
				}
				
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

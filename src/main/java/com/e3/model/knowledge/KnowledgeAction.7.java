package com.e3.model.knowledge;

import com.e3.Constants;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleCatalog;
import com.e3.orm.e3.ArticleFavoriteBase;
import com.e3.orm.e3.ArticleScore;
import com.e3.orm.e3.ArticleSubscriptor;
import com.e3.orm.e3.ArticleUserRead;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.KnowledgeCatalogRights;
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
		article.setState(1);

		try {
			//删除文章草稿的目录归属
			proxy.deleteArticleCatalog(catalogId, fid);
			//给文章设置新的目录归属
			ArticleCatalog articleCatalog=new ArticleCatalog();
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
			startRow=(Integer.parseInt(page)-1)*15;
		}
		
		KnowledgeProxy proxy=new KnowledgeProxy();
		List<ArticleBase> articleList=null;
		int resultCount=0;
		try{
			//查找个人订阅人物文章
			resultCount=proxy.getSubscriptionArticleCount(userId, subscriptionUserId, searchName);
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
			bean.setInteger("subscriptionCount", article.getCollectorSet().size());
			
			//查看该文章是否阅读过
			bean.setBoolean("isRead", false);
			
			bean.setBoolean("isRecommend", article.getIsRecommend());
			
			bean.setBoolean("isTop", article.getIsTop());
			bean.setString("isTopDate", CommonUtils.format(article.getIsTopDate(),Constants.simpleDateFormate[1]));
			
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
			startRow=(Integer.parseInt(page)-1)*5;
		}
		try {
			List list=proxy.getArticleScoreList(articleId, startRow, 5);
			for(int i=0;i<list.size();i++){
				ArticleScore score=(ArticleScore)list.get(i);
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
			proxy.setHasRead(article, userId);
			//获得文章所属目录
			article.setCatalogList(proxy.getCatalogByArticle(article.getFid()));
			
			
			//获得上一篇文章
			//获得当前文章在文章列表中的位置
			int currLogNumber=proxy.getArticleLineNumber(userId, articleId, startRow, Integer.parseInt(pageResultCount), sort);
			startRow=(Integer.parseInt(page)-1)*Integer.parseInt(pageResultCount)+currLogNumber+1;
			List<ArticleBase> articleList=proxy.getNextOrPrevArticle(userId, null, null, startRow, 1, sort);
			if(articleList!=null&&articleList.size()>0){
				ArticleBase prevArticle=articleList.get(0);
				request.setAttribute("prevArticle", prevArticle);
			}
			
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
		returnUrl=request.getParameter("returnUrl");
		if(StringUtils.isBlank(returnUrl)){
			returnUrl="seachArticle";
		}
		return mapping.findForward(returnUrl);
	}
}

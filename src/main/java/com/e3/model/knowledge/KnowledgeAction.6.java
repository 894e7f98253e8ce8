package com.e3.model.knowledge;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleCatalog;
import com.e3.orm.e3.ArticleCollector;
import com.e3.orm.e3.ArticleScore;
import com.e3.orm.e3.ArticleSubscriptor;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.KnowledgeCatalogBase;
import com.e3.orm.e3.KnowledgeCatalogRights;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.SearchDocInfo;
import com.e3.pubsub.Sort;
import com.e3.pubsub.Tree;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;
import java.util.ArrayList;
import java.util.Arrays;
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

public class KnowledgeAction extends DispatchAction{
	private static final Log log =LogFactory.getLog(KnowledgeAction.class);
	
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

	private void searchHandler(ArticleBase article,int opType) throws Exception{
		KnowledgeProxy proxy = new KnowledgeProxy();
		List<KnowledgeCatalogBase> catalogs = proxy.getCatalogByArticleId(article.getFid());
		for (KnowledgeCatalogBase catalog : catalogs) {
			KnowledgeCatalogRights catalogRights = proxy.getKnowledgeCatalogRights(catalog.getFid(),1);
			List<String> userIds = new ArrayList<String>();
			userIds.add(article.getUserId());
			if(catalogRights.getIsAll()){
				break;
			}else{
				String userId = catalogRights.getUserIds();
				if(StringUtils.isNotBlank(userId)){
					List<String> noSeeUserIds = Arrays.asList(userId.split(","));
					Map<String,HrUser> allUsers = HrCache.getInstance().getUserMap();
					for (HrUser user : allUsers.values()) {
						if(noSeeUserIds.contains(user.getFid())) continue;
						userIds.add(user.getFid());
					}
				}
			}
			SearchDocInfo docInfo = new SearchDocInfo("article",article.getFid(),!catalogRights.getIsAll(),opType,article.getFname(),HrCache.getInstance().getUser(article.getUserId()).getFname(),article.getDeployDate(),article.getFcontent(),userIds);
			if(article.getHasAccessory()){
				//如果有附件，添加到搜索中
				docInfo.addAccessory(article.getFid());
			}
			docInfo.submit();
		}
	}
	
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
			startRow = (Integer.parseInt(page)-1) * 20;
		}
		KnowledgeProxy proxy = new KnowledgeProxy();
		int draftCount = 0;
		PaginationInfo pageInfo = null;
		List<ArticleBase> articleDraftList = null;
		try {
			draftCount = proxy.getArticleDraftCount(userId,searchName);
			pageInfo = new PaginationInfo(request, draftCount, 20, page);
			articleDraftList = proxy.getArticleDraft(userId, searchName, startRow, 20, sort);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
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
		String articleId = request.getParameter("eidtArticleId");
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
			List<String> rootCatalogIdCache = new ArrayList<String>();
			Tree catalogTree = new Tree(request);
			Set<KnowledgeCatalogBase> rootCatalogBase = new HashSet<KnowledgeCatalogBase>();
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
}

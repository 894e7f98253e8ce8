package com.e3.model.knowledge;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleFavoriteBase;
import com.e3.orm.e3.ArticleScore;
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

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class KnowledgeAction extends DispatchAction
{
	private static final Log log = LogFactory.getLog(KnowledgeAction.class);
	public ActionForward deleteArticle(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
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
		article.setIsDel(true);
		try
		{
			proxy.saveOrUpdate(article);
			//索引处理 
			try
			{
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
		}
		ResponseUtil.writeFailed(response);
		return mapping.findForward(null);
	}
	
	
	public ActionForward saveCatalogTree(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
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
				catalog.setFindex(i + 1);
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
		}
		ResponseUtil.writeFailed(response);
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
			List<KnowledgeCatalogRights> catalogRigthsList = proxy.getKnowledgeCatalogRigths(catalogId);
			BeanWrapperUtil.buildBeanWrapper(new 
				String[]{"articleId", "isAll", "userIds", "userNames"});
			for (KnowledgeCatalogRights catalogRigths : catalogRigthsList)
			{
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
		
		if(StringUtils.isNotEmpty(isAll) || Boolean.parseBoolean(isAll))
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
					bean.setString("lookUsers",getUserNames(catalogBase,1));
					bean.setString("newarticleUsers",getUserNames(catalogBase,2));
					bean.setString("lookUserIds",getUserIds(catalogBase,1));
					bean.setString("newarticleUsersIds",getUserIds(catalogBase,2));
					_childrenList.add(bean.getEntity());
				}
			}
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
			if (articleBase != null && StringUtils.isNotBlank(score))
			{
				if(articleBase.getIsDel())
				{
					ResponseUtil.writeFailed(response);
					return null;
				}
				//判断此文章的分数是否为第一次评分
				int count = 0;
				try
				{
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
				averageScore = allScore / count;
				DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
				df.setMaximumFractionDigits(2);
				articleScore.setScore(Integer.parseInt(score));
				articleBase.setAveragescore(Float.parseFloat(df.format(averageScore)));
				//更新文章信息
				proxy.saveOrUpdate(articleBase);
			}
			articleScore.setFid(UUID.randomUUID().toString());
			articleScore.setArticleId(articleId);
			articleScore.setComment(CommonUtils.operationChar(content));
			articleScore.setCommentDate(new Date());
			articleScore.setUserId(userId);
			proxy.saveOrUpdate(articleScore);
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
}

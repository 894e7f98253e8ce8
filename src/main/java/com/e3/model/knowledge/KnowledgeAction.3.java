package com.e3.model.knowledge;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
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
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;
import java.util.ArrayList;
import java.util.Date;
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
        String parentId = request.getParameter("parentId");
        String fname = request.getParameter("fname");
        String fmemo = request.getParameter("fmemo");
        if (StringUtils.isEmpty(parentId)) {
            parentId = "-1";
        }
        int index = 0;
        KnowledgeProxy proxy = new KnowledgeProxy();
        try {
            index = proxy.getMaxIndexCatalog(parentId);
        }
        catch (Exception e) {
            e.printStackTrace(LogUtil.getErrorStream(log));
            ResponseUtil.writeFailed(response);
            return mapping.findForward(null);
        }
        KnowledgeCatalogBase catalog = new KnowledgeCatalogBase();
        catalog.setFid(UUID.randomUUID().toString());
        catalog.setFname(fname);
        index++;
        catalog.setFindex(index);
        catalog.setIsDel(false);
        catalog.setParentId(parentId);
        catalog.setMemo(fmemo);
        try {
            proxy.createKnowledgeCatalog(catalog);
            OperateLogManager.addOperation(request,
                                           "添加知识库目录：" + catalog.getFname(),
                                           true,
                                           11);
            ResponseUtil.write(response, catalog.getFid());
        }
        catch (Exception e) {
            OperateLogManager.addOperation(request,
                                           "添加知识库目录：" + catalog.getFname(),
                                           false,
                                           11);
            e.printStackTrace(LogUtil.getErrorStream(log));
        }
        ResponseUtil.writeFailed(response);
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
        }
        ResponseUtil.writeFailed(response);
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
        if (isCommend) {
            // 设置推荐生效时间
            article.setIsRecommendDate(new Date());
        }
        try {
            proxy.saveOrUpdate(article);
            ResponseUtil.writeSuccess(response);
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
        }
        ResponseUtil.writeFailed(response);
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
    
}

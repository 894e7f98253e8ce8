/*
 * Runs the Hibernate HQL reads and writes behind a knowledge base. It covers catalogs kept as a
 * tree through parentId (roots use '-1') and ordered by findex. Articles link to catalogs through
 * ArticleCatalog and to favorite folders through ArticleCollector, and the file also handles
 * subscriptions, scores, accessories and per-catalog rights rows. Most readers come in pairs: a
 * list method that pages with startRow/maxRow and a count method with the same where clause, used
 * together to build a page and its total. Each method builds its HQL string, binds parameters, and
 * runs it at once on the session inherited from ProxyDao. Nothing is cached between calls.
 */
package com.e3.model.knowledge;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.ArticleBase;
import com.e3.orm.e3.ArticleCatalog;
import com.e3.orm.e3.ArticleCollector;
import com.e3.orm.e3.ArticleFavoriteBase;
import com.e3.orm.e3.ArticleScore;
import com.e3.orm.e3.ArticleSubscriptor;
import com.e3.orm.e3.ArticleUserRead;
import com.e3.orm.e3.KnowledgeCatalogBase;
import com.e3.orm.e3.KnowledgeCatalogRights;
import com.e3.pubsub.Sort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Holds no state of its own beyond the inherited session. When changing a list method, change its
 * count partner the same way, or page totals will stop matching the rows returned.
 */
public class KnowledgeDao extends ProxyDao {

    /**
     * Passes the session to ProxyDao. Every query, save and delete below runs on this one session.
     */
    public KnowledgeDao(Session session) {
        super(session);
    }

    /**
     * Returns every rights row for the catalog, whatever its ftype. The result is an empty list
     * when there are none.
     */
    public List<KnowledgeCatalogRights> getKnowledgeCatalogRights(String catalogId) {
        String hql = "from KnowledgeCatalogRights where catalogId=:catalogId";
        Query query = session.createQuery(hql);
        query.setString("catalogId", catalogId);
        return query.list();
    }

    /**
     * An aggregate without group by yields exactly one row. Hibernate returns count(*) as a Number
     * subtype, so the cast to Number and the call to intValue are what turn it into an Integer.
     */
    public Integer getAllArticleCount() throws HibernateException {
        String hql = " select count(*) from ArticleBase where state=1 and isDel=0";
        Query query = session.createQuery(hql);
        return ((Number) query.uniqueResult()).intValue();
    }
    /**
     * Same count as getAllArticleCount but without the isDel condition, so rows with any isDel
     * value are included.
     */
    public Integer getAllArticleHaveDelCount() throws HibernateException {
        String hql = " select count(*) from ArticleBase where  state=1";
        Query query = session.createQuery(hql);
        return ((Number) query.uniqueResult()).intValue();
    }

    /**
     * Counts catalog rows with isDel=0, at every depth of the tree.
     */
    public Integer getAllKnowledgeCatalogCount() throws HibernateException {
        String hql = " select count(*) from KnowledgeCatalogBase where isDel=0";
        Query query = session.createQuery(hql);
        return ((Number) query.uniqueResult()).intValue();
    }

    /**
     * Counts every catalog row, whatever its isDel value.
     */
    public Integer getAllKnowledgeCatalogHaveDelCount() throws HibernateException {
        String hql = " select count(*) from KnowledgeCatalogBase";
        Query query = session.createQuery(hql);
        return ((Number) query.uniqueResult()).intValue();
    }

    /**
     * Roots are rows whose parentId is the literal '-1'. When userId is not blank, only roots
     * whose owner text contains userId as a substring are kept. A null, empty or whitespace userId
     * returns every root.
     */
    public List<KnowledgeCatalogBase> getRootKnowledgeCatalogs(String userId) throws HibernateException {
        StringBuffer hql = new StringBuffer("from KnowledgeCatalogBase where parentId='-1' and isDel =0");
        if (StringUtils.isNotBlank(userId)) {
            // The clause and its parameter binding are guarded by the same isNotBlank test.
            // Hibernate rejects binding a named parameter that does not appear in the query, so
            // the two tests must stay in step.
            hql.append(" and owner like :owner");
        }
        // The order by clause must come after the optional owner condition, which is why it is
        // appended only after the if block.
        hql.append(" order by findex asc");
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotBlank(userId)) {
            query.setString("owner", "%" + userId + "%");
        }
        return query.list();
    }

    /**
     * Returns all catalogs with isDel=0 as one flat list in findex order. Parent and child links
     * are left in parentId for the caller to follow.
     */
    public List<KnowledgeCatalogBase> getKnowledgeCatalogs() throws HibernateException {
        String hql = " from KnowledgeCatalogBase where isDel =0 order by findex asc";
        Query query = session.createQuery(hql);
        return query.list();
    }

    /**
     * Reads the list and takes the first element rather than calling uniqueResult. A duplicate fid
     * therefore returns one row instead of throwing, and no match returns null.
     */
    public KnowledgeCatalogBase getCatalogBaseById(String fid) throws HibernateException {
        String hql = " from KnowledgeCatalogBase where isDel=0 and fid =:fid";
        Query query = session.createQuery(hql);
        query.setString("fid", fid);
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (KnowledgeCatalogBase) list.get(0);
        }
        return null;
    }

    /**
     * Returns direct children only, with isDel=0, in ascending findex order. Grandchildren need a
     * further call per child.
     */
    public List<KnowledgeCatalogBase> getChildrenCatalogBase(String parentId) throws HibernateException {
        String hql = " from KnowledgeCatalogBase where parentId =:parentId and isDel =0 order by findex asc";
        Query query = session.createQuery(hql);
        query.setString("parentId", parentId);
        return query.list();
    }

    /**
     * Lists favorite folders under a parent, with no isDel condition. sort must be non-null; its
     * name and type are placed into the HQL text as they are. For example, "findex" and "asc" give
     * "order by findex asc".
     */
    public List<ArticleFavoriteBase> getChildrenArticleFavorite(String parentId, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleFavoriteBase where parentId =:parentId");
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        query.setString("parentId", parentId);
        return query.list();
    }

    /**
     * Same filter as the one-argument overload, but the order comes from sort instead of findex.
     * The sort name must be a property of KnowledgeCatalogBase.
     */
    public List<KnowledgeCatalogBase> getChildrenCatalogBase(String parentId, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from KnowledgeCatalogBase where parentId =:parentId and isDel =0");
        hql.append(" order by ");
        hql.append(sort.getSortName());
        hql.append(" ");
        hql.append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        query.setString("parentId", parentId);
        return query.list();
    }

    /**
     * Paged form. setFirstResult takes a zero-based offset and setMaxResults a page size. For
     * example, startRow 20 and maxRow 10 return rows 21 to 30 of the sorted result.
     */
    public List<KnowledgeCatalogBase> getChildrenCatalogBase(String parentId, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from KnowledgeCatalogBase where parentId =:parentId and isDel =0");
        hql.append(" order by ");
        hql.append(sort.getSortName());
        hql.append(" ");
        hql.append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        query.setString("parentId", parentId);
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Count partner of the paged child listing. A null aggregate gives 0, and parsing toString
     * accepts whichever Number type Hibernate returns for count.
     */
    public int getChildrenCatalogBaseCount(String parentId) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from KnowledgeCatalogBase where parentId =:parentId and isDel =0");
        Query query = session.createQuery(hql.toString());
        query.setString("parentId", parentId);
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Keeps recommended articles with state=1 and isDel=0 that are linked, through ArticleCatalog,
     * to a catalog that has an ftype=1 rights row with isAll=0 whose userIds is null or does not
     * contain userId.
     */
    public List<ArticleBase> getRecommenedArticles(String catalogId, String userId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where isRecommend=1 and state=1 and isDel=0 and fid in (select articleId from ArticleCatalog");
        hql.append(" where catalogId in (select catalogId from");
        hql.append(" KnowledgeCatalogRights where ftype=1");
        // Containment is a substring test on the userIds text. The pattern is userId wrapped in %
        // on both sides.
        hql.append(" and isAll=0 and (userIds is null or userIds not like :userId))");
        // Appended after the rights subquery has closed. It therefore restricts the ArticleCatalog
        // rows, limiting results to articles linked to this one catalog.
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" and catalogId=:catalogId");
        }
        // This parenthesis closes the ArticleCatalog subquery, so the fname condition that follows
        // applies to ArticleBase itself.
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        // With a catalogId, fid is added as a tie-breaker. For example, sort deployDate/desc with
        // catalogId "c1" gives "order by deployDate desc,fid desc"; without catalogId it gives
        // "order by deployDate desc".
        hql.append(" order by ").append(sort.getSortName());
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" ").append(sort.getSortType()).append(",fid ");
        } else {
            hql.append(" ");
        }
        hql.append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        // userId is always bound because the rights subquery always uses it. A null userId is
        // concatenated by Java as the pattern "%null%".
        query.setString("userId", "%" + userId + "%");
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        // Paging is applied after sorting, so a page is stable only as long as the sort keys are.
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Recommended articles with state=1 and isDel=0 that were collected into a favorite folder.
     * favoriteId matches catalogId when one is given; otherwise any article collected by anyone
     * qualifies. No rights subquery applies here.
     */
    public List<ArticleBase> getFavoriteRecommenedArticles(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where isRecommend=1 and state=1 and isDel=0 and fid in (select articleId from ArticleCollector");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where favoriteId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Count partner of getFavoriteRecommenedArticles. The distinct inside the IN subquery does not
     * change which fids match, so the count agrees with the list.
     */
    public int getFavoriteRecommenedArticlesCount(String catalogId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isRecommend=1 and state=1 and isDel=0 and fid in (select distinct articleId from ArticleCollector");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where favoriteId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Count partner of getRecommenedArticles, with the same rights subquery and catalogId
     * placement. It has no ordering, so the fid tie-breaker there does not matter here.
     */
    public int getRecommenedArticlesCount(String catalogId, String userId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isRecommend=1 and state=1 and isDel=0 and fid in (select distinct articleId from ArticleCatalog");
        hql.append(" where catalogId in (select catalogId from KnowledgeCatalogRights where ftype=1 and isAll=0 and (userIds is null or userIds not like :userId))");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" and catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Recommended articles written by one user, bound by position. The searchName pattern takes
     * index 1 only when its clause was appended. A null sort leaves the order to the database.
     */
    public List<ArticleBase> getRecommenedArticlesByUser(String userId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where isRecommend=1 and state=1 and isDel=0 and userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        if (sort != null) {
            hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        }
        Query query = session.createQuery(hql.toString());
        // Positional indices follow the order of the ? marks in the built string, so a new
        // condition must be inserted in step with its setString index.
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Count partner of getRecommenedArticlesByUser, using the same positional binding scheme.
     */
    public int getRecommenedArticlesCountByUser(String userId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isRecommend=1 and state=1 and isDel=0 and userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        Query query = session.createQuery(hql.toString());
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Counts isTop=1 articles with state=1 and isDel=0 that pass the same ftype=1 rights subquery
     * as getRecommenedArticles. An optional catalogId restricts the ArticleCatalog rows.
     */
    public int getTopArticlesCount(String catalogId, String userId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("");
        hql.append("select count(fid) from ArticleBase");
        hql.append(" where isTop=1 and state=1 and isDel=0 and fid in (select distinct articleId from ArticleCatalog");
        hql.append(" where catalogId in (select catalogId from");
        hql.append(" KnowledgeCatalogRights where ftype=1");
        hql.append(" and isAll=0 and (userIds is null or userIds not like :userId))");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" and catalogId=:catalogId");
        }
        // Closes the ArticleCatalog subquery, so the name filter after it applies to ArticleBase.
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * List partner of getTopArticlesCount with the same where clause. Unlike
     * getRecommenedArticles, no fid tie-breaker is added to the ordering.
     */
    public List<ArticleBase> getTopArticles(String catalogId, String userId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where isTop=1 and state=1 and isDel=0 and fid in (select distinct articleId from ArticleCatalog");
        hql.append(" where catalogId in (select catalogId from");
        hql.append(" KnowledgeCatalogRights where ftype=1");
        hql.append(" and isAll=0 and (userIds is null or userIds not like :userId))");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" and catalogId=:catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Counts one user's isTop=1 articles with state=1 and isDel=0, optionally filtered by name,
     * using positional parameters.
     */
    public int getTopArticlesCountByUser(String userId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isTop=1 and state=1 and isDel=0 and userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        Query query = session.createQuery(hql.toString());
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * List partner of getTopArticlesCountByUser. sort may be null, in which case no order by is
     * added.
     */
    public List<ArticleBase> getTopArticlesByUser(String userId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where isTop=1 and state=1 and isDel=0 and userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        if (sort != null) {
            hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        }
        Query query = session.createQuery(hql.toString());
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Recommended articles with state=1 linked to any catalog, or to the given one. There is no
     * isDel condition and no rights subquery, so every such row is returned.
     */
    public List<ArticleBase> getRecommenedArticlesHaveDel(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where isRecommend=1 and state=1 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Count partner of getRecommenedArticlesHaveDel with the identical where clause.
     */
    public int getRecommenedArticlesHaveDelCount(String catalogId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isRecommend=1 and state=1 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Counts isTop=1, state=1 articles linked to any catalog or to the given one, regardless of
     * isDel and rights.
     */
    public int getTopArticlesHaveDelCount(String catalogId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isTop=1 and state=1 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * List partner of getTopArticlesHaveDelCount. sort must be non-null.
     */
    public List<ArticleBase> getTopArticlesHaveDel(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where isTop=1 and state=1 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Counts top articles with isDel=0 collected into the given favorite folder. With no
     * catalogId, any collected top article counts.
     */
    public int getFavoriteTopArticlesCount(String catalogId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isTop=1 and state=1 and isDel=0 and fid in (select distinct articleId from ArticleCollector");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where favoriteId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * List partner of getFavoriteTopArticlesCount. It applies the same filters, then sorting and
     * paging.
     */
    public List<ArticleBase> getFavoriteTopArticles(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where isTop=1 and state=1 and isDel=0 and fid in (select distinct articleId from ArticleCollector");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where favoriteId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Articles with state=1 linked to any catalog, or to one catalog, optionally matched by name.
     * isDel is not checked and no rights apply.
     */
    public List<ArticleBase> searchCatalogArticlesHaveDel(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where state=1 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Count partner of searchCatalogArticlesHaveDel with the same where clause.
     */
    public int searchCatalogArticleHaveDelCount(String catalogId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where state=1 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Unlike its count partner, catalogId is always bound here and is not optional.
     */
    public List<ArticleBase> getCatalogArticlesHaveDel(String catalogId, Sort sort, int startRow, int maxRow) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase ");
        hql.append(" where state=1 and fid in (select distinct articleId from ArticleCatalog where catalogId =:catalogId) ");
        hql.append(" order by ");
        hql.append(sort.getSortName());
        hql.append(" ");
        hql.append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        query.setString("catalogId", catalogId);
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }
    
    /**
     * With an empty catalogId the where clause is dropped inside the subquery, so this counts
     * state=1 articles linked to any catalog at all.
     */
    public int getCatalogArticlesHaveDelCount(String catalogId) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where state=1 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Every article with state=1 and isDel=0, newest deployDate first, with no paging.
     */
    public List<ArticleBase> getAllArticles() throws HibernateException {
        String hql = " from ArticleBase where state=1 and isDel=0 order by deployDate desc";
        Query query = session.createQuery(hql);
        return query.list();
    }

    /**
     * Same set as getAllArticles, ordered by browsecount, highest first.
     */
    public List<ArticleBase> getBrowseArticles() throws HibernateException {
        String hql = " from ArticleBase where state=1 and isDel=0 order by browsecount desc";
        Query query = session.createQuery(hql);
        return query.list();
    }

    public List<ArticleBase> getScoreArticles(String userId) throws HibernateException {
    	// The ftype=1 rights subquery is written inline here. The outer extra parenthesis around
    	// the fid condition does not change the result.
    	StringBuffer hql = new StringBuffer(" from ArticleBase where state=1 and isDel=0 and (fid in (select distinct articleId from ArticleCatalog where catalogId in (select catalogId from KnowledgeCatalogRights where ftype=1 and isAll=0 and (userIds is null or userIds not like :userId))))");
    	hql.append(" order by averagescore desc");
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        return query.list();
    }
    
    /**
     * Paged ArticleScore rows across all articles, latest commentDate first.
     */
    public List<ArticleScore> getArticleContent(int startRow, int maxRow) throws HibernateException {
        String hql = "from ArticleScore order by commentDate desc";
        Query query = session.createQuery(hql);
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }
    
    /**
     * sortName and sortType are inserted into the HQL as given. For example, "commentDate" and
     * "desc" give "order by commentDate desc".
     */
    public List<ArticleScore> getArticleContent(String articleId, String sortName, String sortType) throws HibernateException {
    	StringBuffer hql = new StringBuffer("from ArticleScore");
    	hql.append(" where articleId=:articleId");
    	hql.append(" order by ").append(sortName).append(" ").append(sortType);
        Query query = session.createQuery(hql.toString());
        query.setString("articleId", articleId);
        return query.list();
    }
    
    /**
     * Visible articles of one catalog in deployDate order, newest first, with no paging and no
     * rights check.
     */
    public List<ArticleBase> getCatalogArticles(String catalogId) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase ");
        hql.append(" where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCatalog where catalogId =:catalogId) ");
        hql.append(" order by deployDate desc");
        Query query = session.createQuery(hql.toString());
        query.setString("catalogId", catalogId);
        return query.list();
    }
    
    /**
     * Articles with state=1 and isDel=0 collected into the given favorite folder. There is no
     * order by, so the database decides the order.
     */
    public List<ArticleBase> getFavoriteArticles(String catalogId) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase ");
        hql.append(" where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCollector where favoriteId =:catalogId) ");
        Query query = session.createQuery(hql.toString());
        query.setString("catalogId", catalogId);
        return query.list();
    }
    
    /**
     * Adds an optional fname substring filter to the folder listing. The name parameter is bound
     * only when its clause exists.
     */
    public List<ArticleBase> getFavoriteArticles(String catalogId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase ");
        hql.append(" where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCollector where favoriteId =:catalogId) ");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        query.setString("catalogId", catalogId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        return query.list();
    }
    
    /**
     * Paged and sorted form of the folder listing. sort must be non-null.
     */
    public List<ArticleBase> getFavoriteArticles(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase ");
        hql.append(" where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCollector where favoriteId =:catalogId) ");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        query.setString("catalogId", catalogId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }
    
    /**
     * Articles with state=1 and isDel=0 linked to any catalog or to the given one. Unlike the
     * UserPower methods, no rights subquery is applied.
     */
    public List<ArticleBase> searchCatalogArticles(String catalogId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer("from ArticleBase where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }
    
    /**
     * Count partner of searchCatalogArticles with the same where clause.
     */
    public int searchCatalogArticleCount(String catalogId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCatalog");
        if (StringUtils.isNotEmpty(catalogId)) {
            hql.append(" where catalogId = :catalogId");
        }
        hql.append(")");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }
    
    /**
     * Count partner of getCatalogArticles. catalogId is required and is bound positionally.
     */
    public int getCatalogArticlesCount(String catalogId) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCatalog where catalogId =?)");
        Query query = session.createQuery(hql.toString());
        query.setString(0, catalogId);
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }
    
    /**
     * The fname condition is appended after the subquery's closing parenthesis, so it filters
     * ArticleBase. Its ? takes index 1.
     */
    public int getFavoriteArticlesCount(String catalogId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCollector where favoriteId =?)");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        Query query = session.createQuery(hql.toString());
        query.setString(0, catalogId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }
    
    /**
     * Sorted, unpaged form of getCatalogArticles.
     */
    public List<ArticleBase> getCatalogArticles(String catalogId, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase ");
        hql.append(" where state=1 and isDel=0 and fid in (select distinct articleId from ArticleCatalog where catalogId =:catalogId) ");
        hql.append(" order by ");
        hql.append(sort.getSortName());
        hql.append(" ");
        hql.append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        query.setString("catalogId", catalogId);
        return query.list();
    }

    /**
     * Looks up by fid with no state or isDel condition and returns a list. It holds one element
     * for a match and is empty for none.
     */
    public List<ArticleBase> getArticleById(String fid) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase");
        hql.append(" where fid =:fid");
        Query query = session.createQuery(hql.toString());
        query.setString("fid", fid);
        return query.list();
    }
    
    /**
     * Unlike getCatalogBaseById, rows with any isDel value are returned here.
     */
    public List<KnowledgeCatalogBase> getCatalogById(String fid) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from KnowledgeCatalogBase");
        hql.append(" where fid =:fid");
        Query query = session.createQuery(hql.toString());
        query.setString("fid", fid);
        return query.list();
    }

    /**
     * Matches the search text against memo, not fname, as a substring. A null searchName becomes
     * the pattern "%null%".
     */
    public List<ArticleBase> searchArticles(String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase ");
        hql.append(" where state=1 and isDel=0 and memo like :searchName order by deployDate desc");
        Query query = session.createQuery(hql.toString());
        query.setString("searchName", "%" + searchName + "%");
        return query.list();
    }

    /**
     * Every subscription row, unfiltered and unordered.
     */
    public List<ArticleSubscriptor> getArticleSubscriptors() throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleSubscriptor ");
        Query query = session.createQuery(hql.toString());
        return query.list();
    }
    
    public List<ArticleSubscriptor> getArticleSubscriptors(String subscriptorUserId, String userId) throws Exception {
    	// The constant 1=1 condition lets each optional filter begin with "and". When both
    	// arguments are blank, the query returns every row.
    	StringBuffer hql = new StringBuffer("from ArticleSubscriptor where 1=1");
    	if(StringUtils.isNotBlank(subscriptorUserId)) {
    		hql.append(" and subscriptorUserId=:subscriptorUserId");
    	}
    	if(StringUtils.isNotBlank(userId)) {
    		hql.append(" and userId=:userId");
    	}
        Query query = session.createQuery(hql.toString());
        if (StringUtils.isNotBlank(subscriptorUserId)) {
            query.setString("subscriptorUserId", subscriptorUserId);
        }
        if (StringUtils.isNotBlank(userId)) {
            query.setString("userId", userId);
        }
        List list = query.list();
        return list;
    }
    
    /**
     * Counts the rows whose subscriptorUserId equals the argument.
     */
    public int getArticleSubscriptorCount(String subscriptorUserId) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(*) from ArticleSubscriptor where subscriptorUserId=?");
        Query query = session.createQuery(hql.toString());
        query.setString(0, subscriptorUserId);
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }
    
    /**
     * Counts the ArticleCollector rows for one article, meaning how many times it has been
     * collected.
     */
    public int getArticleCollectorCount(String articleId){
    	StringBuffer hql = new StringBuffer("select count(fid) from ArticleCollector where articleid=?");
     	Query query = session.createQuery(hql.toString());
     	query.setString(0, articleId);
     	Object o = query.uniqueResult();
     	if (o != null) {
     		return Integer.parseInt(o.toString());
     	}
     	return 0;
    }
    /**
     * Counts the ArticleScore rows recorded for one article.
     */
    public int getArticleAnswerCount(String articleId){
    	StringBuffer hql = new StringBuffer("select count(fid) from ArticleScore where articleid=?");
        Query query = session.createQuery(hql.toString());
        query.setString(0, articleId);
     	Object o = query.uniqueResult();
     	if (o != null) {
     		return Integer.parseInt(o.toString());
     	}
     	return 0;
    }
    
    
    /**
     * One user's own articles with state=1 and isDel=0. The name filter is optional, and a null
     * sort returns rows in database order.
     */
    public List<ArticleBase> getMyArticles(String userId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
        StringBuffer hql = new StringBuffer(" from ArticleBase where state=1 and isDel=0 and userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        if (sort != null) {
        	hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        }
        Query query = session.createQuery(hql.toString());
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }
    
    /**
     * Returns only fid and fname of one user's articles, in the same order the article list would
     * use, so a caller can find neighbours.
     */
    public List<ArticleBase> getMyArticlesNextOrPrev(String userId, String searchName, int startRow, int maxRow, Sort sort) throws HibernateException {
    	// Two join variants allow ordering by the number of related rows. collectorSet is used for
    	// storeCount and articleScoreSet for answerCount. The left join keeps articles that have
    	// no related rows, which count as 0.
    	String select_subscriptionCount = "select artb.fid,artb.fname from ArticleBase artb left join artb.collectorSet artc ";
        String orderBy_subscriptionCount=" group by  artb.fid,artb.fname order by  count(artc.articleId) ";
        String select_answerCount = "select artb.fid,artb.fname from ArticleBase artb left join artb.articleScoreSet artc  ";
        String orderBy_answerCount=" group by  artb.fid,artb.fname order by  count(artc.articleId) ";
        StringBuffer hql =new StringBuffer();
        // The select is chosen by sort name. answerCount and storeCount need a join, and any other
        // name reads ArticleBase alone.
        if (sort != null && StringUtils.equals(sort.getSortName(), "answerCount")) {
        	hql.append(select_answerCount);
        }else if(sort != null && StringUtils.equals(sort.getSortName(), "storeCount")){
        	hql.append(select_subscriptionCount);
        }else{
        	hql.append("select artb.fid,artb.fname from ArticleBase artb ");
        }
    	// Conditions use the artb alias because the join brings in a second entity.
    	hql.append( " where artb.state=1 and artb.isDel=0 and artb.userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and artb.fname like ?");
        }
        // For storeCount and answerCount, group by fid and fname so that count() can order the
        // rows. For example, storeCount/desc gives "... group by artb.fid,artb.fname order by
        // count(artc.articleId) desc".
        if (sort != null && StringUtils.equals(sort.getSortName(), "storeCount")){
            hql.append(orderBy_subscriptionCount).append(sort.getSortType());
        }else if (sort != null && StringUtils.equals(sort.getSortName(), "score")){
            hql.append(" order by ").append("artb.averagescore").append(" ").append(sort.getSortType());
        }else if (sort != null && StringUtils.equals(sort.getSortName(), "answerCount")){
            hql.append(orderBy_answerCount).append(" ").append(sort.getSortType());
        }else if (sort != null){
        	hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        }
        Query query = session.createQuery(hql.toString());
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        
        // Each row is an Object[] holding {fid, fname}. It becomes a fresh ArticleBase with only
        // those two fields set, and a null column becomes "".
        List  list =query.list();
        Iterator iterator =list.iterator();
        Object[] obj =null;
        List<ArticleBase> listArticle =new ArrayList();
        ArticleBase articleBase= null;
        while (iterator.hasNext()) {
        	articleBase=new ArticleBase();
            obj=(Object[]) iterator.next();
            articleBase.setFid(obj[0] == null ? "" : obj[0].toString());
            articleBase.setFname(obj[1] == null ? "" : obj[1].toString());
            listArticle.add(articleBase);
         }
        return listArticle;
    }
    
    
    
    /**
     * Count partner of getMyArticles, using the same positional binding.
     */
    public int getMyArticlesCount(String userId, String searchName) throws HibernateException {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where state=1 and isDel=0 and userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        Query query = session.createQuery(hql.toString());
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Returns the highest findex among the non-deleted children of parentId. With no such children
     * max() yields null, which returns 0. For example, children with findex 1, 2 and 5 give 5.
     */
    public int getMaxIndexCatalog(String parentId) {
        String hql = "select max(findex) from KnowledgeCatalogBase where isDel=0 and parentId=?";
        Query query = session.createQuery(hql);
        query.setString(0, parentId);
        Object result = query.uniqueResult();
        if (result != null) {
            return Integer.parseInt(result.toString());
        }
        return 0;
    }

    /**
     * Same as getMaxIndexCatalog for favorite folders, but without any isDel condition.
     */
    public int getMaxIndexArticleFavorite(String parentId) {
        String hql = "select max(findex) from ArticleFavoriteBase where parentId=?";
        Query query = session.createQuery(hql);
        query.setString(0, parentId);
        Object result = query.uniqueResult();
        if (result != null) {
            return Integer.parseInt(result.toString());
        }
        return 0;
    }

    /**
     * Hands the object to session.update, so it is written when the session flushes.
     */
    public void update(Object obj) {
        session.update(obj);
    }

    /**
     * Catalogs the user may use under ftype=2, either through isAll=1 or through userIds
     * containing userId. This is the include form of the test, the reverse of the ftype=1 exclude
     * form used by the article queries.
     */
    public List<KnowledgeCatalogBase> getWriteCatalogByUser(String userId) {
        StringBuffer hql = new StringBuffer("from KnowledgeCatalogBase")
                .append(" where isDel=0 and fid in (select catalogId from")
                .append(" KnowledgeCatalogRights where ftype=2")
                .append(" and (isAll=1 or userIds like :userId)) order by findex asc");
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        return query.list();
    }

    /**
     * Accessories whose relateId equals the article id, in no particular order.
     */
    public List<AccessoryBase> getAccessoryByArticle(String articleId) {
        String hql = "from AccessoryBase where relateId = ?";
        Query query = session.createQuery(hql);
        query.setString(0, articleId);
        return query.list();
    }

    /**
     * Passes the new object to session.save; the insert happens when the session flushes.
     */
    public void save(Object o) {
        session.save(o);
    }

    /**
     * session.saveOrUpdate chooses between insert and update based on whether Hibernate treats the
     * object as new.
     */
    public void saveOrUpdate(Object o) {
        session.saveOrUpdate(o);
    }

    /**
     * The argument order differs from the ? order. userId is bound to index 0 and
     * subscriptorUserId to index 1, matching the HQL text. The first match is returned, or null if
     * there is none.
     */
    public ArticleSubscriptor getArticleSubscriptor(String subscriptorUserId, String userId) throws Exception {
        String hql = "from ArticleSubscriptor where userId=? and subscriptorUserId=?";
        Query query = session.createQuery(hql);
        query.setString(0, userId);
        query.setString(1, subscriptorUserId);
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (ArticleSubscriptor) list.get(0);
        }
        return null;
    }

    /**
     * All subscriptions whose userId matches, as a list.
     */
    public List<ArticleSubscriptor> getArticleSubscriptor(String userId) throws Exception{
        String hql = "from ArticleSubscriptor where userId=?";
        Query query = session.createQuery(hql);
        query.setString(0, userId);
        List list = query.list();
        return list;
    }

    /**
     * The first ArticleScore for this article and user pair, or null if the pair has none.
     */
    public ArticleScore getArticleScore(String articleId, String userId) throws Exception {
        String hql = "from ArticleScore where articleId=? and userId=?";
        Query query = session.createQuery(hql);
        query.setString(0, articleId);
        query.setString(1, userId);
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (ArticleScore) list.get(0);
        }
        return null;
    }

    /**
     * The first ArticleCollector for this article and user, or null. If several rows exist, only
     * one is returned.
     */
    public ArticleCollector getArticleCollector(String articleId, String userId) throws Exception {
        String hql = "from ArticleCollector where articleId=? and userId=?";
        Query query = session.createQuery(hql);
        query.setString(0, articleId);
        query.setString(1, userId);
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (ArticleCollector) list.get(0);
        }
        return null;
    }

    /**
     * The user's root favorite folder is the row with parentId '-1'. If several roots exist the
     * first is returned; with none it returns null.
     */
    public ArticleFavoriteBase getRootArticleFavoriteBase(String userId) throws Exception {
        String hql = "from ArticleFavoriteBase where userId=? and parentId='-1'";
        Query query = session.createQuery(hql);
        query.setString(0, userId);
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (ArticleFavoriteBase) list.get(0);
        }
        return null;
    }

    /**
     * Favorite folders of one user directly under parentId.
     */
    public List<ArticleFavoriteBase> getArticleFavoriteBase(String userId,String parentId) throws Exception {
        String hql = "from ArticleFavoriteBase where userId=? and parentId=?";
        Query query = session.createQuery(hql);
        query.setString(0, userId);
        query.setString(1, parentId);
        List list = query.list();
        return list;
    }

    /**
     * Counts one user's articles with state 0 or 2, with no isDel condition. The count Number is
     * converted with intValue rather than by parsing text.
     */
    public int getArticleDraftCount(String userId, String searchName) {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where (state=0 or state=2) and userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        Query query = session.createQuery(hql.toString());
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return ((Number) o).intValue();
        }
        return 0;
    }

    /**
     * List partner of getArticleDraftCount. sort must be non-null.
     */
    public List<ArticleBase> getArticleDraft(String userId, String searchName, int startRow, int maxRow, Sort sort) {
        StringBuffer hql = new StringBuffer("from ArticleBase where (state=0 or state=2) and userId=?");
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like ?");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        Query query = session.createQuery(hql.toString());
        query.setString(0, userId);
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString(1, "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * rigthsType 1 takes the exclude form (isAll=0 and userIds null or not containing userId). Any
     * other value is appended as a number into the include form. For example, 2 gives "ftype=2 and
     * (isAll=1 or userIds like :userId))". No order by is applied.
     */
    public List<KnowledgeCatalogBase> getKnowledgeCatalogByRigths(String userId, int rigthsType) {
        StringBuffer hql = new StringBuffer("from KnowledgeCatalogBase where isDel=0 and fid in (select catalogId from KnowledgeCatalogRights where ");
        if (rigthsType == 1) {
            hql.append(" ftype=1 and isAll=0 and (userIds is null or userIds not like :userId))");
        } else {
            hql.append(" ftype=").append(rigthsType).append(" and (isAll=1 or userIds like :userId))");
        }
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        return query.list();
    }

    public List<ArticleBase> getSubscriptionArticle(String userId, String subscriptionUserId, String searchName, int startRow, int maxRow, Sort sort) {
        // The rights subquery nests inside a KnowledgeCatalogBase subquery, which nests inside an
        // ArticleCatalog subquery.
        StringBuffer hql = new StringBuffer("from ArticleBase where isDel=0 and state=1 and fid in (select distinct articleId from ArticleCatalog where catalogId in (select fid from KnowledgeCatalogBase where isDel=0 and catalogId in (");
        StringBuffer rightsHql = new StringBuffer("select catalogId from KnowledgeCatalogRights where ftype=1 and isAll=0 and (userIds is null or userIds not like :likeUserId))");
        // After this call the KnowledgeCatalogBase subquery is closed, but the ArticleCatalog one
        // is still open.
        hql.append(rightsHql.toString()).append(")");
        // With no subscriptionUserId, authors come from the ArticleSubscriptor rows of the current
        // userId, through their subscriptorUserId column. Otherwise one author is matched
        // directly.
        if (StringUtils.isEmpty(subscriptionUserId)) {
            StringBuffer subscritptorHql = new StringBuffer("select subscriptorUserId from ArticleSubscriptor where userId=:userId");
            hql.append(" and userId in (").append(subscritptorHql.toString()).append(")");
        } else {
            hql.append(" and userId=:subscriptionUserId");
        }
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        // This parenthesis closes the ArticleCatalog subquery. The author and name conditions
        // above therefore sit inside it, not on ArticleBase.
        hql.append(")");
        if (sort != null) {
            hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        }
        Query query = session.createQuery(hql.toString());
        // likeUserId is always bound, and exactly one of userId or subscriptionUserId is bound,
        // following the same isEmpty test used while building the string.
        query.setString("likeUserId", "%" + userId + "%");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            query.setString("userId", userId);
        } else {
            query.setString("subscriptionUserId", subscriptionUserId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }
    
    /**
     * Same filters as getSubscriptionArticle, but returns only fid and fname, ordered as the
     * subscription list would be.
     */
    public List<ArticleBase> getNextOrPrevArticle(String userId, String subscriptionUserId, String searchName, int startRow, int maxRow, Sort sort){
    	String select_subscriptionCount = "select artb.fid,artb.fname from ArticleBase artb left join artb.collectorSet artc ";
        String orderBy_subscriptionCount=" group by  artb.fid,artb.fname order by  count(artc.articleId) ";
        StringBuffer hql =new StringBuffer();
        // The sort name subscriptionCount joins collectorSet, so the rows can be grouped and
        // ordered by how many collector rows each article has.
        if (sort != null && StringUtils.equals(sort.getSortName(), "subscriptionCount")){
        	hql.append(select_subscriptionCount);
        }else{
        	hql.append("select artb.fid,artb.fname from ArticleBase artb ");
        }
        hql.append("where artb.isDel=0 and artb.state=1 and artb.fid in (select distinct articleId from ArticleCatalog where catalogId in (select fid from KnowledgeCatalogBase where isDel=0 and catalogId in (");
        StringBuffer rightsHql = new StringBuffer("select catalogId from KnowledgeCatalogRights where ftype=1 and isAll=0 and (userIds is null or userIds not like :likeUserId))");
        hql.append(rightsHql.toString()).append(")");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            StringBuffer subscritptorHql = new StringBuffer("select subscriptorUserId from ArticleSubscriptor where userId=:userId");
            hql.append(" and artb.userId in (").append(subscritptorHql.toString()).append(")");
        } else {
            hql.append(" and userId=:subscriptionUserId");
        }
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(")");
        // subscriptionCount orders by the collector count and score orders by artb.averagescore.
        // Any other name is inserted as given, and a null sort adds no ordering.
        if (sort != null && StringUtils.equals(sort.getSortName(), "subscriptionCount")){
        	 hql.append(orderBy_subscriptionCount).append(sort.getSortType());
        }else if (sort != null && StringUtils.equals(sort.getSortName(), "score")){
        	hql.append(" order by ").append("artb.averagescore").append(" ").append(sort.getSortType());
        }else if (sort != null){
        	hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        }
        Query query = session.createQuery(hql.toString());
        query.setString("likeUserId", "%" + userId + "%");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            query.setString("userId", userId);
        } else {
            query.setString("subscriptionUserId", subscriptionUserId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
    	
    	// Each row is an Object[] holding {fid, fname}. It is copied into a bare ArticleBase, and
    	// a null column becomes "".
    	List  list = query.list();
        Iterator iterator = list.iterator();
        Object[] obj =null;
        List<ArticleBase> listArticle = new ArrayList();
        ArticleBase articleBase=null;
        while (iterator.hasNext() ){
        	articleBase=new ArticleBase();
            obj=(Object[]) iterator.next();
            articleBase.setFid(obj[0] == null ? "" : obj[0].toString());
            articleBase.setFname(obj[1] == null ? "" : obj[1].toString());
            listArticle.add(articleBase);
         }
        
        return listArticle;
        
    }

    /**
     * Count partner of getSubscriptionArticle. The extra parentheses in the rights text and the
     * "))" leave the subqueries nested exactly as in the list method.
     */
    public int getSubscriptionArticleCount(String userId, String subscriptionUserId, String searchName) {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isDel=0 and state=1 and fid in (select distinct articleId from ArticleCatalog where catalogId in (select fid from KnowledgeCatalogBase where isDel=0 and catalogId in (");
        StringBuffer rightsHql = new StringBuffer("select catalogId from KnowledgeCatalogRights where ftype=1 and isAll=0 and ((userIds is null) or (userIds not like :likeUserId))");
        hql.append(rightsHql.toString()).append("))");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            StringBuffer subscritptorHql = new StringBuffer("select subscriptorUserId from ArticleSubscriptor where userId=:userId");
            hql.append(" and userId in (").append(subscritptorHql.toString()).append(")");
        } else {
            hql.append(" and userId=:subscriptionUserId");
        }
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        hql.append(")");
        Query query = session.createQuery(hql.toString());
        query.setString("likeUserId", "%" + userId + "%");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            query.setString("userId", userId);
        } else {
            query.setString("subscriptionUserId", subscriptionUserId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    public List<ArticleBase> filterSubscriptionArticle(String userId, String subscriptionUserId, String filterType, String searchName, int startRow, int maxRow, Sort sort) {
        // The catalog test is an OR of two sets. It admits catalogs with isDel=0 whose owner
        // contains userId, and catalogs that pass the ftype=1 rights test.
        StringBuffer hql = new StringBuffer("from ArticleBase where isDel=0 and state=1 and fid in (select distinct articleId from ArticleCatalog where catalogId in (select fid from KnowledgeCatalogBase where isDel=0 and owner like :likeUserId) or catalogId in (");
        StringBuffer rightsHql = new StringBuffer("select catalogId from KnowledgeCatalogRights where ftype=1 and isAll=0 and ((userIds is null) or (userIds not like :likeUserId))");
        // The "))" closes both the rights subquery and the ArticleCatalog subquery. The author,
        // name and filterType conditions that follow apply to ArticleBase.
        hql.append(rightsHql.toString()).append("))");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            StringBuffer subscritptorHql = new StringBuffer("select subscriptorUserId from ArticleSubscriptor where userId=:userId");
            hql.append(" and userId in (").append(subscritptorHql.toString()).append(")");
        } else {
            hql.append(" and userId=:subscriptionUserId");
        }
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        // filterType is compared ignoring case. recommend adds isRecommend=1, top adds isTop=1,
        // and any other value, including null, adds nothing.
        if (StringUtils.equalsIgnoreCase(filterType, "recommend")) {
            hql.append(" and isRecommend=1");
        } else if (StringUtils.equalsIgnoreCase(filterType, "top")) {
            hql.append(" and isTop=1");
        }
        if (sort != null) {
            hql.append(" order by ").append(sort.getSortName()).append(" ").append(sort.getSortType());
        }
        Query query = session.createQuery(hql.toString());
        query.setString("likeUserId", "%" + userId + "%");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            query.setString("userId", userId);
        } else {
            query.setString("subscriptionUserId", subscriptionUserId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Count partner of filterSubscriptionArticle. Its rights text has one fewer parenthesis pair,
     * which changes the grouping but not the result.
     */
    public int filterSubscriptionArticleCount(String userId, String subscriptionUserId, String filterType, String searchName) {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where isDel=0 and state=1 and fid in (select distinct articleId from ArticleCatalog where catalogId in (select fid from KnowledgeCatalogBase where isDel=0 and owner like :likeUserId) or catalogId in (");
        StringBuffer rightsHql = new StringBuffer("select catalogId from KnowledgeCatalogRights where ftype=1 and isAll=0 and (userIds is null or userIds not like :likeUserId)");
        hql.append(rightsHql.toString()).append("))");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            StringBuffer subscritptorHql = new StringBuffer("select subscriptorUserId from ArticleSubscriptor where userId=:userId");
            hql.append(" and userId in (").append(subscritptorHql.toString()).append(")");
        } else {
            hql.append(" and userId=:subscriptionUserId");
        }
        if (StringUtils.isNotEmpty(searchName)) {
            hql.append(" and fname like :searchName");
        }
        if (StringUtils.equalsIgnoreCase(filterType, "recommend")) {
            hql.append(" and isRecommend=1");
        } else if (StringUtils.equalsIgnoreCase(filterType, "top")) {
            hql.append(" and isTop=1");
        }
        Query query = session.createQuery(hql.toString());
        query.setString("likeUserId", "%" + userId + "%");
        if (StringUtils.isEmpty(subscriptionUserId)) {
            query.setString("userId", userId);
        } else {
            query.setString("subscriptionUserId", subscriptionUserId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    /**
     * Loads the row by class and id through session.get, then passes it to session.delete.
     */
    public void deleteObj(Class clazz, String fid) {
        session.delete(session.get(clazz, fid));
    }

    /**
     * One article's scores, newest commentDate first, paged by startRow and MaxRow.
     */
    public List<ArticleScore> getArticleScoreList(String articleId, int startRow, int MaxRow) {
        String hql = "from ArticleScore where articleId = ? order by commentDate desc";
        Query query = session.createQuery(hql);
        query.setString(0, articleId);
        query.setFirstResult(startRow);
        query.setMaxResults(MaxRow);
        return query.list();
    }

    /**
     * Count partner of getArticleScoreList.
     */
    public int getArticleScoreListCount(String articleId) {
        String hql = "select count(fid) from ArticleScore where articleId = ?";
        Query query = session.createQuery(hql);
        query.setString(0, articleId);
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return 0;
    }

    public List<ArticleBase> getArticleByUserPower(String userId,String catalogId,String searchName, int startRow, int maxRow, Sort sort) {
        StringBuffer hql = new StringBuffer("from ArticleBase where state=1 and isDel=0");
        hql.append(" and fid in (select distinct articleId from ArticleCatalog")
                .append(" where catalogId in (select catalogId from KnowledgeCatalogRights")
                .append(" where ftype=1 and isAll=0 and (userIds is null or userIds not like :userId)");
        if(StringUtils.isNotEmpty(catalogId)){
            // Because of that, catalogId restricts KnowledgeCatalogRights.catalogId rather than
            // ArticleCatalog. The "))" after it closes the rights subquery and the ArticleCatalog
            // subquery.
            hql.append(" and catalogId=:catalogId");
        }
        hql.append("))");
        if(StringUtils.isNotEmpty(searchName)){
            hql.append(" and fname like :searchName");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ");
        hql.append(sort.getSortType());
        // A fid tie-breaker is added when a catalog is given or the sort is averagescore in any
        // case. For example, averagescore/desc with no catalog gives "order by averagescore
        // desc,fid desc".
        if(StringUtils.isNotEmpty(catalogId) || StringUtils.equalsIgnoreCase(sort.getSortName(), "averagescore")){
            hql.append(",fid ").append(sort.getSortType());
        }

        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Count partner of getArticleByUserPower. It places catalogId inside the rights subquery in
     * the same way, so both methods filter identically.
     */
    public int getArticleCountByUserPower(String userId,String catalogId,String searchName) {
        StringBuffer hql = new StringBuffer("select count(fid) from").append(" ArticleBase where state=1 and isDel=0");
        hql.append(" and fid in (select articleId from ArticleCatalog");
        hql.append(" where catalogId in (select catalogId from");
        hql.append(" KnowledgeCatalogRights where ftype=1");
        hql.append(" and isAll=0 and (userIds is null or userIds not like :userId)");
        if(StringUtils.isNotEmpty(catalogId)){
            hql.append(" and catalogId=:catalogId");
        }
        hql.append("))");
        if(StringUtils.isNotEmpty(searchName)){
            hql.append(" and fname like :searchName");
        }
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }else{
            return 0;
        }
    }

    public List<ArticleBase> filterArticleByUserPower(String userId, String catalogId, String filterType, String searchName, int startRow, int maxRow, Sort sort) {
        StringBuffer hql = new StringBuffer("from ArticleBase where state=1 and isDel=0");
        hql.append(" and fid in (select articleId from ArticleCatalog");
        hql.append(" where catalogId in (select catalogId from");
        hql.append(" KnowledgeCatalogRights where ftype=1");
        // Here the rights subquery is already closed, so catalogId restricts
        // ArticleCatalog.catalogId. This differs from getArticleByUserPower.
        hql.append(" and isAll=0 and (userIds is null or userIds not like :userId))");
        if(StringUtils.isNotEmpty(catalogId)){
            hql.append(" and catalogId=:catalogId");
        }
        hql.append(")");
        if(StringUtils.isNotEmpty(searchName)){
            hql.append(" and fname like :searchName");
        }
        // A case-insensitive filterType of recommend or top adds the matching flag condition. Any
        // other value adds no condition.
        if(StringUtils.equalsIgnoreCase(filterType,"recommend")){
            hql.append(" and isRecommend=1");
        }else if(StringUtils.equalsIgnoreCase(filterType,"top")){
            hql.append(" and isTop=1");
        }
        hql.append(" order by ").append(sort.getSortName()).append(" ");
        hql.append(sort.getSortType());
        // Same tie-breaker rule as getArticleByUserPower: fid is added when catalogId is set or
        // the sort is averagescore.
        if(StringUtils.isNotEmpty(catalogId) || StringUtils.equalsIgnoreCase(sort.getSortName(), "averagescore")){
            hql.append(",fid ").append(sort.getSortType());
        }
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        query.setFirstResult(startRow);
        query.setMaxResults(maxRow);
        return query.list();
    }

    /**
     * Count partner of filterArticleByUserPower, with the same parenthesis placement and
     * filterType handling.
     */
    public int filterArticleCountByUserPower(String userId, String catalogId, String filterType, String searchName) {
        StringBuffer hql = new StringBuffer("select count(fid) from ArticleBase where state=1 and isDel=0");
        hql.append(" and fid in (select articleId from ArticleCatalog");
        hql.append(" where catalogId in (select catalogId from");
        hql.append(" KnowledgeCatalogRights where ftype=1");
        hql.append(" and isAll=0 and (userIds is null or userIds not like :userId))");
        if(StringUtils.isNotEmpty(catalogId)){
            hql.append(" and catalogId=:catalogId");
        }
        hql.append(")");
        if(StringUtils.isNotEmpty(searchName)){
            hql.append(" and fname like :searchName");
        }
        if(StringUtils.equalsIgnoreCase(filterType,"recommend")){
            hql.append(" and isRecommend=1");
        }else if(StringUtils.equalsIgnoreCase(filterType,"top")){
            hql.append(" and isTop=1");
        }
        Query query = session.createQuery(hql.toString());
        query.setString("userId", "%" + userId + "%");
        if (StringUtils.isNotEmpty(catalogId)) {
            query.setString("catalogId", catalogId);
        }
        if (StringUtils.isNotEmpty(searchName)) {
            query.setString("searchName", "%" + searchName + "%");
        }
        Object o = query.uniqueResult();
        if (o != null) {
            return Integer.parseInt(o.toString());
        }else{
            return 0;
        }
    }

    /**
     * Non-deleted catalogs the article is linked to through ArticleCatalog.
     */
    public List<KnowledgeCatalogBase> getCatalogByArticle(String articleId) {
        String hql = "from KnowledgeCatalogBase where isDel=0 and fid in (select catalogId from ArticleCatalog where articleId=?)";
        Query query = session.createQuery(hql);
        query.setString(0, articleId);
        return query.list();
    }

    /**
     * A bulk HQL delete runs directly against the database. Rights entities already loaded in this
     * session are not removed from it.
     */
    public void deleteKnowledgeRights(String catalogId) {
        String hql = "delete from KnowledgeCatalogRights where catalogId=?";
        Query query = session.createQuery(hql);
        query.setString(0, catalogId);
        query.executeUpdate();
    }

    /**
     * Removes one article-catalog link. Other links of the same article stay in place.
     */
    public void deleteArticleCatalog(String catalogId, String articleId) {
        String hql = "delete from ArticleCatalog where catalogId=:catalogId and articleId=:articleId";
        Query query = session.createQuery(hql);
        query.setString("catalogId", catalogId);
        query.setString("articleId", articleId);
        query.executeUpdate();
    }

    /**
     * Removes every catalog link of the article in one bulk statement.
     */
    public void deleteArticleCatalog(String articleId) {
        String hql = "delete from ArticleCatalog where articleId=:articleId";
        Query query = session.createQuery(hql);
        query.setString("articleId", articleId);
        query.executeUpdate();
    }

    /**
     * Deletes only the rights rows of one ftype for the catalog. Other types stay.
     */
    public void deleteKnowledgeRights(String catalogId, int rightType) {
        String hql = "delete from KnowledgeCatalogRights where catalogId=:catalogId and ftype=:rightType";
        Query query = session.createQuery(hql);
        query.setString("catalogId", catalogId);
        query.setInteger("rightType", rightType);
        query.executeUpdate();
    }

    /**
     * Deletes the subscription row or rows matching both ids. Deleting a pair that does not exist
     * affects no rows.
     */
    public void deleteArticleSubscription(String subscriptionUserId, String userId) {
        String hql = "delete from ArticleSubscriptor where subscriptorUserId=:subscriptorUserId and userId=:userId";
        Query query = session.createQuery(hql);
        query.setString("subscriptorUserId", subscriptionUserId);
        query.setString("userId", userId);
        query.executeUpdate();
    }

    /**
     * The first read record for this user, author and article, or null if none exists.
     */
    public ArticleUserRead getArticleUserRead(String userId, String subscriptorUserId, String articleId) {
        String hql = "from ArticleUserRead where subscriptorUserId=:subscriptorUserId and userId=:userId and articleId=:articleId";
        Query query = session.createQuery(hql);
        query.setString("subscriptorUserId", subscriptorUserId);
        query.setString("userId", userId);
        query.setString("articleId", articleId);
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (ArticleUserRead) list.get(0);
        }
        return null;
    }

    /**
     * Unlike getCatalogByArticle, this also returns linked catalogs with any isDel value.
     */
    public List<KnowledgeCatalogBase> getCatalogByArticleId(String articleId) {
        StringBuffer hql = new StringBuffer("from KnowledgeCatalogBase where fid in");
        hql.append(" (select catalogId from ArticleCatalog where articleId=:articleId)");
        Query query = session.createQuery(hql.toString());
        query.setString("articleId", articleId);
        return query.list();
    }

    /**
     * The first rights row of the given ftype for the catalog, or null.
     */
    public KnowledgeCatalogRights getKnowledgeCatalogRights(String catalogId, int rightsType) {
        StringBuffer hql = new StringBuffer("from KnowledgeCatalogRights where catalogId=:catalogId");
        hql.append(" and ftype=:ftype");
        Query query = session.createQuery(hql.toString());
        query.setString("catalogId", catalogId);
        query.setInteger("ftype", rightsType);
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (KnowledgeCatalogRights) list.get(0);
        }
        return null;
    }

    /**
     * Looks across all catalogs linked to the article for a rights row of the given ftype that
     * either has isAll=1 or whose userIds contains userId. The first such row is returned, or
     * null.
     */
    public KnowledgeCatalogRights searchCatalogRights(String articleId, String userId, int type) {
        StringBuffer hql = new StringBuffer("from KnowledgeCatalogRights ");
        hql.append("where catalogId in (select catalogId from ArticleCatalog ");
        hql.append("where articleId=:articleId) and ftype=:ftype");
        hql.append(" and (userIds like :userId");
        hql.append(" or isAll=1)");
        Query query = session.createQuery(hql.toString());
        query.setString("articleId", articleId);
        query.setInteger("ftype", type);
        query.setString("userId", "%" + userId + "%");
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (KnowledgeCatalogRights) list.get(0);
        }

        return null;
    }

    /**
     * The first ArticleCatalog link of the article, or null. For an article in several catalogs,
     * which link comes back is left to the database.
     */
    public ArticleCatalog getArticleCatalog(String articleId) {
        String hql = "from ArticleCatalog where articleId=:articleId";
        Query query = session.createQuery(hql);
        query.setString("articleId", articleId);
        List list = query.list();
        if (list != null && list.size() > 0) {
            return (ArticleCatalog) list.get(0);
        }
        return null;
    }
}

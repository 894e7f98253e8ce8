/*
 * Plain data holder for an article: identifiers, title, content, counters, flag and date pairs for
 * pinning and recommending, and sets of related catalogs, accessories, collectors and scores. Each
 * getter returns its field and each setter replaces it, with no checks. Flag getters use the get
 * prefix, as in getIsDel.
 */
package com.e3.orm.e3;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 通用文章
 */
public class ArticleBase {
	private String fid; // 文章编号

	private String fname; // 文章标题

	private String userId; // 用户编号

	private Date deployDate; // 发布时间

	private String ftag; // 文章关键字

	/**
	 * A primitive, so it reads 0 until set.
	 */
	private int browsecount; // 浏览次数

	private String memo;// 备注

	/**
	 * Set on its own. No code here keeps it in step with accessorySet.
	 */
	private boolean hasAccessory; // 是否有附件

	private boolean isTop; // 是否置顶

	/**
	 * Independent of isTop. Nothing here clears it when isTop becomes false.
	 */
	private Date isTopDate; // 置顶时间

	private boolean isRecommend; // 是否推荐

	private Date isRecommendDate; // 推荐时间

	private String swfUrl; // swf路径

	/**
	 * A wrapper type, so it may be null, unlike the primitive fields.
	 */
	private Float averagescore;// 文章评分

	private String fcontent; // 文章内容

	private boolean isDel = false; // 是否删除

	/**
	 * Stored as an int but read and written as Integer. getState boxes the value, and
	 * setState(null) throws NullPointerException on unboxing.
	 */
	private int state; // 文章状态

	/**
	 * None of the collections are initialized, so each is null until its setter is called.
	 */
	private Set<ArticleCatalog> relateSet;// 相关文档

	private List<KnowledgeCatalogBase> catalogList; // 目录集合

	private Set<AccessoryBase> accessorySet; // 附件集合

	private Set<ArticleCollector> collectorSet; // 关注人集合

	private Set<ArticleScore> articleScoreSet;

	// 获取目录列表
	public List<KnowledgeCatalogBase> getCatalogList() {
		return catalogList;
	}
	
	//设置目录列表
	public void setCatalogList(List<KnowledgeCatalogBase> catalogList) {
		this.catalogList = catalogList;
	}

	// 文章删除
	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getDeployDate() {
		return deployDate;
	}

	public void setDeployDate(Date deployDate) {
		this.deployDate = deployDate;
	}

	public String getFtag() {
		return ftag;
	}

	public void setFtag(String ftag) {
		this.ftag = ftag;
	}

	public int getBrowsecount() {
		return browsecount;
	}

	public void setBrowsecount(int browsecount) {
		this.browsecount = browsecount;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public boolean getHasAccessory() {
		return hasAccessory;
	}

	public void setHasAccessory(boolean hasAccessory) {
		this.hasAccessory = hasAccessory;
	}

	public boolean getIsTop() {
		return isTop;
	}

	public void setIsTop(boolean isTop) {
		this.isTop = isTop;
	}

	public Date getIsTopDate() {
		return isTopDate;
	}

	public void setIsTopDate(Date isTopDate) {
		this.isTopDate = isTopDate;
	}

	public boolean getIsRecommend() {
		return isRecommend;
	}

	public void setIsRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}

	public Date getIsRecommendDate() {
		return isRecommendDate;
	}

	public void setIsRecommendDate(Date isRecommendDate) {
		this.isRecommendDate = isRecommendDate;
	}

	public String getSwfUrl() {
		return swfUrl;
	}

	public void setSwfUrl(String swfUrl) {
		this.swfUrl = swfUrl;
	}

	public Float getAveragescore() {
		return averagescore;
	}

	public void setAveragescore(Float averagescore) {
		this.averagescore = averagescore;
	}

	public Set<ArticleCatalog> getRelateSet() {
		return relateSet;
	}

	public void setRelateSet(Set<ArticleCatalog> relateSet) {
		this.relateSet = relateSet;
	}

	public Set<AccessoryBase> getAccessorySet() {
		return accessorySet;
	}

	public void setAccessorySet(Set<AccessoryBase> accessorySet) {
		this.accessorySet = accessorySet;
	}

	public Set<ArticleCollector> getCollectorSet() {
		return collectorSet;
	}

	public void setCollectorSet(Set<ArticleCollector> collectorSet) {
		this.collectorSet = collectorSet;
	}

	public String getFcontent() {
		return fcontent;
	}

	public void setFcontent(String fcontent) {
		this.fcontent = fcontent;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public Set<ArticleScore> getArticleScoreSet() {
		return articleScoreSet;
	}

	public void setArticleScoreSet(Set<ArticleScore> articleScoreSet) {
		this.articleScoreSet = articleScoreSet;
	}
}

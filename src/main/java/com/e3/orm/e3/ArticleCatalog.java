/*
 * Links one article to one catalog by holding articleId and catalogId side by side with fid; the
 * class keeps no rule about either value being present.
 */
package com.e3.orm.e3;

/**
 * 文章所属目录
 */
public class ArticleCatalog {
	private String fid;

	private String articleId;

	private String catalogId;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}
}

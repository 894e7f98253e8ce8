/*
 * Records that a userId put an articleId into the favorite named by favoriteId; the three ids and
 * fid are separate String fields, and nothing here checks them.
 */
package com.e3.orm.e3;

/**
 * 文章收藏
 */
public class ArticleCollector {
	private String fid;

	private String articleId;

	private String favoriteId;

	private String userId;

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

	public String getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(String favoriteId) {
		this.favoriteId = favoriteId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}

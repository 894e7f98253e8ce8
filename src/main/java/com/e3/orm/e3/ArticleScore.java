/*
 * One user's score and comment on one article, with the time of the comment held as a Date.
 */
package com.e3.orm.e3;

import java.util.Date;

/**
 * 文章评分
 */
public class ArticleScore {
	private String fid;

	private String articleId;

	private String userId;

	/**
	 * An int defaults to 0, so a record whose score was never set looks the same as a score of 0;
	 * no range is enforced.
	 */
	private int score;

	private String comment;

	private Date commentDate;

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

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Returns the held Date object and not a copy, so changing it changes this record.
	 */
	public Date getCommentDate() {
		return commentDate;
	}

	public void setCommentDate(Date commentDate) {
		this.commentDate = commentDate;
	}
}

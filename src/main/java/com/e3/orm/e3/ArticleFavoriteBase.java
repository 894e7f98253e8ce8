/*
 * A personal favorites folder that can hold subfolders: parentId names a parent only as a String,
 * while children carries child folders of this same class as objects, so one instance can head a
 * tree built in memory. parentId and children are set separately, and nothing here keeps them
 * consistent with each other. findex is an Integer, so it may be null.
 */
package com.e3.orm.e3;

import com.e3.pubsub.TreeNode;
import java.util.List;

/**
 * 个人收藏夹
 */
public class ArticleFavoriteBase implements TreeNode {
	private String fid;

	private String fname;

	private String parentId;

	private String userId;

	private String memo;

	private Integer findex;

	/**
	 * No initial list is created, so getChildren returns null until setChildren is called; code
	 * that walks the tree must handle null.
	 */
	private List<ArticleFavoriteBase> children; // 下级收藏夹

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

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Integer getFindex() {
		return findex;
	}

	public void setFindex(Integer findex) {
		this.findex = findex;
	}

	/**
	 * Returns the stored list itself, so adding to the returned list changes this folder's
	 * children.
	 */
	public List<ArticleFavoriteBase> getChildren() {
		return children;
	}

	public void setChildren(List<ArticleFavoriteBase> children) {
		this.children = children;
	}
}

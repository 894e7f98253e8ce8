/*
 * Mutable rights record for a catalog, referenced by id, holding a nullable integer type, an
 * all-users flag and a packed string of user ids.
 */
package com.e3.orm.e3;

/**
 * 知识目录权限
 */
public class KnowledgeCatalogRights {
	private String fid;

	private String catalogId;

	/**
	 * An Integer, so it can be null, unlike the int codes used elsewhere in this package.
	 */
	private Integer ftype;

	private boolean isAll;

	/**
	 * Several ids in one String; nothing here ties its content to the isAll flag.
	 */
	private String userIds;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getCatalogId() {
		return catalogId;
	}

	public void setCatalogId(String catalogId) {
		this.catalogId = catalogId;
	}

	public Integer getFtype() {
		return ftype;
	}

	public void setFtype(Integer ftype) {
		this.ftype = ftype;
	}

	public boolean getIsAll() {
		return isAll;
	}

	public void setIsAll(boolean isAll) {
		this.isAll = isAll;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}
}

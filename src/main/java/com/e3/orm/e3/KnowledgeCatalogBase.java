/*
 * Mutable catalog node that records its parent by id and can also hold a list of child nodes and a
 * set of rights records, acting as a TreeNode. The parentId string and the children list are kept
 * separately, so building the list does not set parentId. addChildren creates the list on first
 * use; the rights set stays null until set.
 */
package com.e3.orm.e3;

import com.e3.pubsub.TreeNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 知识目录
 */
public class KnowledgeCatalogBase implements TreeNode {
	private String fid;

	private String fname;

	/**
	 * Set independently of any children list; adding a child does not change the child's parentId.
	 */
	private String parentId;

	private String owner;

	private String memo;

	private int findex;

	private boolean isDel;

	/**
	 * Starts null, since nothing here creates it.
	 */
	private Set<KnowledgeCatalogRights> rightSet; // 目录权限

	/**
	 * Starts null; addChildren creates it lazily, while getChildren can still return null before
	 * any child is added.
	 */
	private List<KnowledgeCatalogBase> children; // 下级目录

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

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getFindex() {
		return findex;
	}

	public void setFindex(int findex) {
		this.findex = findex;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}

	public Set<KnowledgeCatalogRights> getRightSet() {
		return rightSet;
	}

	public void setRightSet(Set<KnowledgeCatalogRights> rightSet) {
		this.rightSet = rightSet;
	}

	public List<KnowledgeCatalogBase> getChildren() {
		return children;
	}

	/**
	 * Replaces the list; after setChildren(null), the next addChildren builds a fresh empty list.
	 */
	public void setChildren(List<KnowledgeCatalogBase> children) {
		this.children = children;
	}

	/**
	 * On a fresh node, the first call creates an ArrayList and leaves it at size 1; later calls
	 * append in order, and the same child can be added twice.
	 */
	public void addChildren(KnowledgeCatalogBase child) {
		if (children == null) {
			children = new ArrayList<KnowledgeCatalogBase>();
		}
		children.add(child);
	}
}

/*
 * Mutable contact-group record owned by a user id, exposing a set of member records and a list of
 * child groups so it can act as a TreeNode. Neither constructor creates the collections, so both
 * stay null until a setter runs, and no method here adds single children or members.
 */
package com.e3.orm.e3;

import com.e3.pubsub.TreeNode;
import java.util.List;
import java.util.Set;

/**
 * 内部通讯组
 */
public class InnerAddressListGroupBase implements TreeNode {
	private String fid;

	private String fname;

	private String memo;

	private String userId;

	/**
	 * An int, so it defaults to 0 when the no-argument constructor is used.
	 */
	private int findex;

	/**
	 * Starts null; callers must check it or set it before iterating.
	 */
	private Set<InnerAddressListGroupUser> groupUserSet; // 组成员

	/**
	 * Starts null and is replaced wholesale by setChildren, since no add helper exists here.
	 */
	private List<InnerAddressListGroupBase> children; // 下级组

	public InnerAddressListGroupBase() {
	}

	/**
	 * Sets the five scalar fields only; both collections remain null.
	 */
	public InnerAddressListGroupBase(String fid, String fname, String memo, String userId, int findex) {
		this.fid = fid;
		this.fname = fname;
		this.memo = memo;
		this.userId = userId;
		this.findex = findex;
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

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getFindex() {
		return findex;
	}

	public void setFindex(int findex) {
		this.findex = findex;
	}

	public Set<InnerAddressListGroupUser> getGroupUserSet() {
		return groupUserSet;
	}

	public void setGroupUserSet(Set<InnerAddressListGroupUser> groupUserSet) {
		this.groupUserSet = groupUserSet;
	}

	public List<InnerAddressListGroupBase> getChildren() {
		return children;
	}

	public void setChildren(List<InnerAddressListGroupBase> children) {
		this.children = children;
	}
}

/*
 * Carries a collection of tree nodes through one servlet request, registering itself as a request
 * attribute when constructed and exposing whatever nodes are set later.
 */
package com.e3.pubsub;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Tree {

	private static final Log log = LogFactory.getLog(Tree.class);

	private Collection<? extends TreeNode> nodes;

	/**
	 * constructor 在这里 Tree 自我设置到request中.
	 * 
	 * @param request
	 */
	public Tree(HttpServletRequest request) {
		// The attribute key "#tree" is how request-scoped readers find this instance.
		request.setAttribute("#tree", this);
	}

	public void setTreeNodes(Collection<? extends TreeNode> nodes) {
		this.nodes = nodes;
	}

	public Collection<? extends TreeNode> getNodes() {
		return this.nodes;
	}
}

package com.e3.pubsub;

import java.util.Collection;

/**
 * A node of a tree shown by the tree tag (see {@link Tree}): its id, its text and its children.
 */
public interface TreeNode {

	public String getFid();

	public String getFname();

	public Collection<? extends TreeNode> getChildren();
}

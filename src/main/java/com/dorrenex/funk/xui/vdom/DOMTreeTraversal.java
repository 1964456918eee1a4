package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.Node;

/**
 * Walks a DOM tree depth first, visiting a node before its children. Only children are walked,
 * so attributes are never visited. Subclasses may override traverse to keep state per subtree,
 * calling super.traverse inside.
 */
public abstract class DOMTreeTraversal {

    /**
     * Visits node and, when visitNode returns true, traverses each of its children in order
     * through this.traverse.
     */
    public void traverse(Node node) {
	if (visitNode(node)) {
	    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
		traverse(child);
	    }
	}
    }

    /**
     * @return true to descend into the node's children.
     */
    public abstract boolean visitNode(Node node);
}

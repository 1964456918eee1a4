package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class <code>OwnedNodeList</code> is an implementation of the DOM
 * <code>NodeList</code>, for semantics, see the spec at
 * <code>http://www.w3.org</code>
 */

final class OwnedNodeList implements OwnedLiteral, NodeList {
	/** The inner list */

	private NodeList nodeList;

	/** The node that owns this list */

	private Node owner;

	/** constructor */

	OwnedNodeList(final NodeList nodeList, final Node owner) {
		// Both NodeList methods are forwarded unchanged to the wrapped list; the owner takes no
		// part in them.
		this.nodeList = nodeList;
		this.owner = owner;
	}

	public int getLength() {
		return nodeList.getLength();
	}

	public Node item(final int index) {
		return nodeList.item(index);
	}

	/* OwnedLiteral **********************************************************/

	public Node getOwner() {
		return owner;
	}
}

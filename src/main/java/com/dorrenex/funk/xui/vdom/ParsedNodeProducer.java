package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.Node;

/**
 * Class <code>ParsedNodeProducer</code> is a node producer for parsed tree,
 * where the children of a node are only actual children.
 */

class ParsedNodeProducer extends NodeProducer {
	/**
	 * The current node in the traversal, always from which the next node is
	 * derived.
	 */

	private Node current;

	/** Get first child of current node if available, or get next sibling */

	private boolean getFirstChild;

	/**
	 * Constructs a producer at a node, preferably the root node of a tree. On a
	 * call to getNext, the first node in the traversal will be the first child
	 * of that root; if it has none, null is returned and the following call
	 * moves on to siblings.
	 */

	ParsedNodeProducer(final Node root) {
		this.current = root;
		this.getFirstChild = true;
	}

	Node getNext() {
		Node current = this.current;

		// Descend first. A null return signals a node without children, and the flag is cleared so
		// the next call moves on to its siblings.
		if (getFirstChild) {
			Node firstChild = current.getFirstChild();

			if (firstChild == null) {
				getFirstChild = false;
				return null;
			}

			this.current = firstChild;
			return firstChild;
		}

		Node nextSibling = current.getNextSibling();

		// Null marks the end of a child list; getFirstChild stays false, so the call after that
		// tries the parent's next sibling.
		if (nextSibling == null) {
			// climb back to the parent, which has no further children
			this.current = current.getParentNode();
			return null;
		}

		this.current = nextSibling;
		// Set so the next call descends into this sibling's children before visiting its siblings.
		getFirstChild = true;
		return nextSibling;
	}
}

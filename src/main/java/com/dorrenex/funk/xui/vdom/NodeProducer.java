package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.Node;

/**
 * Class <code>NodeProducer</code> is an abstract node producer. The purpose of
 * a node producer is to return a preorder traversal of a tree. Various
 * producers can return various traversals.
 */

abstract class NodeProducer {
	/**
	 * Return the next node in the preorder traversal of a tree.
	 * 
	 * @return The next node or null if there is none at this step.
	 */

	abstract Node getNext();
}

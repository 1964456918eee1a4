package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.Node;

/**
 * Interface OwnedLiteral must be inherited from by all literal node collections
 * that have the notion of an "owner" during parsing.
 */

interface OwnedLiteral {
	/**
	 * Returns the owner of the owned collection.
	 * 
	 * @return The owner.
	 */

	public Node getOwner();
}

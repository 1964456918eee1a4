/*
 * Pairs a DOM NamedNodeMap with the node that owns it. Every NamedNodeMap call is forwarded
 * unchanged to the wrapped map, and getOwner returns the stored owner, so the owner travels with
 * the collection during parsing.
 */
package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class <code>OwnedNamedNodeMap</code> is an implementation of the DOM
 * <code>NamedNodeMap</code>, for semantics, see the spec at
 * <code>http://www.w3.org</code>
 */

final class OwnedNamedNodeMap implements OwnedLiteral, NamedNodeMap {
	/** The inner list */

	private NamedNodeMap namedNodeMap;

	/** The node that owns this list */

	private Node owner;

	/** constructor */

	OwnedNamedNodeMap(final NamedNodeMap namedNodeMap, final Node owner) {
		// The wrapped map is kept by reference, not copied, so a null map fails only on the first
		// forwarded call.
		this.namedNodeMap = namedNodeMap;
		this.owner = owner;
	}

	public int getLength() {
		return namedNodeMap.getLength();
	}

	public Node getNamedItem(final String name) {
		return namedNodeMap.getNamedItem(name);
	}

	public Node getNamedItemNS(final String namespaceURI,
			final String localName) {
		return namedNodeMap.getNamedItemNS(namespaceURI, localName);
	}

	public Node item(final int index) {
		return namedNodeMap.item(index);
	}

	public Node removeNamedItem(final String name) {
		return namedNodeMap.removeNamedItem(name);
	}

	public Node removeNamedItemNS(final String namespaceURI,
			final String localName) {
		return namedNodeMap.removeNamedItemNS(namespaceURI, localName);
	}

	/**
	 * Writes go straight to the wrapped map, so changes made through this wrapper are seen by
	 * every other holder of that map.
	 */
	public Node setNamedItem(final Node arg) {
		return namedNodeMap.setNamedItem(arg);
	}

	public Node setNamedItemNS(final Node arg) {
		return namedNodeMap.setNamedItemNS(arg);
	}

	/* OwnedLiteral **********************************************************/

	public Node getOwner() {
		// Returns the owner fixed at construction; nothing here checks it against the nodes held
		// in the wrapped map.
		return owner;
	}
}

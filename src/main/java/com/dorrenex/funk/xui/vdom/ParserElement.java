package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class <code>ParserElement</code> is tree-walking visitor that applies a
 * (context) visitor to a tree, following links as the context decides. Each
 * node is notified to the context, then its attributes and children are
 * visited, then its end is notified.
 */

class ParserElement {
	/**
	 * The node currently being visited.
	 */

	Node node;

	/**
	 * Visit this node and other nodes or itself as configured by the context.
	 * 
	 * @param parserContext
	 *            The context for this visit.
	 */

	void parse(final ParserContext parserContext) {
		parserContext.save();
		// Parsing continues from the returned node, which may be a link target rather than node
		// itself.
		final Node current = parserContext.notifyBeginInternal(node);

		// Attribute nodes are treated as leaves: neither their attributes nor their children are
		// visited.
		if (current.getNodeType() != Node.ATTRIBUTE_NODE) {
			final NamedNodeMap attributes = current.getAttributes();

			if (attributes != null) {
				for (int i = 0, iCount = attributes.getLength(); i < iCount; i++) {
					// The shared node field carries the argument into the recursive call, so it is
					// overwritten at every step.
					node = attributes.item(i);
					parse(parserContext);
				}
			}

			for (Node child = current.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				node = child;
				parse(parserContext);
			}
		}

		// The end is reported for the followed node, and restore pairs with the save at the top.
		parserContext.notifyEndInternal(current);
		parserContext.restore();
	}
}

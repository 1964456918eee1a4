package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.DOMAdapter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class <code>VDOMLiteralAdapter</code> is a <code>VDOMAdapter</code> for
 * literal nodes; elements are looked up by id in the VTree of the context
 * node.
 */

class VDOMLiteralAdapter extends VDOMAdapter {
	/**
	 * Construct from parent.
	 * 
	 * @param parent1 The parent adapter.
	 */

	VDOMLiteralAdapter(DOMAdapter parent1) {
		super(parent1);
	}

	public Element getElementById(Node contextNode, String elementID) {
		// The lookup uses the VTree found from the context node rather than the document, and
		// returns null when no VTree is found.
		VTree vtree = VTree.findVTree(contextNode);
		return (vtree == null) ? null : vtree.getIdElement(elementID);
	}
}

package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class <code>VDOMLiteralAdapter</code> is a <code>VDOMAdapter</code> for
 * literal nodes; xpaths go to the parent adapter, and elements are looked up
 * by id in the VTree of the context node.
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

	public XPath newXPath(Node node, String string, Map xviMap) throws XPathException {
		return parent.newXPath(node, string, xviMap);
	}

	public Element getElementById(Node contextNode, String elementID) {
		// The lookup uses the VTree found from the context node rather than the document, and
		// returns null when no VTree is found.
		VTree vtree = VTree.findVTree(contextNode);
		return (vtree == null) ? null : vtree.getIdElement(elementID);
	}
}

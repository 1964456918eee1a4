/*
 * Implements an XPath function that takes one argument, splits its string value into
 * whitespace-separated ids and looks each id up through the document's DOM adapter. A node-set
 * argument is handled node by node, so each node's string value contributes its own ids. The
 * matches come back as a single node when there is exactly one, and as a node list otherwise.
 */
package com.dorrenex.funk.xui;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;
import com.dorroto.dom.xpath.XPathObject;
import com.dorrenex.funk.ArrayNodeList;

import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XidFunction extends XPathFunction
{
    private void findIdElements(DOMAdapter da, Node node, 
			String idString, List idElements) {
	// Ids with no matching element are skipped, and an id given twice adds its element twice.
	StringTokenizer tokenizer = new StringTokenizer(idString);
	while (tokenizer.hasMoreTokens()) {
	    String id = tokenizer.nextToken();
	    Element element = da.getElementById(node, id);
	    if (element != null)
		idElements.add(element);
	}
    }

    public XPathObject execute(XPath xpath, Node node, List args)
	throws XPathException
    {
	if (args.size() != 1) 
	    throw new XPathException("argument list must have one element");
	XPathObject arg = (XPathObject)args.get(0);

	// Find all nodes for idString
	Document doc = node.getOwnerDocument();
	DOMAdapter da = DOMAdapter.getAdapter(doc);
	ArrayNodeList idElements = new ArrayNodeList();
	if (arg.isNodeList()) {
	    NodeList nodes = arg.getNodeList();
	    // Each node is wrapped in its own one-node list so that getString gives that node's own
	    // string value.
	    for (int i = 0, n = nodes.getLength(); i < n; i++) {
		ArrayNodeList list = new ArrayNodeList();
		list.add(nodes.item(i));
		XPathObject xpathObject = new XPathObject(list);
		String idString = xpathObject.getString();
		findIdElements(da, node, idString, idElements);
	    }
	} else {
	    String idString = arg.getString();
	    findIdElements(da, node, idString, idElements);
	}
	
	int idSize = idElements.size();
	// For 'a b' where only 'a' exists, one element is found and returned as a single node marked
	// through setPartial. Zero or several matches come back as a list, which may be empty.
	if (idSize == 1) {
	    node = (Node)idElements.get(0);
	    // Bit of a hack.
	    XPath.setPartial(node);  
	    return new XPathObject(node);
	}
	else {
	    return new XPathObject(idElements);
	}
    }
    
}

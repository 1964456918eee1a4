/*
 * Wraps a generic XPath evaluator behind the XPath API that callers use. Each named extension
 * function is wrapped in an adapter that keeps a reference to this object, so the function later
 * runs against this XPath and its context. Every getNodes call evaluates the expression again from
 * getContext() and copies the result, in the evaluator's order, into an ArrayNodeList.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;
import com.dorroto.dom.xpath.XPathObject;
import com.dorrenex.funk.ArrayNodeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class GenericXPath extends XPath {
    private com.dorroto.dom.GenericXPath xpath;

    GenericXPath(Node context, String xpathString, Map functions)
            throws XPathException {
        super(context, functions);

        List genericFunctions = new ArrayList();

        // A null function map leaves the generic evaluator with an empty function list.
        if (functions != null) {
            Iterator iter = functions.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                String name = (String)entry.getKey();
                XPathFunction function = (XPathFunction)entry.getValue();
                // Map keys must be Strings and values XPathFunctions; otherwise the casts above
                // throw ClassCastException.
                genericFunctions.add(
                    new GenericXPathFunctionNodeFactoryAdapter(
                        this, name, function));
            }
        }

        this.xpath =
            new com.dorroto.dom.GenericXPath(xpathString, genericFunctions);
    }

    public String getString() throws XPathException {
        // The string-value of the first selected node, or "" when none is selected.
        return new XPathObject(getNodes()).getString();
    }

    public NodeList getNodes() throws XPathException {
        // Evaluated fresh on each call; results are not cached.
        List nodes = xpath.getNodes(getContext());
        ArrayNodeList result = new ArrayNodeList();
        Iterator nodesIterator = nodes.iterator();
        while (nodesIterator.hasNext())
            result.add((Node)nodesIterator.next());
        return result;
    }
}

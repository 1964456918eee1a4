/*
 * Runs one extension-function call during generic XPath evaluation. addNodes turns each stored
 * argument into a string XPathObject and executes the wrapped function with the owning XPath and
 * the current context node. It then hands each resulting node to addNextNodes. That covers a
 * single node or every item of a node list. An XPathException is turned into the unchecked
 * GenericXPathException so it can leave through addNodes.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorroto.ExceptionChaining;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;
import com.dorroto.dom.xpath.XPathObject;
import com.dorroto.dom.xpath.generic.XPathNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class GenericXPathNode extends XPathNode {
    private GenericXPathFunctionNodeFactoryAdapter function;
    private List arguments;

    GenericXPathNode(GenericXPathFunctionNodeFactoryAdapter function, List arguments) {
        this.function = function;
        this.arguments = arguments;
    }

    public void addNodes(Node context, List nodes) {
        XPathFunction innerFunction = function.getInnerFunction();
        XPath xpath = function.getXPath();
        List args = new ArrayList();
        // A null argument list means the function is called with an empty argument list.
        if (arguments != null) {
            Iterator argumentsIterator = arguments.iterator();
            while (argumentsIterator.hasNext()) {
                // Each argument must be a String; any other type throws ClassCastException here.
                args.add(
                    new XPathObject((String)argumentsIterator.next()));
            }
        }

        try {
            XPathObject result = innerFunction.execute(xpath, context, args);
            // Branches on the result shape: one node is passed on directly, otherwise every item
            // of the node list is passed on in order.
            if (result.isNode()) {
                Node node = result.getNode();
                addNextNodes(node, nodes);
            } else {
                NodeList nodeList = result.getNodeList();
                for (int i = 0; i < nodeList.getLength(); ++i) {
                    addNextNodes(nodeList.item(i), nodes);
                }
            }
        } catch (XPathException ex) {
            Throwable cause = ex.getCause();
            // If the cause is already a GenericXPathException, for example one raised by a nested
            // function call, it is rethrown unchanged instead of being wrapped a second time.
            if (cause instanceof GenericXPathException) {
                throw (GenericXPathException)cause;
            } else {
                GenericXPathException result =
                    new GenericXPathException(ex.getMessage());
                ExceptionChaining.initCause(result, ex);
                throw result;
            }
        }
    }
}

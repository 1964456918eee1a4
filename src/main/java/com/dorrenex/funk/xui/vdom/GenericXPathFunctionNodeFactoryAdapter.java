/*
 * Registers an extension function with the generic evaluator under a name. newNode wraps each
 * argument list in a GenericXPathNode. That node reads the wrapped function and the owning XPath
 * back through the two getters when it runs. The adapter keeps no other state, so one adapter can
 * serve any number of nodes.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;
import com.dorroto.dom.xpath.generic.XPathFunctionNodeFactory;
import com.dorroto.dom.xpath.generic.XPathNode;

import java.util.List;

class GenericXPathFunctionNodeFactoryAdapter extends XPathFunctionNodeFactory {
    private XPathFunction innerFunction;
    private XPath xpath;

    GenericXPathFunctionNodeFactoryAdapter(
            XPath xpath, String name, XPathFunction innerFunction) {
        super(name);
        this.innerFunction = innerFunction;
        this.xpath = xpath;
    }

    XPathFunction getInnerFunction() {
        return innerFunction;
    }

    XPath getXPath() {
        return xpath;
    }

    public XPathNode newNode(List arguments) throws XPathException {
        return new GenericXPathNode(this, arguments);
    }
}

/*
 * Registers one custom function with the electric.xml engine under the given name. Each time the
 * engine needs a node for a call, newNode builds an EXMLXPathNode, which reads the wrapped
 * function and the owning XPath back through the two package getters.
 */
package com.dorroto.dom;

import com.dorroto.dom.xpath.XPath;

import electric.xml.List;
import electric.xml.XPathException;
import electric.xml.XPathFunction;
import electric.xml.XPathNode;

class EXMLXPathFunctionNodeFactoryAdapter extends XPathFunction
{
    private com.dorroto.dom.xpath.XPathFunction innerFunction;
    private XPath xpath;

    EXMLXPathFunctionNodeFactoryAdapter(XPath xpath, String name, com.dorroto.dom.xpath.XPathFunction innerFunction)
    {
        super(name);
        this.innerFunction = innerFunction;
        this.xpath = xpath;
    }

    com.dorroto.dom.xpath.XPathFunction getInnerFunction()
    {
        return innerFunction;
    }

    XPath getXPath()
    {
        return xpath;
    }

    public XPathNode newNode(List arguments) throws XPathException
    {
        return new EXMLXPathNode(this, arguments);
    }
}

package com.dorroto.dom.xpath;

import java.util.List;

import org.w3c.dom.Node;

/**
 * An extension function callable from an XPath. args holds one XPathObject per argument. xpath is
 * null when the engine has no XPath object to pass.
 */
public abstract class XPathFunction
{
    public abstract XPathObject execute(XPath xpath, Node context, List args)
        throws XPathException;
}

package com.dorroto.dom.xpath.generic;

import java.util.List;

import org.w3c.dom.Node;

/**
 * "..": the parent, or the owner element of an attribute.
 */
public class ParentNode extends XPathNode
{
    public void addNodes(Node context, List result)
    {
        Node parent = getParent(context);
        if (parent != null) addNextNodes(parent, result);
    }
}

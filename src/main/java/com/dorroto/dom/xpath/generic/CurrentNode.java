/*
 * Matches the context itself, passing it unchanged to addNextNodes.
 */
package com.dorroto.dom.xpath.generic;

import java.util.List;

import org.w3c.dom.Node;

/**
 * ".": the context itself.
 */
public class CurrentNode extends XPathNode
{
    public void addNodes(Node context, List result)
    {
        addNextNodes(context, result);
    }
}

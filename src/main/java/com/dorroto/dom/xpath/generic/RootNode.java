package com.dorroto.dom.xpath.generic;

import java.util.List;

import org.w3c.dom.Node;

/**
 * A leading "/": the root of the tree that holds the context, usually the document.
 */
public class RootNode extends XPathNode
{
    public void addNodes(Node context, List result)
    {
        Node root = context;
        for (Node parent = getParent(root); parent != null; parent = getParent(parent)) root = parent;
        addNextNodes(root, result);
    }
}

package com.dorroto.dom.xpath.generic;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The empty step of "//": the context and all its descendants, so the next step searches the whole
 * subtree.
 */
public class WildNode extends XPathNode
{
    public void addNodes(Node context, List result)
    {
        List nodes = new ArrayList();
        nodes.add(context);
        addDescendants(context, nodes);
        for (int ii = 0; ii < nodes.size(); ++ii) addNextNodes((Node)nodes.get(ii), result);
    }
}

/*
 * A path step that matches any node whose DOM node type equals the stored code. For example,
 * Node.TEXT_NODE matches only text nodes.
 */
package com.dorroto.dom;

import org.w3c.dom.Node;

public class NodeTypeSimplePathComponent extends SimplePathComponent
{
    short type;

    public NodeTypeSimplePathComponent(short type)
    {
        this.type = type;
    }

    public boolean match(Node node)
    {
        return node.getNodeType() == type;
    }
}

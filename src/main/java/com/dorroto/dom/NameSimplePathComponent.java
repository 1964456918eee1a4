package com.dorroto.dom;

import org.w3c.dom.Node;

public class NameSimplePathComponent extends SimplePathComponent
{
    String namespaceURI;
    String name;

    public NameSimplePathComponent(String name)
    {
        this.name = name;
    }

    public NameSimplePathComponent(String namespaceURI, String name)
    {
        this(name);
        this.namespaceURI = namespaceURI;
    }

    /**
     * With a namespace, both the local name and the URI must match, so a node whose getLocalName
     * or getNamespaceURI is null does not match. Without a namespace, the whole node
     * name, prefix included, must match.
     */
    public boolean match(Node node)
    {
        if (namespaceURI != null)
            return name.equals(node.getLocalName()) && namespaceURI.equals(node.getNamespaceURI());
        else
            return node.getNodeName().equals(name);
    }
}

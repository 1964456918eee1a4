package com.dorroto.dom.xpath;

import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A compiled XPath bound to its context node. Each DOMAdapter supplies its own subclass, which hands
 * the functions (a Map of name to XPathFunction) to its engine.
 */
public abstract class XPath
{
    /**
     * One container per thread, since each evaluation sets and restores it on its own thread.
     */
    private static ThreadLocal partialContainer = new ThreadLocal();

    private Node context;

    protected XPath(Node context, Map functions)
    {
        this.context = context;
    }

    public Node getContext()
    {
        return context;
    }

    public abstract NodeList getNodes() throws XPathException;

    public abstract String getString() throws XPathException;

    /**
     * The first node of getNodes, or null when the path selects nothing.
     */
    public Node getNode() throws XPathException
    {
        NodeList nodes = getNodes();
        return nodes.getLength() > 0 ? nodes.item(0) : null;
    }

    public static PartialContainer getPartialContainer()
    {
        return (PartialContainer)partialContainer.get();
    }

    public static void setPartialContainer(PartialContainer container)
    {
        partialContainer.set(container);
    }

    /**
     * Passes partial to the current container; without one it is dropped.
     */
    public static void setPartial(Node partial)
    {
        PartialContainer container = getPartialContainer();
        if (container != null) container.setPartial(partial);
    }
}

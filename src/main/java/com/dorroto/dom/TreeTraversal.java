package com.dorroto.dom;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Walks a DOM tree depth first. Subclasses may override traverse to act around each subtree.
 */
public abstract class TreeTraversal
{
    /**
     * Visits node; when visitNode returns true, traverses its attributes, then its children.
     */
    public void traverse(Node node)
    {
        if (visitNode(node))
        {
            NamedNodeMap attributes = node.getAttributes();
            if (attributes != null)
            {
                for (int i = 0; i < attributes.getLength(); i++)
                    traverse(attributes.item(i));
            }
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                traverse(child);
        }
    }

    /**
     * Returns whether to go on into the node's attributes and children.
     */
    public abstract boolean visitNode(Node node);
}

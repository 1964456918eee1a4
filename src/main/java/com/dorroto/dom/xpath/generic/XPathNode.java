package com.dorroto.dom.xpath.generic;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One step of a path. Steps form a chain: each finds its matches from a context node and hands each
 * to the next step; the last step collects them.
 */
public abstract class XPathNode
{
    private XPathNode next;

    /**
     * Finds this step's matches from context and passes each to addNextNodes.
     */
    public abstract void addNodes(Node context, List result);

    public void append(XPathNode next)
    {
        this.next = next;
    }

    /**
     * Evaluates the rest of the path from match. After the last step match joins result, which
     * stays in document order without duplicates.
     */
    protected void addNextNodes(Node match, List result)
    {
        if (next != null)
        {
            next.addNodes(match, result);
            return;
        }

        // Matches mostly come in document order, so the search for the place starts at the end.
        int index = result.size();
        while (index > 0)
        {
            Node node = (Node)result.get(index - 1);
            if (node == match) return;
            if (compare(node, match) < 0) break;
            index--;
        }
        result.add(index, match);
    }

    /**
     * The parent in the XPath sense: an attribute's parent is its owner element.
     */
    static Node getParent(Node node)
    {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) return ((Attr)node).getOwnerElement();
        return node.getParentNode();
    }

    /**
     * Adds the descendants of node, not its attributes, in document order.
     */
    static void addDescendants(Node node, List nodes)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            nodes.add(child);
            addDescendants(child, nodes);
        }
    }

    /**
     * The ancestors of node and node itself, from the root down.
     */
    private static List getPath(Node node)
    {
        List path = new ArrayList();
        for (; node != null; node = getParent(node)) path.add(0, node);
        return path;
    }

    /**
     * Negative when a comes before b in document order, positive when after. Under one parent the
     * attributes come first, then the children.
     */
    private static int compare(Node a, Node b)
    {
        List pathA = getPath(a);
        List pathB = getPath(b);
        int i = 0;
        while (i < pathA.size() && i < pathB.size() && pathA.get(i) == pathB.get(i)) i++;
        // An ancestor comes before its descendants.
        if (i == pathA.size()) return -1;
        if (i == pathB.size()) return 1;

        Node x = (Node)pathA.get(i);
        Node y = (Node)pathB.get(i);
        boolean isAttrX = x.getNodeType() == Node.ATTRIBUTE_NODE;
        if (isAttrX != (y.getNodeType() == Node.ATTRIBUTE_NODE)) return isAttrX ? -1 : 1;
        if (isAttrX)
        {
            // Attributes are told apart by name, since some DOMs make a new Attr on each access.
            NamedNodeMap attributes = ((Node)pathA.get(i - 1)).getAttributes();
            for (int ii = 0; ii < attributes.getLength(); ++ii)
            {
                String name = attributes.item(ii).getNodeName();
                if (name.equals(x.getNodeName())) return -1;
                if (name.equals(y.getNodeName())) return 1;
            }
        }
        for (Node node = x.getNextSibling(); node != null; node = node.getNextSibling())
        {
            if (node == y) return -1;
        }
        return 1;
    }
}

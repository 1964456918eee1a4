package com.dorroto.dom.xpath.generic;

import com.dorroto.dom.xpath.XPathException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A name step, "axis::name" or just "name" for the child axis. The axes are child,
 * descendant-or-self, ancestor and attribute. The name is matched against the qualified node name
 * as written, "class:JToolBar" included, or "*" for any; the attribute axis selects attributes,
 * the others elements. Subclasses add a predicate through accept.
 */
public class NameNode extends XPathNode
{
    private static final String[] AXES = { "child", "descendant-or-self", "ancestor", "attribute" };
    private static final int CHILD = 0;
    private static final int DESCENDANT_OR_SELF = 1;
    private static final int ANCESTOR = 2;
    private static final int ATTRIBUTE = 3;

    private int axis;
    private String name;

    public NameNode(String token) throws XPathException
    {
        int index = token.indexOf("::");
        name = index == -1 ? token : token.substring(index + 2);
        if (index != -1)
        {
            String axisName = token.substring(0, index);
            for (axis = 0; axis < AXES.length && ! AXES[axis].equals(axisName); ++axis);
            if (axis == AXES.length) throw new XPathException("unsupported axis in " + token);
        }
    }

    public void addNodes(Node context, List result)
    {
        // The candidates in axis order: the nearest ancestor first, everything else in document
        // order.
        List nodes = new ArrayList();
        switch (axis)
        {
            case CHILD:
                for (Node child = context.getFirstChild(); child != null; child = child.getNextSibling())
                    nodes.add(child);
                break;
            case DESCENDANT_OR_SELF:
                nodes.add(context);
                addDescendants(context, nodes);
                break;
            case ANCESTOR:
                for (Node parent = getParent(context); parent != null; parent = getParent(parent))
                    nodes.add(parent);
                break;
            case ATTRIBUTE:
                NamedNodeMap attributes = context.getAttributes();
                for (int ii = 0; attributes != null && ii < attributes.getLength(); ++ii)
                {
                    // Namespace declarations are not attributes in XPath.
                    Node attribute = attributes.item(ii);
                    String attributeName = attribute.getNodeName();
                    if (! attributeName.equals("xmlns") && ! attributeName.startsWith("xmlns:"))
                        nodes.add(attribute);
                }
                break;
        }

        short type = axis == ATTRIBUTE ? Node.ATTRIBUTE_NODE : Node.ELEMENT_NODE;
        int position = 0;
        for (int ii = 0; ii < nodes.size(); ++ii)
        {
            Node node = (Node)nodes.get(ii);
            if (node.getNodeType() == type && (name.equals("*") || name.equals(node.getNodeName()))
                && accept(node, ++position))
                addNextNodes(node, result);
        }
    }

    /**
     * The predicate: whether node, the position-th match of the name in axis order, is selected.
     */
    protected boolean accept(Node node, int position)
    {
        return true;
    }

    /**
     * The text between the first '[' and the closing ']' of token.
     */
    static String getPredicate(String token) throws XPathException
    {
        if (! token.endsWith("]")) throw new XPathException("unsupported predicate in " + token);
        return token.substring(token.indexOf('[') + 1, token.length() - 1).trim();
    }

    /**
     * The literal of a predicate "left='value'" (or "value"), after checking that the left side
     * is expected.
     */
    static String getLiteral(String token, String expected) throws XPathException
    {
        String predicate = getPredicate(token);
        int index = predicate.indexOf('=');
        String literal = predicate.substring(index + 1).trim();
        if (index == -1 || ! predicate.substring(0, index).trim().equals(expected)
            || literal.length() < 2 || literal.charAt(0) != literal.charAt(literal.length() - 1)
            || "'\"".indexOf(literal.charAt(0)) == -1)
            throw new XPathException("unsupported predicate in " + token);
        return literal.substring(1, literal.length() - 1);
    }
}

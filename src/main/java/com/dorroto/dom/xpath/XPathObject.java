package com.dorroto.dom.xpath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XPath value passed to and returned from an XPathFunction: a string, a node or a node list.
 */
public class XPathObject
{
    private String string;
    private Node node;
    private NodeList nodeList;

    public XPathObject(String string)
    {
        this.string = string;
    }

    public XPathObject(Node node)
    {
        this.node = node;
    }

    public XPathObject(NodeList nodeList)
    {
        this.nodeList = nodeList;
    }

    public boolean isNode() { return node != null; }
    public boolean isNodeList() { return nodeList != null; }
    public Node getNode() { return node; }
    public NodeList getNodeList() { return nodeList; }

    /**
     * The XPath string value: a node gives its string-value, a node list the string-value of its
     * first node, or "" when it is empty.
     */
    public String getString()
    {
        if (node != null) return getStringValue(node);
        if (nodeList != null)
            return nodeList.getLength() > 0 ? getStringValue(nodeList.item(0)) : "";
        return string;
    }

    /**
     * An element or document gives the text of all its descendant text nodes in document order;
     * any other node gives its node value.
     */
    private static String getStringValue(Node node)
    {
        short type = node.getNodeType();
        if (type != Node.ELEMENT_NODE && type != Node.DOCUMENT_NODE) return node.getNodeValue();

        StringBuffer buffer = new StringBuffer();
        appendText(node, buffer);
        return buffer.toString();
    }

    private static void appendText(Node node, StringBuffer buffer)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            short type = child.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                buffer.append(child.getNodeValue());
            else if (type == Node.ELEMENT_NODE)
                appendText(child, buffer);
        }
    }
}

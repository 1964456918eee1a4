/*
 * Selects the name step's elements that have a direct text or CDATA child equal to the predicate's
 * literal; the constructor passes the part before the first '[' to NameNode.
 */
package com.dorroto.dom.xpath.generic;

import com.dorroto.dom.xpath.XPathException;

import org.w3c.dom.Node;

/**
 * "name[text()='v']": the name step's elements with a text child that is v.
 */
public class TextPredicate extends NameNode
{
    private String value;

    public TextPredicate(String token) throws XPathException
    {
        super(token.substring(0, token.indexOf('[')));
        value = getLiteral(token, "text()");
    }

    protected boolean accept(Node node, int position)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            short type = child.getNodeType();
            // Each child is compared whole, so a value split over adjacent text nodes does not
            // match.
            if ((type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                && child.getNodeValue().equals(value))
                return true;
        }
        return false;
    }
}

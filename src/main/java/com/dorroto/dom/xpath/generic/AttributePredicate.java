/*
 * Keeps the name step's elements whose attribute equals a given value; the step itself is the
 * token text before '['.
 */
package com.dorroto.dom.xpath.generic;

import com.dorroto.dom.xpath.XPathException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * "name[@a='v']": the name step's elements whose attribute a is v.
 */
public class AttributePredicate extends NameNode
{
    private String attributeName;
    private String value;

    public AttributePredicate(String token) throws XPathException
    {
        super(token.substring(0, token.indexOf('[')));
        String predicate = getPredicate(token);
        // Takes the name between '@' and '=' and trims it; with no '=', Math.max gives
        // substring(1, 1), so the name is empty.
        attributeName = predicate.substring(1, Math.max(1, predicate.indexOf('='))).trim();
        value = getLiteral(token, "@" + attributeName);
    }

    protected boolean accept(Node node, int position)
    {
        Element element = (Element)node;
        // getAttribute gives "" for a missing attribute, so the hasAttribute check stops a missing
        // attribute from matching an empty value.
        return element.hasAttribute(attributeName) && element.getAttribute(attributeName).equals(value);
    }
}

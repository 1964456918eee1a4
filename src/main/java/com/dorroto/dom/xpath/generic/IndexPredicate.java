/*
 * Keeps only the name step's match whose 1-based position equals the number in the brackets.
 */
package com.dorroto.dom.xpath.generic;

import com.dorroto.dom.xpath.XPathException;

import org.w3c.dom.Node;

/**
 * "name[n]": the n-th match of the name step, counting from 1 in axis order.
 */
public class IndexPredicate extends NameNode
{
    private int index;

    public IndexPredicate(String token) throws XPathException
    {
        super(token.substring(0, token.indexOf('[')));
        try
        {
            // Only a plain integer is accepted, e.g. name[2] gives 2; a bracket holding anything
            // else fails to parse and is reported as unsupported.
            index = Integer.parseInt(getPredicate(token));
        }
        catch (NumberFormatException exception)
        {
            throw new XPathException("unsupported predicate in " + token);
        }
    }

    protected boolean accept(Node node, int position)
    {
        // Positions count from 1, so name[0] or a negative index selects nothing.
        return position == index;
    }
}

/*
 * Matches every child element by handing the wildcard step to NameNode.
 */
package com.dorroto.dom.xpath.generic;

import com.dorroto.dom.xpath.XPathException;

/**
 * "*": every child element.
 */
public class AllNode extends NameNode
{
    public AllNode() throws XPathException
    {
        super("*");
    }
}

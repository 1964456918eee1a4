/*
 * Matches every attribute by handing the attribute-axis wildcard step to NameNode.
 */
package com.dorroto.dom.xpath.generic;

import com.dorroto.dom.xpath.XPathException;

/**
 * "@*": every attribute.
 */
public class AllAttributesNode extends NameNode
{
    public AllAttributesNode() throws XPathException
    {
        super("attribute::*");
    }
}

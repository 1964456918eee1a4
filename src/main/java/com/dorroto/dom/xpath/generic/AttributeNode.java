package com.dorroto.dom.xpath.generic;

import com.dorroto.dom.xpath.XPathException;

/**
 * "@name": the attribute of that name.
 */
public class AttributeNode extends NameNode
{
    public AttributeNode(String token) throws XPathException
    {
        super("attribute::" + token.substring(1));
    }
}

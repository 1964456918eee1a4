package com.dorroto.dom.xpath;

import org.w3c.dom.Node;

/**
 * Receives the node an XPath function reached last, for a path that may then find nothing more.
 */
public interface PartialContainer
{
    void setPartial(Node partial);
}

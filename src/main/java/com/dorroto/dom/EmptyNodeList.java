/*
 * A NodeList that is always empty: its length is 0 and item returns null for any index. SINGLETON
 * lets callers share one instance.
 */
package com.dorroto.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmptyNodeList implements NodeList
{
    public static final EmptyNodeList SINGLETON = new EmptyNodeList();

    public int getLength() { return 0; }
    public Node item(int index) { return null; }
}

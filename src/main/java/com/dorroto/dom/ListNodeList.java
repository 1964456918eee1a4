package com.dorroto.dom;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList view of a List of nodes; changes to the list show through.
 */
public class ListNodeList implements NodeList
{
    private List list;

    public ListNodeList(List list)
    {
        this.list = list;
    }

    public int getLength() { return list.size(); }

    /**
     * Null for an index out of range, as NodeList requires.
     */
    public Node item(int index)
    {
        return index >= 0 && index < list.size() ? (Node)list.get(index) : null;
    }
}

package com.dorrenex.funk;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A list of nodes that is also a DOM NodeList. EMPTY is shared, so nothing may be added to it.
 */
public class ArrayNodeList extends ArrayList implements NodeList {
    public static final ArrayNodeList EMPTY = new ArrayNodeList();

    public int getLength() {
        return size();
    }

    /**
     * As the NodeList contract says, an index out of range gives null.
     */
    public Node item(int index) {
        return (index >= 0 && index < size()) ? (Node) get(index) : null;
    }
}

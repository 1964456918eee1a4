/*
 * A BTree whose nodes are ElementTreeNode instances. The base tree calls newNode whenever it needs
 * a node, and this override supplies the subclass that also keeps a chain of BTreeChild entries.
 */
package com.dorroto.dom;

import com.dorroto.util.BNode;
import com.dorroto.util.BTree;
import com.dorroto.util.BTreeComparator;

public class ElementTree extends BTree
{
    public ElementTree(BTreeComparator comparator, int minKeyCount)
    {
        super(comparator, minKeyCount);
    }

    public ElementTree(BTreeComparator comparator)
    {
        super(comparator);
    }

    protected BNode newNode(int maxKeyCount)
    {
        return new ElementTreeNode(maxKeyCount);
    }
}

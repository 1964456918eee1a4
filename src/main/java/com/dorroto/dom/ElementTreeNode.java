/*
 * A B-tree node that keeps a linked chain of BTreeChild entries, in addition to the keys held by
 * BNode, and keeps that chain in step with key offsets. Each structural operation is overridden
 * the same way: the base class moves the keys first, then the matching BTreeChild helper repairs
 * the chain. Inserts and deletes shift offsets, transfers and rotations move entries between
 * siblings and the parent, and split and merge divide or join chains. A key that is itself a
 * BTreeChild is inserted into the chain of the node that receives it.
 */
package com.dorroto.dom;

import com.dorroto.util.BNode;
import com.dorroto.util.BTree;

class ElementTreeNode extends BNode
{
    static final boolean DEBUG = false;

    /**
     * Head of the chain, walked with getNext. Null means the chain is empty.
     */
    private BTreeChild children;

    public ElementTreeNode(int maxKeyCount)
    { 
        super(maxKeyCount); 
    }

    BTreeChild getChildren()
    {
        return children;
    }

    void setChildren(BTreeChild children)
    {
        this.children = children;
    }

    protected String keyToString(Object key)
    {
        // Byte-array keys are shown as UTF-8 text, and the result falls back to "???" if decoding
        // throws.
        if (key instanceof byte[])
        {
            try { return new String((byte[])key, "UTF-8"); } 
            catch (Exception ex) { return "???"; }
        }
        else return super.keyToString(key);
    }

    /**
     * Retrieves string representation of the tree node.
     * @return tree string.
     */
    public String toString()
    {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("...{");
        for (BTreeChild child = children; child != null; child = child.getNext())
        {
            if (child != children) buffer.append("->");
            buffer.append(keyToString(child));
        }
        buffer.append('}');
        return buffer.toString();
    }

    protected void notifyRemove(int offset)
    {
        Object item = getKeyAt(offset);
        if (item instanceof BTreeChild) ((BTreeChild)item).notifyRemove();
    }

    protected void insertAt(int offset, Object key, BNode child, int mode)
    {
        super.insertAt(offset, key, child, mode);
        // Runs after the base insert has placed the key. It passes the insertion offset and a
        // shift of 1 for the chain entries from that offset.
        BTreeChild.adjust(children, offset, (ElementTreeNode)this, 1);
    }

    protected void deleteAt(int offset, int mode)
    {     
        Object item = null;
        
        super.deleteAt(offset, mode);
        setChildren(BTreeChild.remove(children, offset, true));
    }
    
    protected void transferTo(int offset0, BNode right0, int offset1, int keys)
    {
        ElementTreeNode right = (ElementTreeNode)right0;
        
        // The key at offset0 is captured before the base transfer moves it away. If it is a
        // BTreeChild, it is afterwards inserted into the right node's chain at offset1.
        Object item0 = getKeyAt(offset0);
        Object item1 = null;
        
        super.transferTo(offset0, right, offset1, keys);
        
        setChildren(BTreeChild.remove(children, offset0, true));
        right.setChildren(BTreeChild.remove(right.children, offset1, false)); 
        if (item0 instanceof BTreeChild)
        {
            right.setChildren(BTreeChild.insert(right, (BTreeChild)item0, offset1, false));
        }
    }
    
    protected void rotateLeft(BNode pnode, int index, BNode lnode)
    {
        ElementTreeNode node = (ElementTreeNode)this;
        ElementTreeNode parent = (ElementTreeNode)pnode;
        ElementTreeNode left = (ElementTreeNode)lnode;
        
        // append is the left sibling's key count before the rotation, which is where the parent's
        // separator is inserted in the left chain. For example, a left node with 3 keys receives
        // it at offset 3. rotate is 0 because this node's first key is the one moved into the
        // parent.
        int append = left.getKeyCount();
        int rotate = 0;
        
        Object pitem = parent.getKeyAt(index);
        Object item = node.getKeyAt(rotate);
        
        super.rotateLeft(parent, index, left);
        
        setChildren(BTreeChild.remove(children, rotate, true));
        parent.setChildren(BTreeChild.remove(parent.children, index, false));
        if (pitem instanceof BTreeChild)
        {
            left.setChildren(BTreeChild.insert(left, (BTreeChild)pitem, append, true));
        }
        else
        {
            // Even when the separator is not a BTreeChild, the left chain is shifted by 1 from the
            // append offset.
            BTreeChild.adjust(left.children, append, left, 1);
        }
        if (item instanceof BTreeChild)
        {
            parent.setChildren(BTreeChild.insert(parent, (BTreeChild)item, index, false)); 
        }
    }
    
    protected void rotateRight(BNode pnode, int index, BNode rnode)
    {
        ElementTreeNode node = (ElementTreeNode)this;
        ElementTreeNode parent = (ElementTreeNode)pnode;
        ElementTreeNode right = (ElementTreeNode)rnode;
                
        // prepend is the offset of this node's last key, the one moved into the parent; with 4
        // keys it is 3. rotate is 0, the front of the right sibling, where the parent's separator
        // is inserted.
        int prepend = node.getKeyCount() - 1;
        int rotate = 0;
        
        Object pitem = parent.getKeyAt(index);
        Object item = node.getKeyAt(prepend);
                
        super.rotateRight(parent, index, right);
        
        setChildren(BTreeChild.remove(children, prepend, true));
        parent.setChildren(BTreeChild.remove(parent.children, index, false));
        if (pitem instanceof BTreeChild)
        {
            right.setChildren(BTreeChild.insert(right, (BTreeChild)pitem, rotate, true));
        }
        else
        {
            BTreeChild.adjust(right.children, rotate, right, 1);
        }
        if (item instanceof BTreeChild)
        {
            parent.setChildren(BTreeChild.insert(parent, (BTreeChild)item, index, false)); 
        }
    } 
    
    protected BNode split(BTree tree, int index, BNode parent0, int minKeyCount)
    {
        ElementTreeNode right = (ElementTreeNode)super.split(tree, index, parent0, minKeyCount); 
        // Half the minimum key count is passed to the chain split, together with the parent and
        // the new right node. For example, minKeyCount 5 gives 2.
        setChildren(BTreeChild.split(children, index, (ElementTreeNode)parent0, right, minKeyCount >> 1));
        return right;
    }
        
    protected void merge(BNode right0)
    {
        ElementTreeNode right = (ElementTreeNode)right0;
        
        // The key count is saved before super.merge changes it. The right node's chain is joined
        // at one past that count, so a node that held 3 keys receives the right entries from
        // offset 4.
        int oldNumKeys = getKeyCount();
        super.merge(right);
        setChildren(BTreeChild.merge(children, right.children, this, oldNumKeys+1));
    }

    public void check() {}
}

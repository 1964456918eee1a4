/*
 * Keeps, for each tree node, a linked list of children sorted by ascending offset, and each child
 * weakly references its DOM proxy element. The static helpers insert, remove, split and merge
 * these lists. They shift offsets as slots open or close or move to another node, so that a
 * child's node and offset keep naming its slot. Sibling and parent queries go back through the
 * parent element using that node and offset pair. Subclasses supply the attribute storage.
 */
package com.dorroto.dom;

import com.dorroto.Cleanup;
import com.dorroto.ReferenceQueue;

import java.lang.ref.WeakReference;

import org.w3c.dom.Node;

/**
 * The child holds its proxy element only as a weak reference registered with the global queue;
 * cleanup hands the child back to its parent element.
 */
abstract public class BTreeChild extends WeakReference implements Cleanup {
    BTreeParentElement parent;

    /**
     * The tree node holding this child; null after the child is removed.
     */
    ElementTreeNode node;

    // Position of this child within its tree node.
    int offset;
    /**
     * Next child in the same tree node's list; insert keeps the list ordered by ascending offset.
     */
    private BTreeChild next;

    /**
     * Finds the first child at or past offset and shifts it and every later child by adjust,
     * moving them to newNode when that is non-null. Example: offsets 1,4,6 with offset 3 and
     * adjust 2 give 1,6,8.
     */
    static void adjust(BTreeChild children, int offset, ElementTreeNode newNode, int adjust) {
        for (BTreeChild child = children;child != null;child = child.next) {
            if (child.offset >= offset) {
                adjust(child, newNode, adjust);
		break;
            }
        }	
    }

    /**
     * Shifts the whole list from children onward; a null newNode keeps each child's current node.
     */
    static void adjust(BTreeChild children, ElementTreeNode newNode, int adjust) {
        for (BTreeChild child = children;child != null;child = child.next) {
	    if (newNode != null) {
                child.node = newNode;
	    }
	    child.offset += adjust;
        }
    }

    /**
     * Links newChild before the first child whose offset is at or past offset, keeping the list
     * sorted, and returns the head, which may now be newChild. With doAdjust, that child and all
     * after it move up by one: inserting at 2 into 0,2,5 gives 0,2(new),3,6.
     */
    static BTreeChild insert(ElementTreeNode node, BTreeChild newChild, int offset, boolean doAdjust) {
        BTreeChild head = node.getChildren();
        newChild.node = node;
        newChild.offset = offset;
        BTreeChild next = head;
        BTreeChild prev = null;
        for (;next != null;prev = next, next = next.next) {
            if (next.offset >= offset) {
                break;
            }
        }
        if (prev != null) {
            prev.next = newChild;
        }
        else {
            head = newChild;
        }
        newChild.next = next;
        if (doAdjust) {
            adjust(next, null, 1);
        }
        return head;
    }

    /**
     * Unlinks the child at exactly offset, if there is one, and returns the head, which may have
     * changed. With doAdjust every later child moves down by one, even when no child sits at
     * offset. Example: removing 2 from 0,2,5 leaves 0,4.
     */
    static BTreeChild remove(BTreeChild children, int offset, boolean doAdjust) {
        BTreeChild child = children;
        BTreeChild prev = null;
        for (;child != null;prev = child, child = child.next) {
            if (child.offset >= offset) {
                break;
            }
        }
        if (child != null) {
            BTreeChild firstToShift;
	    if (child.offset == offset) {
                if (prev != null) {
                    prev.next = child.next;
                }
                else {
                    // The child was the list head.
                    children = child.next;
                }
                firstToShift = child.next;
                // Clearing the link lets checkRemoved tell an unlinked child from one still
                // chained to a follower.
                child.next = null;
	    }
	    else {
                firstToShift = child;
	    }
            if (doAdjust) {
                adjust(firstToShift, null, -1);
	    }
        }
        return children;
    }

    /**
     * Cuts the list at rightOffset for a node split and returns the children below it, which stay.
     * The child exactly at rightOffset moves into root at offset without shifting root's other
     * children, and later children move to rnode. Example: with rightOffset 3, a child at 5
     * becomes offset 1 in rnode, since 3 + 1 slots precede it.
     */
    static BTreeChild split(BTreeChild children, int offset, ElementTreeNode root, ElementTreeNode rnode, int rightOffset) {
        BTreeChild i = children;
        BTreeChild prev = null;
        for (;i != null;prev = i, i = i.next) {
            if (i.offset >= rightOffset) {
                break;
            }
        }
	if (prev != null) {
            prev.next = null;
	}
	else {
            children = null;
	}
        if (i != null) {
	    if (i.offset == rightOffset) {
                rnode.setChildren(i.next);
		i.next = null;
		root.setChildren(insert(root, i, offset, false));
	    }
	    else {
                rnode.setChildren(i);
	    }
	    adjust(rnode.getChildren(), rnode, -(rightOffset + 1));
        }
        return children;
    }

    /**
     * Appends list after the last child and returns the head. Before linking, list's children are
     * moved to node and their offsets shifted by adjust; an empty children list simply becomes
     * list.
     */
    static BTreeChild merge(BTreeChild children, BTreeChild list, ElementTreeNode node, int adjust) {
        BTreeChild i = children;
        BTreeChild last = null;
	for (i = children;i != null;i = i.next) {
            last = i;
	}
        adjust(list, node, adjust);
        if (last != null) {
            last.next = list;
	}
	else {
            children = list;
	}
        return children;
    }

    protected BTreeChild(BTreeChildProxyElement referent, BTreeParentElement parent, ElementTreeNode node, int offset) {
        super(referent, ReferenceQueue.GLOBAL);
        this.parent = parent;
        this.node = node;
        this.offset = offset;
    }

    BTreeChild getNext() {
        return next;
    }

    public ElementTreeNode getNode() {
        return node;
    }

    /**
     * @return the next sibling.
     */
    public Node getNextSibling() {
        // The neighbour is resolved by the parent from this tree node and slot, not from a stored
        // link.
        return parent.getNextChild(node, offset);
    }

    /**
     * @return the parent node.
     */
    public Node getParentNode() {
        return parent;
    }

    /**
     * @return the previous sibling.
     */
    public Node getPreviousSibling() {
        return parent.getPreviousChild(node, offset);
    }

    public void cleanup() {
        parent.cleanupElement(this);
    }

    /**
     * Detaches this child from its tree node.
     */
    protected void notifyRemove() {
        node = null;
    }

    /**
     * Throws only while the child still links to a following child, a link that remove clears.
     */
    void checkRemoved() {
        if (next != null) {
            throw new IllegalStateException();
        }
    }

    abstract public byte[] getBytes();
    abstract public String getAttribute(String name);
    abstract public boolean hasAttributes();
    abstract public boolean hasAttribute(String name);
    abstract public void setAttribute(String name, String value);
    abstract public String getAttributeName(int offset);
    abstract public int getAttributeCount();
}

/*
 * Holds one node of an order-statistic B-tree: sorted keys in a fixed-capacity array and, once the
 * node is internal, a child array one slot longer. Each node's size counts every key in its
 * subtree. Each insert, delete or relink pushes its size change up the parent chain through
 * adjustSize, stopping at a node whose size setIgnoreSizeChanges has made negative. BTree marks a
 * parent that way while it splits, rotates or merges that parent's children, so moves between
 * siblings leave the parent's total as it was. Positional lookup in get and leftSize relies on
 * these counts being exact.
 */
package com.dorroto.util;

import java.util.Arrays;

/**
 * Internal node of a B-Tree.
 */

public class BNode {
    static final boolean DEBUG = false;
    static final boolean ARRAYCOPY = true;

    /**
     * Modes pick which child slot travels with a key: LEFT is the slot at the key's offset, RIGHT
     * the slot after it, and LEAF is accepted only by leaves.
     */
    static final int MODE_LEFT = 0;
    static final int MODE_RIGHT = 1;
    static final int MODE_LEAF = -1;

    /**
     * Null for the root; set whenever this node is linked in as a child.
     */
    BNode parent;
    /**
     * Keys occupy keyArray[0..numKeys-1] in comparator order.
     */
    int numKeys;
    private Object[] keyArray;
    /**
     * Null while the node is a leaf; once allocated it holds numKeys+1 live children.
     */
    private BNode[] childArray;
    /**
     * Key count of the whole subtree; it goes negative while the node is marked to stop size
     * propagation.
     */
    int size;

    static int nextID = 0;
    /**
     * Ids come from a shared static counter and appear in toString output.
     */
    protected int id = nextID++;

    protected boolean dontCheck = false;

    /**
     * Constructs a leaf node.
     *
     * @param maxKeys maximum number of keys
     */
    public BNode(int maxKeys) {
        numKeys = 0;
        size = 0;
        keyArray = new Object[maxKeys];
    }

    public int getID() {
        return id;
    }

    public void clear() {
        // Keeps the key array's capacity; only the used slots are cleared.
        Arrays.fill(keyArray, 0, numKeys, null);
        childArray = null;
        numKeys = 0;
        size = 0;
    }

    StringBuffer appendNode(StringBuffer buffer, BNode n) {
        buffer.append("<");
        if (n != null) {
            buffer.append(n.id);
        } else {
            buffer.append("null");
        }
        buffer.append(">");
        return buffer;
    }

    /**
     * Counts the keys in this subtree that come before position offset: offset keys, plus the
     * sizes of the children before it, plus with equal the child at offset. E.g. offset 2 with
     * child sizes 3, 4, 5 gives 9 without equal and 14 with it.
     */
    protected int leftSize(int offset, boolean equal) {
        int left = offset;
        if (childArray != null) {
            int high = equal ? offset + 1 : offset;
            for (int i = 0; i < high; i++) {
                left += childArray[i].size;
            }
        }
        return left;
    }

    public void check() {
    }

    protected String keyToString(Object key) {
        return key.toString();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<");
        buffer.append(id);
        buffer.append(">(");
        buffer.append(size);
        buffer.append("):[");

        // Output looks like <id>(size):[<child>key<child>...]; a leaf prints <null> for each
        // child.
        appendNode(buffer, getChildAt(0));
        for (int i = 0; i < numKeys; i++) {
            buffer.append(keyToString(keyArray[i]));
            BNode n = getChildAt(i + 1);
            appendNode(buffer, n);
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Visits this node and then all of its sub-nodes.
     */
    void walk(Walker walker) {
        walker.walk(this);
        for (int i = 0; i < numKeys + 1; i++) {
            if (getChildAt(i) != null) {
                getChildAt(i).walk(walker);
            }
        }
    }

    /**
     * Returns true if this node is a leaf node (i.e. there are no sub-nodes).
     */
    boolean isLeaf() {
        return childArray == null;
    }

    /**
     * Returns the number of keys which have been set.
     */
    public int getKeyCount() {
        return numKeys;
    }

    /**
     * Returns the number of keys this node can hold.
     */
    public int getKeyCapacity() {
        return keyArray.length;
    }

    protected boolean isIgnoreSizeChanges() {
        return size < 0;
    }

    /**
     * Negates size whatever b is, so callers pair a true call with a false call in try/finally to
     * get the count back.
     */
    void setIgnoreSizeChanges(boolean b) {
        size = -size;
    }

    void setDontCheck(boolean b) {
        dontCheck = b;
    }

    /**
     * Stops before updating a marked (negative) node, so that node and its ancestors keep their
     * totals.
     */
    private void adjustSize(int amt) {
        BNode node = this;
        while (node.size >= 0) // node.isIgnoreSizeChanges() == false
        {
            node.size += amt;
            node = node.parent;
            if (node == null) {
                break;
            }
        }
    }

    public Object getKeyAt(int offset) {
        return keyArray[offset];
    }

    public void setKeyAt(int offset, Object key) {
        keyArray[offset] = key;
    }

    void checkNodeArray() {
        if (childArray == null) {
            // One more slot than keys, since n keys separate n+1 children; allocating turns a leaf
            // into an internal node.
            childArray = new BNode[keyArray.length + 1];
        }
    }

    /**
     * Returns null if this is a leaf node.
     */
    public BNode getChildAt(int offset) {
        return childArray != null ? childArray[offset] : null;
    }

    /**
     * Replaces a child and pushes the difference between the new and old subtree sizes up the
     * parents.
     */
    void setChildAt(int offset, BNode node) {
        if (node != null) {
            checkNodeArray();
        }
        node.parent = this;

        // Keep size correct.
        BNode old = childArray[offset];
        int amt = 0;
        if (old != null) {
            amt -= old.size;
        }
        childArray[offset] = node;
        amt += node.size;
        adjustSize(amt);
    }

    protected void notifyRemove(int index) {
    }

    /**
     * @return index of the key if found, otherwise -(insertion point) - 1
     */
    public int indexOf(Object key, BTreeComparator comparator) {
        // Binary search.
        int lo = 0;
        int hi = numKeys - 1;
        int mid = 0;

        // The first key is already greater, so the insertion point is 0, returned as -1.
        if (comparator.compare(keyArray[lo], key) > 0) {
            return -1;
        }

        do {
            mid = (lo + hi) / 2;

            if (comparator.compare(keyArray[mid], key) == 0) {
                return mid;
            }

            if (comparator.compare(keyArray[mid], key) > 0) {
                hi = mid - 1;
            } else {
                lo = mid + 1;
            }
        } while (lo <= hi);

        // lo is the insertion point: for keys 10, 20, 30 and key 25, lo goes 0→2 and hi 2→1,
        // returning -3.
        return -lo - 1;
    }

    /**
     * Finds the key at in-order index keyIndex in this subtree, skipping whole children by size
     * and counting each key as one. E.g. child sizes 3 and 5 with keyIndex 4: child 0 is skipped
     * (4→1), key 0 is skipped (1→0), and the search goes into child 1 at index 0. Stores the node
     * and offset found in location.
     */
    public Object get(int keyIndex, BTreeComparator comparator, BTreeLocation location) {

        for (int i = 0; i < numKeys; i++) {
            if (childArray != null) {
                BNode child = getChildAt(i);
                if (keyIndex < child.size) {
                    return child.get(keyIndex, comparator, location);
                }
                keyIndex -= child.size;
            }

            if (keyIndex == 0) {
                if (location != null) {
                    location.node = this;
                    location.offset = i;
                }
                return getKeyAt(i);
            }
            keyIndex--;
        }

        // The index lies past the last key, so it falls in the rightmost child.
        return getChildAt(numKeys).get(keyIndex, comparator, location);
    }

    void copyFrom(int offset, BNode src, int srcOffset) {
        // Overwrites one key only; no size changes.
        keyArray[offset] = src.keyArray[srcOffset];
    }

    /**
     * Moves a key out: copies it into dest's slot, then deletes it here along with the child
     * chosen by destMode.
     */
    protected void transferTo(int srcOffset, BNode dest, int destOffset, int destMode) {
        dest.copyFrom(destOffset, this, srcOffset);
        deleteAtInternal(srcOffset, destMode);
    }

    private void insertAtFrom(int offset, int offsetMode, BNode src, int srcOffset) {
        Object key = src.keyArray[srcOffset];
        insertAtInternal(offset, key, null, offsetMode);
    }

    /**
     * Called on the left sibling of starveNode, with favorNode their parent and favorOffset the
     * separator. The separator moves to the front of starveNode, this node's last child becomes
     * starveNode's first, and this node's last key replaces the separator. The child is relinked
     * before deleteAtInternal clears its slot here; the caller marks the parent so its total stays
     * the same.
     */
    protected void rotateRight(BNode favorNode, int favorOffset, BNode starveNode) {
        starveNode.insertAtFrom(0, MODE_LEFT, favorNode, favorOffset);
        if (!starveNode.isLeaf()) {
            starveNode.setChildAt(0, getChildAt(numKeys));
        }
        favorNode.copyFrom(favorOffset, this, numKeys - 1);
        deleteAtInternal(numKeys - 1, MODE_RIGHT);
    }

    /**
     * Mirror of rotateRight, called on the right sibling: the separator goes to the end of
     * starveNode, and this node's first key and child move over.
     */
    protected void rotateLeft(BNode favorNode, int favorOffset, BNode starveNode) {
        starveNode.insertAtFrom(starveNode.numKeys, MODE_RIGHT, favorNode, favorOffset);
        if (!starveNode.isLeaf()) {
            starveNode.setChildAt(starveNode.numKeys, getChildAt(0));
        }
        favorNode.copyFrom(favorOffset, this, 0);
        deleteAtInternal(0, MODE_LEFT);
    }

    /**
     * Internal nodes need LEFT or RIGHT to know which child slot to shift; leaves accept any mode.
     */
    private void checkMode(int mode) {
        if (childArray != null) {
            switch (mode) {
                case MODE_LEFT:
                case MODE_RIGHT:
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Leaf mode
     */
    public void insertAt(int index, Object key) {
        insertAt(index, key, null, MODE_LEAF);
    }

    protected void insertAt(int offset, Object key, BNode child, int mode) {
        insertAtInternal(offset, key, child, mode);
    }

    /**
     * Requires numKeys below capacity; adds 1 plus the child's size up the parent chain.
     */
    private void insertAtInternal(int offset, Object key, BNode child, int mode) {
        checkMode(mode);

        // Shift over for new key.
        System.arraycopy(keyArray, offset, keyArray, offset + 1, numKeys - offset);
        keyArray[offset] = key;

        int amt = 1;
        if (childArray != null) {
            // E.g. numKeys 3, offset 1, MODE_RIGHT: childOffset is 2, children 2 and 3 move to 3
            // and 4, and the new child fills slot 2.
            int childOffset = (mode == MODE_LEFT) ? offset : offset + 1;

            // Shift over for new child.
            System.arraycopy(childArray, childOffset, childArray,
                             childOffset + 1, numKeys - childOffset + 1);
            if (child != null) {
                child.parent = this;
                amt += child.size;
            }
            childArray[childOffset] = child;
        }

        numKeys++;
        adjustSize(amt);
    }

    /**
     * Leaf mode.
     */
    public void deleteAt(int offset) {
        deleteAt(offset, MODE_LEAF);
    }

    protected void deleteAt(int offset, int mode) {
        deleteAtInternal(offset, mode);
    }

    /**
     * Removes the key at offset and, in an internal node, the child beside it chosen by mode,
     * subtracting 1 plus that child's size up the parent chain.
     */
    private void deleteAtInternal(int offset, int mode) {
        checkMode(mode);

        // Shift over to remove old key.
        System.arraycopy(keyArray, offset + 1, keyArray, offset, numKeys - 1 - offset);
        // Clears the last slot left empty by the shift.
        keyArray[numKeys - 1] = null;

        int amt = -1;
        if (childArray != null) {
            int childOffset = (mode == MODE_LEFT) ? offset : offset + 1;

            // Shift over to remove old child.
            amt -= childArray[childOffset].size;
            System.arraycopy(childArray, childOffset + 1, childArray, childOffset,
                             numKeys - childOffset);
            childArray[numKeys] = null;
        }

        numKeys--;
        adjustSize(amt);
    }

    /**
     * Appends srcNode's keys and children after a gap at index numKeys, which the caller fills
     * with the separator from the parent; size already counts that separator. E.g. 2 keys here and
     * 2 in srcNode: the source keys land at 3 and 4, slot 2 waits, and numKeys becomes 5. No
     * change is pushed to ancestors.
     */
    protected void merge(BNode srcNode) {
        System.arraycopy(srcNode.keyArray, 0, keyArray, numKeys + 1, srcNode.numKeys);
        keyArray[numKeys] = null;

        if (childArray != null) {
            for (int i = 0; i < srcNode.numKeys; i++) {
                BNode child = srcNode.childArray[i];
                child.parent = this;
                childArray[i + numKeys + 1] = child;
            }
            BNode child = srcNode.childArray[srcNode.numKeys];
            child.parent = this;
            childArray[srcNode.numKeys + numKeys + 1] = child;
        }
        numKeys += srcNode.numKeys + 1;
        size += srcNode.size + 1;
    }

    /**
     * Splits this full node around its median at mid = maxKeys >> 1: the upper keys and children
     * go to a new node, and the median goes into parent at offset with the new node to its right.
     * E.g. with maxKeys 3, keys a, b, c leave a here, send b up and put c in the new node.
     */
    protected BNode split(BTree tree, int offset, BNode parent, int maxKeys) {
        BNode newNode = tree.newNode(maxKeys);
        int mid = maxKeys >> 1;
        newNode.numKeys = mid;
        System.arraycopy(keyArray, mid + 1, newNode.keyArray, 0, mid);

        // Move the upper half of the children to the new node and update links.
        int amt = 0;
        if (!isLeaf()) {
            newNode.checkNodeArray();
            for (int k = 0; k <= mid; k++) {
                BNode child = childArray[k + mid + 1];
                child.parent = newNode;
                newNode.childArray[k] = child;
                amt += child.size;
            }
        }
        numKeys = mid;
        // This node loses its mid upper keys, the median and the moved subtrees; the new node's
        // size must be set before insertAt reads it.
        size -= (mid + 1 + amt);
        newNode.size = mid + amt;

        // Reads the median before the fill below clears it; the insert adds 1 plus the new node's
        // size upward unless parent is marked.
        parent.insertAt(offset, keyArray[mid], newNode, MODE_RIGHT);

        // dereference some previous keyArray elements
        Arrays.fill(keyArray, mid, keyArray.length, null);

        return newNode;
    }

    /**
     * Callback used by walk, which passes each node in preorder.
     */
    interface Walker {
        void walk(Object o);
    }
}

package com.dorroto.util;

/**
 * Generic B-Tree implementation for Java.
 */

public class BTree {
    static final int DEFAULT_DEGREE = 32;
    static final boolean DEBUG = false;

    private int degree;
    private BTreeComparator comparator;
    private BNode root;
    private int size;

    /**
     * Constructs a new B-Tree with the specified key comparator.
     *
     * @param degree the minimum branching factor of the tree. Values of zero
     * or less select the default. The minimum number of keys maintained by
     * each node (except for the root) is <tt>degree-1</tt>. The maximum
     * number is <tt>2*degree-1</tt>.
     * @param comparator comparator to order keys in B-Tree.
     */
    public BTree(BTreeComparator comparator, int degree) {
        if (degree <= 0) {
            degree = DEFAULT_DEGREE;
        }
        this.degree = degree;
        this.comparator = comparator;
        // Root starts as an empty leaf holding at most 2*degree-1 keys; default degree 32 gives
        // 63.
        root = newNode(degree * 2 - 1);
        size = 0;
    }

    public BTree(BTreeComparator comparator) {
        this(comparator, -1);
    }

    protected BNode newNode(int keyCapacity) {
        return new BNode(keyCapacity);
    }

    /**
     * Sets the comparator used for this B-Tree. This method can be called only
     * if the B-Tree is empty.
     */
    public void setComparator(BTreeComparator comparator) {
        if (size > 0) {
            throw new IllegalStateException("Cannot set a comparator when tree has data");
        }
        this.comparator = comparator;
    }

    /**
     * Clears the B-Tree of all keys.
     */
    public void clear() {
        // Clearing the root drops its child array, leaving one empty leaf.
        root.clear();
        size = 0;
    }

    /**
     * Debug method.
     */
    public void check() {
    }

    /**
     * For debugging purposes.
     */
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        if (root != null) {
            // One-element array so the anonymous walker can change the flag; nodes print in
            // preorder, one per line.
            final boolean first[] = new boolean[1];
            first[0] = true;
            root.walk(new BNode.Walker() {
                public void walk(Object o) {
                    if (first[0]) {
                        first[0] = false;
                    } else {
                        buffer.append("\n");
                    }
                    buffer.append(o);
                }
            });
        }
        return buffer.toString();
    }

    /**
     * Returns the number of keys in this B-Tree.
     */
    public int size() {
        return size;
    }

    /**
     * Returns the root node used internally by this B-Tree.
     */
    BNode getRoot() {
        return root;
    }

    /**
     * Adds the given key to this nonfull B-Tree. Do not call into
     * internal nodes which are full. Adding to nonfull nodes guarantees that
     * we cannot overflow any node in a subtree.
     * @return position of the key
     */
    private int addNonfull(BNode node, Object key) {
        // pos sums keys ordered before the new key: leftSize of each child passed plus the leaf
        // offset.
        int pos = 0;
        while (true) {
            int offset = 0;
            // indexOf needs at least one key.
            if (node.numKeys == 0) {
                offset = 0;
            } else {
                offset = node.indexOf(key, comparator);

                if (offset >= 0) {
                    // Splits done on the way down remain; size is not incremented.
                    throw new BTreeKeyAlreadyExistsException(
                            "Key already exists, key = '" + key + "'");
                } else {
                    offset = -offset - 1;
                }
            }

            if (node.isLeaf()) {
                node.insertAt(offset, key, null, BNode.MODE_LEAF);
                pos += offset;
                return pos;
            }

            BNode child = node.getChildAt(offset);

            // Split if child node is full.
            if (child.numKeys == degree * 2 - 1) {
                // Splitting before descending leaves the child room for a key moved up from its
                // own child. Masking node keeps the split's insert from recounting keys already in
                // its subtree.
                node.setIgnoreSizeChanges(true);
                try {
                    child.split(this, offset, node, degree * 2 - 1);
                } finally {
                    node.setIgnoreSizeChanges(false);
                }
                // Search node again: the key moved up separates the halves and may be the key
                // itself.
                continue;
            }

            // Computed after any split so it reflects node's current children.
            pos += node.leftSize(offset, false);

            node = child;
        }
    }

    /**
     * Adds the key to the tree and returns its index.
     */
    public int add(Object key) {
        // A full root is split under a new root, the only way the tree grows taller. setChildAt
        // runs before masking so the new root takes the old root's size.
        if (root.numKeys == degree * 2 - 1) {
            BNode oldRoot = root;
            root = newNode(degree * 2 - 1);
            root.setChildAt(0, oldRoot);
            root.setIgnoreSizeChanges(true);
            try {
                oldRoot.split(this, 0, root, degree * 2 - 1);
            } finally {
                root.setIgnoreSizeChanges(false);
            }
        }

        int pos = addNonfull(root, key);

        size++;

        return pos;
    }


    /**
     * Delete the given key from the tree. Each node descended into is first
     * given at least <tt>degree</tt> keys, so no node can underflow.
     */
    private int remove(BNode node, Object key, int offset, BNode dstNode, int dstOffset) {
        // offset is node's indexOf result. A non-null dstNode means key is a predecessor or
        // successor to move into dstNode at dstOffset instead of deleting; pos is then not
        // counted.
        int pos = 0;
        while (true) {
            if (offset >= 0) {
                if (node.isLeaf()) {
                    if (dstNode != null) {
                        dstNode.notifyRemove(dstOffset);
                        // The leaf key replaces the deleted key in dstNode.
                        node.transferTo(offset, dstNode, dstOffset, BNode.MODE_LEAF);
                    } else {
                        pos += offset;
                        node.notifyRemove(offset);
                        node.deleteAt(offset, BNode.MODE_LEAF);
                    }
                    return pos;
                }

                if (dstNode == null) {
                    pos += node.leftSize(offset, true);
                }

                BNode leftNode = node.getChildAt(offset);
                BNode rightNode = node.getChildAt(offset + 1);
                BNode favorNode;

                // Left child has a spare key: replace the key with its predecessor, the last key
                // of the rightmost leaf below. predOffset is negative unless that key sits in
                // leftNode itself.
                if (leftNode.numKeys >= degree) {
                    favorNode = leftNode;
                    while (!favorNode.isLeaf()) {
                        favorNode = favorNode.getChildAt(favorNode.numKeys);
                    }
                    Object pred = favorNode.getKeyAt(favorNode.numKeys - 1);
                    int predOffset = leftNode.indexOf(pred, comparator);
                    remove(leftNode, pred, predOffset, node, offset);
                } else if (rightNode.numKeys >= degree) {
                    favorNode = rightNode;
                    while (!favorNode.isLeaf()) {
                        favorNode = favorNode.getChildAt(0);
                    }
                    Object succ = favorNode.getKeyAt(0);
                    int succOffset = rightNode.indexOf(succ, comparator);
                    remove(rightNode, succ, succOffset, node, offset);
                } else {
                    // Both children hold degree-1 keys: drop the key and rightNode from node,
                    // merge into leftNode, then delete the empty pivot slot there. Example: degree
                    // 3 gives 2+1+2=5 keys, the capacity.
                    int pivotOffset = leftNode.numKeys;
                    node.setIgnoreSizeChanges(true);
                    try {
                        node.notifyRemove(offset);
                        node.deleteAt(offset, BNode.MODE_RIGHT);
                        leftNode.merge(rightNode);
                    } finally {
                        node.setIgnoreSizeChanges(false);
                    }
                    // Result unused; pos already counts keys before the removed key.
                    remove(leftNode, key, pivotOffset, null, 0);
                }

                return pos;
            }

            // Key absent; nodes on the way down may already have been rebalanced.
            if (node.isLeaf()) {
                throw new BTreeKeyNotFoundException(
                        "Key not found, key = '" + key + "'");
            }

            offset = -offset - 1;
            BNode child = node.getChildAt(offset);

            // Make sure the node we are going to descend into has at least
            // degree keys, borrowing from or merging with a sibling.
            if (child.numKeys < degree) {
                BNode leftNode = null;
                BNode rightNode = null;

                // Borrow through separator offset-1 from a left sibling with a spare key.
                if (offset > 0) {
                    leftNode = node.getChildAt(offset - 1);
                    if (leftNode.numKeys >= degree) {
                        node.setIgnoreSizeChanges(true);
                        try {
                            leftNode.rotateRight(node, offset - 1, child);
                        } finally {
                            node.setIgnoreSizeChanges(false);
                        }
                    }
                }

                // Only if still short and a right sibling exists.
                if (child.numKeys < degree && offset < node.numKeys) {
                    rightNode = node.getChildAt(offset + 1);
                    if (rightNode.numKeys >= degree) {
                        node.setIgnoreSizeChanges(true);
                        try {
                            rightNode.rotateLeft(node, offset, child);
                        } finally {
                            node.setIgnoreSizeChanges(false);
                        }
                    }
                }

                // Still below the minimum, so merge with a sibling.
                if (child.numKeys < degree) {
                    // The merged node sits at offset-1, so offset drops by one; the separator
                    // fills the empty pivot slot and child's slot leaves node.
                    if (leftNode != null) {
                        node.setIgnoreSizeChanges(true);
                        try {
                            offset--;
                            int pivotOffset = leftNode.numKeys;
                            leftNode.merge(child);
                            node.transferTo(offset, leftNode, pivotOffset,
                                            BNode.MODE_RIGHT);
                            child = leftNode;
                        } finally {
                            node.setIgnoreSizeChanges(false);
                        }
                    } else if (rightNode != null) {
                        node.setIgnoreSizeChanges(true);
                        try {
                            int pivotOffset = child.numKeys;
                            child.merge(rightNode);
                            node.transferTo(offset, child, pivotOffset,
                                            BNode.MODE_RIGHT);
                        } finally {
                            node.setIgnoreSizeChanges(false);
                        }
                    } else {
                        // Shouldn't get here.
                        throw new IllegalStateException();
                    }
                }
            }

            if (dstNode == null) {
                pos += node.leftSize(offset, false);
            }

            node = child;
            // A negative result drives the next descent.
            offset = node.indexOf(key, comparator);
        }
    }

    public int remove(Object key) {
        int pos;
        try {
            // indexOf needs at least one key; an empty tree gives the missing-key exception.
            pos = remove(root, key, root.numKeys == 0 ? -1 : root.indexOf(key, comparator), null, 0);
        } finally {
            // A merge can empty the root while leaving one child, even when the key then proves
            // missing; that child becomes root, the only way the tree gets shorter.
            if (root.numKeys == 0) {
                BNode child = root.getChildAt(0);
                if (child != null) {
                    root = child;
                    root.parent = null;
                }
            }
        }

        // A missing key throws before this, so size drops only on success.
        size--;
        return pos;
    }

    /**
     * @param offset the offset of an element
     * @return the element at specified offset
     * @throws IndexOutOfBoundsException if offset is out of range
     * <tt>(offset < 0 || offset >= size())</tt>
     */
    public Object get(int offset) {
        return get(offset, null);
    }

    public static void checkIndex(int index, int size) {
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
    }

    public Object get(int offset, BTreeLocation loc) {
        checkIndex(offset, size);
        return root.get(offset, comparator, loc);
    }

    public boolean contains(Object key) {
        BNode node = root;
        // Checked first because indexOf reads the first key.
        if (size == 0) {
            return false;
        }

        int offset;
        while (true) {
            offset = node.indexOf(key, comparator);

            if (offset >= 0) {
                return true;
            }

            // A leaf has no children, ending the search.
            if ((node = node.getChildAt(-offset - 1)) == null) {
                return false;
            }
        }
    }

    /**
     * @return offset of the object or -1 if not found
     */
    public int getIndex(Object key) {
        return getIndex(key, null);
    }

    public int getIndex(Object key, BTreeLocation loc) {
        BNode node = root;
        if (size == 0) {
            return -1;
        }

        int offset;
        // pos sums keys left of each child taken plus, on a hit, those before the key in its node.
        int pos = 0;
        while (true) {
            offset = node.indexOf(key, comparator);

            if (offset >= 0) {
                pos += node.leftSize(offset, true);

                if (loc != null) {
                    loc.node = node;
                    loc.offset = offset;
                }

                return pos;
            }

            offset = -offset - 1;
            BNode child = node.getChildAt(offset);

            if (child == null) {
                return -1;
            }

            pos += node.leftSize(offset, false);

            node = child;
        }
    }
}

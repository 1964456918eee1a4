/*
 * Tests BTree with degree 2: the indices that add and remove report, lookup by index and by key,
 * cursor and location walks in both directions, and that a duplicate or missing key throws and
 * leaves the tree as it was. The tree helper adds keys in a scrambled order, so the checks do not
 * rest on ascending insertion.
 */
package com.dorroto.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BTreeTest {
    static final BTreeComparator INTS = new BTreeComparator() {
        public int compare(Object o1, Object o2) {
            return ((Integer) o1).compareTo((Integer) o2);
        }
    };

    /** Degree 2 keeps nodes at 1 to 3 keys, so 40 keys make a tree several levels deep. */
    static BTree tree(int n) {
        BTree tree = new BTree(INTS, 2);
        for (int i = 0; i < n; i++) {
            // Since 17 and 40 share no factor, i * 17 % 40 gives each of 0 to 39 once, in the
            // order 0, 17, 34, 11, 28, ...; an n that is a multiple of 17 would repeat key 0.
            tree.add(Integer.valueOf(i * 17 % n));
        }
        return tree;
    }

    @Test
    public void addFindAndRemoveKeepKeysInOrder() {
        BTree tree = new BTree(INTS, 2);
        // add returns the index the new key takes: 20 goes to 0, 10 goes before it at 0, and 30
        // lands after both at 2.
        assertEquals(0, tree.add(Integer.valueOf(20)));
        assertEquals(0, tree.add(Integer.valueOf(10)));
        assertEquals(2, tree.add(Integer.valueOf(30)));

        tree = tree(40);
        assertEquals(40, tree.size());
        for (int i = 0; i < 40; i++) {
            assertEquals(Integer.valueOf(i), tree.get(i));
            assertEquals(i, tree.getIndex(Integer.valueOf(i)));
        }
        assertFalse(tree.contains(Integer.valueOf(40)));
        // A key below all others is absent, and getIndex gives -1 for it.
        assertEquals(-1, tree.getIndex(Integer.valueOf(-5)));

        for (int i = 0; i < 20; i++) {
            // Removing 0, 2, 4, ... in turn: key 2i sits at index i.
            assertEquals(i, tree.remove(Integer.valueOf(2 * i)));
        }
        assertEquals(20, tree.size());
        for (int i = 0; i < 20; i++) {
            assertEquals(Integer.valueOf(2 * i + 1), tree.get(i));
            assertFalse(tree.contains(Integer.valueOf(2 * i)));
        }
        // After 20 removals, index 20 is one past the end and must throw.
        try {
            tree.get(20);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void cursorsWalkBothWays() {
        BTree tree = tree(40);
        BTreeCursor cursor = new BTreeCursor();
        cursor.start(tree);
        for (int i = 0; i < 40; i++) {
            assertTrue(cursor.hasNext());
            assertEquals(Integer.valueOf(i), cursor.next());
        }
        assertFalse(cursor.hasNext());
        // end places the cursor after the last key, so previous walks back from 39.
        cursor.end(tree);
        for (int i = 39; i >= 0; i--) {
            assertEquals(Integer.valueOf(i), cursor.previous());
        }
        assertFalse(cursor.hasPrevious());

        BTreeLocation location = new BTreeLocation();
        location.start(tree);
        for (int i = 0; i < 40; i++) {
            assertEquals(Integer.valueOf(i), location.next(true));
        }
        // Once all 40 keys are taken, next(false) gives null.
        assertNull(location.next(false));
        location.end(tree);
        for (int i = 39; i >= 0; i--) {
            assertEquals(Integer.valueOf(i), location.previous(true));
        }
        assertFalse(location.hasPrevious());
    }

    @Test
    public void duplicateAndMissingKeysThrowAndLeaveTreeWhole() {
        try {
            new BTree(INTS, 2).remove(Integer.valueOf(1));
            fail();
        } catch (BTreeKeyNotFoundException expected) {
        }
        BTree tree = new BTree(INTS, 2);
        for (int i = 1; i <= 7; i++) {
            tree.add(Integer.valueOf(i));
        }
        try {
            // 6 is the middle key of the full leaf 5 6 7, which the add splits on its way down.
            tree.add(Integer.valueOf(6));
            fail();
        } catch (BTreeKeyAlreadyExistsException expected) {
        }
        // The failed add must change neither the size nor the order: the largest key is still at
        // index 6.
        assertEquals(7, tree.size());
        assertEquals(Integer.valueOf(7), tree.get(6));

        tree = tree(40);
        // Removes keys from the smallest up, checking each time that a second remove throws, that
        // the next key is now at index 0, and that 39 is still there.
        for (int i = 0; i < 38; i++) {
            tree.remove(Integer.valueOf(i));
            try {
                // Rebalancing on the way down must not leave the tree broken.
                tree.remove(Integer.valueOf(i));
                fail("missing " + i);
            } catch (BTreeKeyNotFoundException expected) {
            }
            assertEquals(39 - i, tree.size());
            assertEquals(Integer.valueOf(i + 1), tree.get(0));
            assertTrue(tree.contains(Integer.valueOf(39)));
        }
    }
}

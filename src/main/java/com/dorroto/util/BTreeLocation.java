/*
 * Walks a BTree's keys in order in both directions, as BTreeCursor does, but keeps no stack: node
 * and offset are the whole position. Climbing finds the child's index in its parent with find, a
 * linear scan. Calling start or end first puts the position before the first key or after the
 * final key. next and previous take a flag that chooses between a BTreeException and a null return
 * once the walk climbs past the root.
 */
package com.dorroto.util;

public class BTreeLocation {
  public BNode node;
  public int offset;

  public void start(BTree bTree) {
    BNode top = bTree.getRoot();
    while (top.isLeaf() == false) {
      top = top.getChildAt(0);
    }
    node = top;
    offset = -1;
  }

  public void end(BTree bTree) {
    BNode top = bTree.getRoot();
    while (top.isLeaf() == false) {
      top = top.getChildAt(top.numKeys);
    }
    node = top;
    offset = node.numKeys;
  }

  Object leftmost(BNode top, int i) {
    top = top.getChildAt(i);
    while (top.isLeaf() == false) {
      top = top.getChildAt(0);
    }
    node = top;
    offset = 0;
    return node.getKeyAt(offset);
  }

  Object rightmost(BNode top, int i) {
    top = top.getChildAt(i);
    while (top.isLeaf() == false) {
      top = top.getChildAt(top.numKeys);
    }
    node = top;
    offset = top.numKeys - 1;
    return node.getKeyAt(offset);
  }

  public boolean hasNext() {
    if (node.isLeaf() == false) {
      return true;
    }
    if (offset + 1 < node.numKeys) {
      return true;
    }

    //
    // Search upward
    //
    BNode child = node;
    // Climbs on local variables only, leaving node and offset in place.
    while (true) {
      BNode parent = child.parent;
      if (parent == null) {
        return false;
      }
      if (find(parent, child) < parent.numKeys) {
        return true;
      }
      child = parent;
    }
  }

  /**
   * Compares children 0 through numKeys by identity, since a node with n keys has n + 1 children;
   * a child missing from its parent raises IllegalStateException.
   */
  private int find(BNode parent, BNode node2) {
    for (int i = 0; i <= parent.numKeys; i++) {
      if (parent.getChildAt(i) == node2) {
        return i;
      }
    }
    throw new IllegalStateException();
  }

  public Object next(boolean throw_exception) {
    if (node.isLeaf() == false) {
      // After internal key offset has been returned, the successor is the smallest key in child
      // offset + 1.
      return leftmost(node, offset + 1);
    }
    offset++;
    if (offset < node.numKeys) {
      return node.getKeyAt(offset);
    }
    BNode child = node;
    while (true) {
      node = node.parent;
      if (node == null) {
        if (throw_exception) {
          throw new BTreeException("No next key");
        } else {
          return null;
        }
      }
      // Coming up from child 1 of a node with two keys returns key 1. Coming up from child 2
      // continues the climb, and child is updated so the next find looks for this node.
      int new_last = find(node, child);
      if (new_last < node.numKeys) {
        offset = new_last;
        return node.getKeyAt(offset);
      }
      child = node;
    }
  }

  public boolean hasPrevious() {
    if (node.isLeaf() == false) {
      return true;
    }
    if (offset - 1 >= 0) {
      return true;
    }

    //
    // Search upward
    //
    BNode child = node;
    while (true) {
      BNode parent = child.parent;
      if (parent == null) {
        return false;
      }
      if (find(parent, child) > 0) {
        return true;
      }
      child = parent;
    }
  }

  public Object previous(boolean throw_exception) {
    if (node.isLeaf() == false) {
      // The predecessor of internal key offset is the largest key in child offset.
      return rightmost(node, offset);
    }
    offset--;
    if (offset >= 0) {
      return node.getKeyAt(offset);
    }
    BNode child = node;
    while (true) {
      node = node.parent;
      if (node == null) {
        if (throw_exception) {
          throw new BTreeException("No previous key");
        } else {
          return null;
        }
      }
      int new_last = find(node, child);
      if (new_last > 0) {
        // Coming up from child i > 0 returns key i - 1; coming up from child 0 continues the
        // climb.
        offset = (new_last - 1);
        return node.getKeyAt(offset);
      }
      child = node;
    }
  }
}

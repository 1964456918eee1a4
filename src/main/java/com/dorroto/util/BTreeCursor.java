/*
 * Walks a BTree's keys in order in both directions. It holds the current node, the index of the
 * last key returned, and a stack of child indexes pushed on each descent, so climbing back up pops
 * an index instead of searching the parent. Call start or end before stepping: start puts the
 * position before the first key (last = -1 in the leftmost leaf), and end puts it after the final
 * key. When the current node is internal, last names the key just returned there.
 */
package com.dorroto.util;

public class BTreeCursor {
  /**
   * Doubles in checkStack as descents go deeper, 1 then 2 then 4; stackp counts the entries in
   * use.
   */
  private int[] stack = new int[1];
  private int stackp = 0;

  private BNode node;
  private int last;

  private void checkStack() {
    if (stackp == stack.length) {
      int[] new_stack = new int[stack.length * 2];
      System.arraycopy(stack, 0, new_stack, 0, stack.length);
      stack = new_stack;
    }
  }

  int push(int i) {
    checkStack();
    stack[stackp++] = i;
    return i;
  }

  int pop() {
    return stack[--stackp];
  }

  public void start(BTree skipTable) {
    BNode top = skipTable.getRoot();
    stackp = 0;
    while (top.isLeaf() == false) {
      top = top.getChildAt(push(0));
    }
    node = top;
    last = -1;
  }

  public void end(BTree skipTable) {
    BNode top = skipTable.getRoot();
    stackp = 0;
    while (top.isLeaf() == false) {
      top = top.getChildAt(push(top.numKeys));
    }
    node = top;
    last = node.numKeys;
  }

  Object leftmost(BNode top, int offset) {
    top = top.getChildAt(push(offset));
    while (top.isLeaf() == false) {
      top = top.getChildAt(push(0));
    }
    node = top;
    last = 0;
    return node.getKeyAt(last);
  }
  
  Object rightmost(BNode top, int offset) {
    top = top.getChildAt(push(offset));
    while (top.isLeaf() == false) {
      top = top.getChildAt(push(top.numKeys));
    }
    node = top;
    last = top.numKeys - 1;
    return node.getKeyAt(last);
  }

  public boolean hasNext() {
    if (node.isLeaf() == false) {
      return true;
    }
    if (last + 1 < node.numKeys) {
      return true;
    }

    //
    // Search upward
    //
    int sp = stackp;
    BNode sp_node = node;
    while (true) {
      sp_node = sp_node.parent;
      if (sp_node == null) {
        return false;
      }
      // Reads saved child indexes through a local copy of the stack pointer, so the cursor is
      // unchanged; an index below the parent's numKeys means that parent has a key to the right.
      if (stack[--sp] < sp_node.numKeys) {
        return true;
      }
    }
  }

  public Object next() {
    if (node.isLeaf() == false) {
      // The successor of internal key last is the smallest key in child last + 1.
      return leftmost(node, last + 1);
    }
    last++;
    if (last < node.numKeys) {
      return node.getKeyAt(last);
    }
    while (true) {
      node = node.parent;
      if (node == null) {
        throw new BTreeException("No next key");
      }
      // Having come up from child i, key i follows; i equal to numKeys means nothing in this node
      // follows, so climbing continues.
      int new_last = pop();
      if (new_last < node.numKeys) {
        last = new_last;
        return node.getKeyAt(last);
      }
    }
  }

  public boolean hasPrevious() {
    if (node.isLeaf() == false) {
      return true;
    }
    if (last - 1 >= 0) {
      return true;
    }

    //
    // Search upward
    //
    int sp = stackp;
    BNode sp_node = node;
    while (true) {
      sp_node = sp_node.parent;
      if (sp_node == null) {
        return false;
      }
      if (stack[--sp] > 0) {
        return true;
      }
    }
  }

  public Object previous() {
    if (node.isLeaf() == false) {
      // The predecessor of internal key last is the largest key in child last, reached down the
      // rightmost children.
      return rightmost(node, last);
    }
    last--;
    if (last >= 0) {
      return node.getKeyAt(last);
    }
    while (true) {
      node = node.parent;
      if (node == null) {
        throw new BTreeException("No previous key");
      }
      int new_last = pop();
      if (new_last > 0) {
        // Coming up from child 2 gives key 1; from child 0 nothing in this node precedes, so
        // climbing continues.
        last = (new_last - 1);
        return node.getKeyAt(last);
      }
    }
  }
}

/*
 * Holds a pseudo element's children as raw byte-array records in an ElementTree ordered by a
 * comparator, and exposes them as a DOM node list. Records arrive either in bulk, through
 * readChildren pulling them from an input stream via the factory, or one at a time through add. A
 * child element is only built by the factory when item, getNextChild or getPreviousChild reaches
 * it. Tree access is guarded by this object's monitor, and every insertion or removal is reported
 * to the registered ChildListeners as an index range. The tree stays null until readChildren,
 * sortChildren or setEmpty installs one, and add, remove and contains throw while it is null.
 */
package com.dorroto.dom;

import com.dorroto.ExceptionHandler;
import com.dorroto.util.BTree;
import com.dorroto.util.BTreeCursor;
import com.dorroto.util.BTreeLocation;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a pseudo element in the model with many children elements.  Tells 
 * when new children are read.  
 * <p> 
 * <b>Issues</b> 
 * <ul> 
 * <li>Note: Does not support aggregating all children Text nodes and returning 
 * all values as Text node children.
 * <li>Matching is very strict.  One key difference is byte arrays that 
 * represent the same value, may not.  Namely, BigIntegers may have random number of 
 * sign bytes.  If one array has 1 byte and another byte array has 2 representing the 
 * same value, they will be different.
 * </ul> 
 */
public class BTreeParentElement extends LimitedElement implements NodeList {
  final static boolean DEBUG = false;

  /**
   * Replaced as a whole by readChildren, sortChildren and setEmpty rather than emptied in place,
   * so a failed read can put the previous tree back.
   */
  private ElementTree elementTree;
  private BTreeChildComparator comparator;
  /**
   * Scratch position shared by item, getNextChild and getPreviousChild; the tree and the location
   * steps write the node and offset of the found record into it, and it is only used under the
   * monitor.
   */
  private BTreeLocation location = new BTreeLocation();
  private BTreeChildFactory factory;
  private java.util.List listeners;
  /**
   * The position of each name is the index that getAttributeNameIndex reports; the array is also
   * handed to every comparator that is set.
   */
  private String[] attributeNames;
  /**
   * Consumed by readChildren, which closes the stream and clears this field when it finishes, so a
   * new stream must be set before each read.
   */
  private java.io.InputStream inputStream;
  /**
   * Passed unchanged to each new ElementTree, so setDegree only affects trees built afterward.
   */
  private int degree = -1;

  public BTreeParentElement(String uri, String localName, String qName,
      String[] attributeNames, BTreeChildFactory factory) {
    super(uri, localName, qName);
    this.attributeNames = attributeNames;
    this.factory = factory;
  }

  public BTreeParentElement(RawHeader header) {
    // The parent gets a null namespace and uses the header's parent name as both its local and
    // qualified name; the child names and the attribute names go to the default factory.
    this(null, header.parentName, header.parentName, null, header.childName,
        header.childName, header.attributeNames);
  }

  public BTreeParentElement(String uri, String localName, String qName,
      String childURI, String childLocalName, String childQName,
      String[] attributeNames) {
    // A constructor cannot pass 'this' in its own this(...) call, so the default factory is linked
    // back to this parent only after delegation returns.
    this(uri, localName, qName, attributeNames,
        new BTreeDefaultChildFactory(childURI, childLocalName, childQName,
        attributeNames));
    ((BTreeDefaultChildFactory)factory).setParent(this);
  }

  /**
   * Case-sensitive linear search; with names {"id", "name"}, "name" gives 1, and an unknown name
   * throws IllegalArgumentException rather than returning -1.
   */
  public int getAttributeNameIndex(String attributeName) {
    for (int i = 0; i < attributeNames.length; i++) {
      if (attributeNames[i].equals(attributeName)) {
        return i;
      }
    }
    throw new IllegalArgumentException("Attribute name not found: '"
        + attributeName + "'");
  }

  /**
   * The list is created lazily, with room for one listener, on the first registration.
   */
  public void addListener(ChildListener listener) {
    synchronized (this) {
      if (null == listeners) {
        listeners = new java.util.ArrayList(1);
      }
      listeners.add(listener);
    }
  }

  /**
   * The list is reset to null once the last listener is removed, which the notify methods read as
   * having no listeners.
   */
  public void removeListener(ChildListener listener) {
    synchronized (this) {
      listeners.remove(listener);
      if (listeners.size() == 0) {
        listeners = null;
      }
    }
  }

  private void notifyThrowable(Throwable th) {
    synchronized (this) {
      if (listeners != null) {
        java.util.Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
          ((ChildListener)iter.next()).notifyThrowable(th);
        }
      }
    }
  }

  /**
   * Listeners are called while this object's monitor is held, so a slow listener delays every
   * other thread that uses this element.
   */
  private void notifyAddChildren(int first, int last) {
    synchronized (this) {
      if (listeners != null) {
        java.util.Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
          ((ChildListener)iter.next()).notifyAddChildren(first, last);
        }
      }
    }
  }

  private void notifyRemoveChildren(int first, int last) {
    synchronized (this) {
      if (listeners != null) {
        java.util.Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
          ((ChildListener)iter.next()).notifyRemoveChildren(first, last);
        }
      }
    }
  }

  protected ElementTree getElementTree() {
    synchronized (this) {
      return elementTree;
    }
  }

  private void setElementTree(ElementTree elementTree) {
    synchronized (this) {
      this.elementTree = elementTree;
    }
  }

  public boolean hasComparator() {
    return comparator != null;
  }

  /**
   * The new comparator only orders trees built from now on; call sortChildren to reorder the
   * current children.
   */
  public void setComparator(BTreeChildComparator comparator) {
    this.comparator = comparator;
    comparator.setAttributeNames(attributeNames);
  }

  public void setDefaultComparator(String[] sortOrderAttributeNames,
      boolean[] isAscending) {
    setComparator(new BTreeDefaultChildComparator(sortOrderAttributeNames,
        isAscending));
  }

  public boolean hasInputStream() {
    return inputStream != null;
  }

  public void setInputStream(java.io.InputStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * Walks the old tree in order with a cursor and adds each record to the new tree, taking the
   * lock per record so readers can see a partly filled tree. If any add throws, the old tree is
   * put back.
   */
  private void copyChildren(ElementTree oldElementTree) {
    boolean completed = false;
    try {
      int length = oldElementTree.size();
      BTreeCursor cursor = new BTreeCursor();
      cursor.start(oldElementTree);
      for (int i = 0; i < length; i++) {
        synchronized (this) {
          elementTree.add(cursor.next());
        }
      }
      completed = true;
    } finally {
      if (!completed) {
        setElementTree(oldElementTree);
      }
    }
  }

  /**
   * Rebuilds the tree with the current comparator and degree and does nothing if no tree exists
   * yet. No listener notifications are sent, even though child indices can change.
   */
  public void sortChildren() {
    ElementTree oldElementTree = getElementTree();

    if (oldElementTree == null) {
      return;
    }
    setElementTree(new ElementTree(comparator, degree));
    copyChildren(oldElementTree);
  }

  /**
   * Reads records until the factory returns null and inserts each one, reporting each insertion as
   * a single index. A RuntimeException from an insertion is passed to the handler; if the handler
   * returns true, that record is skipped. Any other failure discards the partial tree.
   */
  private void readChildren(ElementTree oldElementTree, ExceptionHandler handler)
      throws java.io.IOException {
    boolean completed = false;

    try {
      for (;;) {
        byte[] data = factory.readFrom(inputStream);

        if (data == null) {
          break;
        }

        int insertionIndex;

        synchronized (this) {
          try {
            insertionIndex = elementTree.add(data);
          } catch (RuntimeException ex) {
            if(handler == null || !handler.handle(ex)) {
              throw ex;
            }
            continue;
          }
        }
        notifyAddChildren(insertionIndex, insertionIndex);
      }
      completed = true;
    } finally {
      // The stream is closed and cleared on success and on failure alike.
      inputStream.close();
      inputStream = null;
      if (!completed) {
        // remove the read elements
        ElementTree newElementTree = getElementTree();

        if (newElementTree != null
            && newElementTree.size() > 0) {
          // If 5 records were inserted before the failure, listeners get notifyRemoveChildren(0,
          // 4) before the old children are announced again.
          notifyRemoveChildren(0, newElementTree.size() - 1);
        }

        // set the old element tree
        setElementTree(oldElementTree);

        // notify the old element tree children
        if (oldElementTree != null
            && oldElementTree.size() > 0) {
          notifyAddChildren(0, oldElementTree.size() - 1);
        }
      }
    }
  }

  /**
   * Installs an empty tree first and reports the old children as removed; for example, an old size
   * of 3 gives notifyRemoveChildren(0, 2). The old tree is kept so the private overload can
   * restore it if reading fails.
   */
  public void readChildren(ExceptionHandler handler) throws java.io.IOException {
    ElementTree oldElementTree = getElementTree();
    int size = oldElementTree != null ? oldElementTree.size() : 0;
    setElementTree(new ElementTree(comparator, degree));
    if (size > 0) {
      notifyRemoveChildren(0, size - 1);
    }
    readChildren(oldElementTree, handler);
  }

  /**
   * Without a handler, any RuntimeException during insertion aborts the whole read.
   */
  public void readChildren() throws java.io.IOException {
    readChildren(null);
  }

  public int getDegree() {
    return degree;
  }

  public void setDegree(int degree) {
    this.degree = degree;
  }

  /**
   * Replaces the children with an empty tree and reports the whole old range as removed. Unlike
   * readChildren, it also creates a tree where none existed, which enables add.
   */
  public void setEmpty() {
    ElementTree oldElementTree = getElementTree();
    int size = elementTree != null ? elementTree.size() : 0;
    setElementTree(new ElementTree(comparator, degree));
    if (size > 0) {
      notifyRemoveChildren(0, size - 1);
    }
  }

  /**
   * Returns 0 while no tree exists, so hasChildNodes, getFirstChild and getLastChild treat a
   * never-read element as empty.
   */
  public int getLength() {
    synchronized (this) {
      return elementTree != null ? elementTree.size() : 0;
    }
  }

  /**
   * Writes the child's current bytes back as the raw key at its slot, then drops the child from
   * the node's children list and detaches it from this parent.
   */
  protected void cleanupElement(BTreeChild child) {
    synchronized (this) {
      ElementTreeNode node = child.node;
      int offset = child.offset;

      if (node != null) {
        node.setKeyAt(offset, child.getBytes());                  
        node.setChildren(BTreeChild.remove(node.getChildren(), offset, false));
      }
      child.parent = null;
    }
  }

  /**
   * A tree slot holds either raw bytes or a BTreeChild. If the child still yields its element,
   * that element is reused. Otherwise the factory builds a new proxy, and its child takes the
   * slot: the node is told about the removal, the key is replaced, and the old child entry is
   * swapped for the new one. Raw bytes only need the key set and the child inserted.
   */
  private Element getElement(Object item, ElementTreeNode node, int offset) {
    BTreeChild child;
    BTreeChildProxyElement element;
    boolean replace;

    if (item instanceof BTreeChild) {
      child = (BTreeChild)item;
      element = (BTreeChildProxyElement)child.get();
      if (element != null) {
        return element;
      }
      element = factory.newChild(child, node, offset);
      child = element.child;
      replace = true;
    } else {
      element = factory.newChild((byte[])item, node, offset);
      child = element.child;
      replace = false;
    }
    if (replace) {
      node.notifyRemove(offset);
    }
    node.setKeyAt(offset, child);                  
    if (replace) {
      node.setChildren(BTreeChild.remove(node.getChildren(), offset, false));
    }
    node.setChildren(BTreeChild.insert(node, child, offset, false));
    return element;
  }

  /**
   * Moves the shared location one step forward from the given node and offset, and returns null
   * when there is no next record.
   */
  public org.w3c.dom.Node getNextChild(ElementTreeNode node, int offset) {
    synchronized (this) {
      if (elementTree == null) {
        BTree.checkIndex(0, 0);
      }
      location.node = node;
      location.offset = offset;
      Object item = location.next(false);
      if (item == null) {
        return null;
      }
      return getElement(item, (ElementTreeNode)location.node, location.offset);
    }
  }

  public org.w3c.dom.Node getPreviousChild(ElementTreeNode node, int offset) {
    synchronized (this) {
      if (elementTree == null) {
        BTree.checkIndex(0, 0);
      }
      location.node = node;
      location.offset = offset;
      Object item = location.previous(false);
      if (item == null) {
        return null;
      }
      return getElement(item, (ElementTreeNode)location.node, location.offset);
    }
  }

  /**
   * The tree resolves the index into the shared location, which tells getElement which node and
   * slot to update.
   */
  public org.w3c.dom.Node item(int index) {
    synchronized (this) {
      if (elementTree == null) {
        BTree.checkIndex(0, 0);
      }
      Object item = elementTree.get(index, location);
      return getElement(item, (ElementTreeNode)location.node, location.offset);
    }
  }

  /**
   * The insertion happens under the lock, and listeners are notified after the lock is released.
   * The returned index is the record's sorted position.
   */
  public int add(byte[] data) {
    int insertionIndex;

    synchronized (this) {
      if (elementTree == null) {
        throw new IllegalStateException("A comparator has not been set");
      }
      insertionIndex = elementTree.add(data);
    }
    notifyAddChildren(insertionIndex, insertionIndex);
    return insertionIndex;
  }

  /**
   * Only element nodes are accepted; the factory turns the element into record bytes. Any other
   * node type gets NO_MODIFICATION_ALLOWED_ERR.
   */
  public int add(org.w3c.dom.Node newChild) {
    if (newChild.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
      Element element = (Element)newChild;

      return add(factory.readFrom(element));
    }
    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.
        NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR");
  }

  public int remove(byte[] data) {
    int removalIndex;

    synchronized (this) {
      if (elementTree == null) {
        throw new IllegalStateException("A comparator has not been set");
      }
      removalIndex = elementTree.remove(data);
    }
    notifyRemoveChildren(removalIndex, removalIndex);
    return removalIndex;
  }

  /**
   * The element is turned into bytes before locking; removal is by value, not by node identity.
   */
  public int remove(org.w3c.dom.Node oldChild) {
    if (oldChild.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
      Element element = (Element)oldChild;
      byte[] data = factory.readFrom(element);
      int removalIndex;

      synchronized (this) {
        if (elementTree == null) {
          throw new IllegalStateException("A comparator has not been set");
        }
        removalIndex = elementTree.remove(data);
      }
      notifyRemoveChildren(removalIndex, removalIndex);
      return removalIndex;
    }
    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.
        NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR");
  }

  /**
   * The pseudo element reports no parent node.
   */
  public org.w3c.dom.Node getParentNode() {
    return null;
  }
  /**
   * The child is placed at its sorted position, not at the end, and the caller's node is returned
   * rather than the proxy that item would produce.
   */
  public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) {
    add(newChild);
    return newChild;
  }
  public org.w3c.dom.NodeList getChildNodes() {
    return this;
  }
  public org.w3c.dom.Node getFirstChild() {
    return hasChildNodes() ? item(0) : null;
  }
  public org.w3c.dom.Node getLastChild() {
    return hasChildNodes() ? item(getLength() - 1) : null;
  }
  public boolean hasAttributes() {
    return false;
  }
  public org.w3c.dom.NamedNodeMap getAttributes() {
    return null;
  }
  public boolean hasChildNodes() {
    return getLength() > 0;
  }

  public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) {
    remove(oldChild);
    return oldChild;
  }
  /**
   * Removal happens before the addition, and the new child lands at its sorted position rather
   * than in the old child's slot.
   */
  public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild) {
    org.w3c.dom.Node oldResult = removeChild(oldChild);

    appendChild(newChild);
    return oldResult;
  }
  public void setNodeValue(String nodeValue) {}

  /**
   * This element exposes no attributes of its own: every name reads as an empty string.
   */
  public String getAttribute(String name) {
    return "";
  }
  public org.w3c.dom.Attr getAttributeNode(String name) {
    return null;
  }
  public org.w3c.dom.Attr getAttributeNodeNS(String namespaceURI, String localName) {
    return null;
  }
  public String getAttributeNS(String namespaceURI, String localName) {
    return "";
  }
  public boolean hasAttribute(String name) {
    return false;
  }
  public boolean hasAttributeNS(String namespaceURI, String localName) {
    return false;
  }

  public void check() {
    synchronized (this) {
      elementTree.check();
    }
  }

  public String toString() {
    synchronized (this) {
      return elementTree.toString();
    }
  }

  public boolean contains(byte[] data) {
    synchronized (this) {
      if (elementTree == null) {
        throw new IllegalStateException("A comparator has not been set");
      }
      return elementTree.contains(data);
    }
  }

  public boolean contains(org.w3c.dom.Node child) {
    if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
      Element element = (Element)child;
      byte[] data = factory.readFrom(element);

      synchronized (this) {
        if (elementTree == null) {
          throw new IllegalStateException("A comparator has not been set");
        }
        return elementTree.contains(data);
      }
    }
    return false;
  }

  /**
   * Non-element nodes give -1; otherwise the index is looked up by the element's record bytes.
   */
  public int getIndex(org.w3c.dom.Node child) {
    if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
      Element element = (Element)child;
      byte[] data = factory.readFrom(element);

      synchronized (this) {
        if (elementTree == null) {
          throw new IllegalStateException("A comparator has not been set");
        }
        return elementTree.getIndex(data);
      }
    }
    return -1;
  }
}

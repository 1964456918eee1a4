/*
 * Wraps a java.util.List as the object behind a parent bridge, so children are added, inserted,
 * found and removed by their bridged objects; a new empty ArrayList is the error object.
 */
package com.dorrenex.funk.xui;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * ListBridge
 */
class XUIListBridge extends XUIParentObjectBridge
{
  // Fields
  // ------------
  List list;

  // ------------
  // Constructors
  // ------------

  /**
   * Constructor for use by subclasses
   */
  XUIListBridge(Element element)
  {
    super(element);
  }


  // ------------
  // Methods
  // ------------

  void setObject(Object object)
  {
    this.list = (List)object;
  }

  Object getObject()
  {
    return list;
  }

  Object createErrorObject()
  {
    return new ArrayList();
  }

  void add(XUIObjectBridge child)
  {
    list.add(child.getObject());
  }

  void add(int index, XUIObjectBridge child)
  {
    list.add(index, child.getObject());
  }

  int indexOf(XUIObjectBridge child)
  {
    List list = this.list;
    int  n = this.list.size();
    for (int i = 0; i < n; i++) {
      // Compares by identity rather than equals, so an equal but distinct object is not found;
      // returns -1 when absent.
      if (child.getObject() == list.get(i)) return i;
    }
    return -1;
  }

  void remove(XUIObjectBridge child)
  {
    // List.remove(Object) drops only the first element equal by equals, unlike the identity match
    // in indexOf.
    list.remove(child.getObject());
  }
}

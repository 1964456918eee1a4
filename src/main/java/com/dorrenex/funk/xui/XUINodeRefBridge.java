package com.dorrenex.funk.xui;

import org.w3c.dom.Element;

/**
 * NodeRefBridge
 */
class XUINodeRefBridge extends XUIRefBridge
{
  //
  //--------------
  // Constructor
  //--------------
  //

  /**
   * Creates a node reference bridge for
   * the specified element.
   *
   * @param element The element associated with this bridge.
   */
  XUINodeRefBridge(Element element)
  {
    super(element);
  }

  //
  //---------------------------
  // XUIObjectBridge Overrides
  //---------------------------
  //

  Object getObject()
  {
    // Returns the referenced DOM node itself, unlike XUIObjectRefBridge, which returns the object
    // bridged by that node.
    return target;
  }
}

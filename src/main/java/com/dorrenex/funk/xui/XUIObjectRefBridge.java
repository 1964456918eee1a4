package com.dorrenex.funk.xui;

import org.w3c.dom.Element;

/**
 * ObjectRefBridge
 */
class XUIObjectRefBridge extends XUIRefBridge
{
  //
  //--------------
  // Constructor
  //--------------
  //

  /**
   * Creates a object reference bridge for the specified element.
   *
   * @param element The element associated with this bridge.
   */
  XUIObjectRefBridge(Element element)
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
    // Null when the target is not an element or has no object bridge; only the non-element case is
    // reported.
    return getTargetObject(target);
  }
}

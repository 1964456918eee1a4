/*
 * Holds any Java object as the bridge's object, with no child support beyond the parent defaults;
 * a bare new Object() is the error object.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Element;

/**
 * XUIPlainObjectBridge
 */
class XUIPlainObjectBridge extends XUIParentObjectBridge
{
  //
  // Fields
  //

  Object object;
  
  //
  // Constructors

  /**
   * Constructor for use by subclasses
   */
  XUIPlainObjectBridge(Element element)
  {
    super(element);
  }

  //
  // Overrides

  void setObject(Object object)
  {
    this.object = object;
  }

  Object getObject()
  {
    return object;
  }

  Object createErrorObject()
  {
    return new Object();
  }
}

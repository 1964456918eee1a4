package com.dorrenex.funk.xui;

import org.w3c.dom.Element;

/**
 * A XUIMappingBridge
 */
class XUIMappingBridge extends XUIBridge
{
  /**
   * Constructor 
   * @param element the XUIMappingElement
   */
  XUIMappingBridge(Element element)
  {
    // Adds nothing to XUIBridge beyond keeping the mapping element.
    super(element);
  }
}

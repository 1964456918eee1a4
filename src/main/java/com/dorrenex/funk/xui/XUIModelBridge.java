package com.dorrenex.funk.xui;

import java.net.MalformedURLException;

import org.w3c.dom.Element;

/**
 * Support for XUI's model infrastructure.
 */
class XUIModelBridge extends XUIBridge
{
  //
  //---------------------------
  // Constructor
  //---------------------------
  //

  /**
   * Creates a xui model bridge for the specified element.
   * @param element The element associated with this bridge.
   */
  XUIModelBridge(Element element)
  {
    super(element);
  }

  //
  //---------------------------
  // Overrides
  //---------------------------
  //

  XUIModelBridge asaXUIModelBridge()
  {
    // Returning this marks the bridge as a model bridge for callers of this accessor.
    return this;
  }

  //
  //---------------------------
  // Methods
  //---------------------------
  //

  void getModelData()
    throws MalformedURLException, MappingException, ModelException
  {
    // All three operations hand the bridge's element to XUI, which does the model work.
    XUI xui = getXUI();
    xui.getNewfangledModelData(element);
  }

  void getModelDataIfInvalid()
    throws MalformedURLException, MappingException, ModelException
  {
    XUI xui = getXUI();
    xui.getNewfangledModelDataIfInvalid(element);
  }

  void putModelData()
    throws MalformedURLException, MappingException, ModelException
  {
    XUI xui = getXUI();
    xui.putNewfangledModelData(element);
  }
}

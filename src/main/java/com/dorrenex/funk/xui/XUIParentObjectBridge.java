/*
 * Base for object bridges that hold child bridges: it keeps named property bridges in a map
 * created on first use and applies child changes to the DOM element tree. Every add, indexOf and
 * remove variant here only reports an error, so subclasses that accept children override the ones
 * they support.
 */
package com.dorrenex.funk.xui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

//
// XUIParentObjectBridge
//

/**
 * Any XUIObjectBridge descendant that contains other descendant
 * instances must inherit from this class.
 */
abstract class XUIParentObjectBridge
  extends XUIObjectBridge
{
  //
  //---------------------------
  // Constants
  //---------------------------
  //

  private static final String DUPLICATE_PROPERTY_ERROR =
    "DUPLICATE_PROPERTY_ERROR";

  private static final String NO_ADD_ERROR =
    "NO_ADD_ERROR";

  private static final String NO_INDEX_ERROR =
    "NO_INDEX_ERROR";

  private static final String NO_REMOVE_ERROR =
    "NO_REMOVE_ERROR";

  protected static final String ADD_OBJECT_ERROR =
    "ADD_OBJECT_ERROR";

  protected static final String REMOVE_OBJECT_ERROR =
    "REMOVE_OBJECT_ERROR";

  //
  //---------------------------
  // Fields
  //---------------------------
  //

  // The mapping of property names to property bridges
  // read most recently.
  Map propertyMap;

  // The list of properties and methods.
  List propertyList;

  //
  //---------------------------
  // Constructor
  //---------------------------
  //

  /**
   * Creates a xui parent object bridge for the specified element.
   *
   * @param element The element associated with this bridge.
   */
  XUIParentObjectBridge(Element element)
  {
    super(element);
  }

  //
  //---------------------------
  // Overrides
  //---------------------------
  //

  boolean bridgeTypeNeedsObjectInitialization()
  {
    // Parent bridges always need their object created, unlike the base default of false.
    return true;
  }

  XUIParentObjectBridge asaXUIParentObjectBridge()
  {
    return this;
  }

  XUIObjectBridge getProperty(String name)
  {
    // Before any put the map is null, so lookups return null without creating it.
    if (propertyMap == null) return null;
    return (XUIObjectBridge)propertyMap.get(name);
  }

  void putProperty(String name, XUIObjectBridge property)
  {
    if (propertyMap == null) propertyMap = new HashMap(1);
    // A repeated name logs a warning, and the new bridge replaces the earlier one in the map.
    if (propertyMap.containsKey(name)) {
      XUI xui = getXUI();
      xui.warn(DUPLICATE_PROPERTY_ERROR, element, null,
               "Duplicate property.  The previous one will be ignored.");
    }
    propertyMap.put(name, property);
  }

  void appendChild(XUIObjectBridge newChild)
  {
    // These four methods change the bridges' elements in the DOM tree, not the bridged Java
    // objects directly.
    element.appendChild(newChild.element);
  }

  void insertBefore(XUIObjectBridge newChild, XUIObjectBridge refChild)
  {
    element.insertBefore(newChild.element, refChild.element);
  }

  void removeChild(XUIObjectBridge oldChild)
  {
    element.removeChild(oldChild.element);
  }

  void replaceChild(XUIObjectBridge newChild, XUIObjectBridge oldChild)
  {
    element.replaceChild(newChild.element, oldChild.element);
  }

  void add(XUIObjectBridge child)
  {
    XUI xui = XUI.getXUI(element);
    xui.error(NO_ADD_ERROR, element, null,
              "You can't add a child to this object.");
  }

  void add(int index, XUIObjectBridge child)
  {
    XUI xui = XUI.getXUI(element);
    xui.error(NO_ADD_ERROR, element, null,
              "You can't add a child to this object (with index).");
  }

  void add(XUIObjectBridge child, Object constraints)
  {
    XUI xui = XUI.getXUI(element);
    xui.error(NO_ADD_ERROR, element, null,
              "You can't add a child to this object (with constraints).");
  }

  void add(int index, XUIObjectBridge child, Object constraints)
  {
    XUI xui = XUI.getXUI(element);
    xui.error(NO_ADD_ERROR, element, null,
              "You can't add a child to this object (with constraints or index).");
  }

  int indexOf(XUIObjectBridge child)
  {
    XUI xui = XUI.getXUI(element);
    xui.error(NO_INDEX_ERROR, element, null,
              "You can't get the index of a child with this object.");
    // Returns 0 after reporting, so a caller cannot tell this from a child at index 0.
    return 0;
  }

  void remove(XUIObjectBridge child)
  {
    XUI xui = XUI.getXUI(element);
    xui.error(NO_REMOVE_ERROR, element, null,
              "You can't remove a child from this object.");
  }
}

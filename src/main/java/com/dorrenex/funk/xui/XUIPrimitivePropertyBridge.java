package com.dorrenex.funk.xui;

import java.lang.reflect.Method;

import com.dorrenex.funk.xui.beandom.SwingConverters;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

//
// XUIPrimitivePropertyBridge
//

/**
 * Bridge for a simple 'settable' property of an object.
 * When an event is handled, the bridge's value is set into the
 * owner object through the setter method.
 */
class XUIPrimitivePropertyBridge
  extends XUIObjectBridge
  implements EventListener
{
  //
  //-----------
  // Constants
  //-----------
  //

  static final String COULD_NOT_SET_OBJECT_PROPERTY_ERROR =
    "COULD_NOT_SET_OBJECT_PROPERTY_ERROR";

  //
  //-----------
  // Fields
  //-----------
  //

  // The attribute associated with this property.
  Attr attr;

  // the object into which the value is injected
  XUIObjectBridge owner;

  // The method that sets the property.
  Method setter;

  // set to false while the property is being set.
  boolean enabled;

  //
  //-----------
  // Constructors
  //-----------
  //

  /**
   * Creates a primitive property bridge
   */
  XUIPrimitivePropertyBridge(Element element, XUIObjectBridge owner,
                             String propertyName)
  {
    super(element);
    this.owner = owner;
  }

  //
  //-----------
  // Overrides
  //-----------
  //

  void resolve()
  {
    // Nothing to resolve.
  }

  /**
   * The attribute's text, parsed as for a 'boolean' element when the setter takes a boolean, and
   * as in the old format when SwingConverters knows the setter's type ("420,160" for a Dimension).
   */
  Object getObject()
  {
    Class type = setter.getParameterTypes()[0];
    if (type == Boolean.TYPE)
      return XUIBooleanBridge.getObject(attr, this);
    if (SwingConverters.getConverter(type) != null)
      return SwingConverters.convertStringToObject(type, attr.getValue());
    return attr.getValue();
  }

  Object createErrorObject()
  {
    return "";
  }

  //
  // EventListener Overrides
  //

  /**
   * Sets our value into the owner object.
   */
  public void handleEvent(Event event)
  {
    //
    // See note above about the enabled field.
    //

    if (!enabled) return;
    // A boolean field starts false, so events are ignored until enabled is first set true. It is
    // cleared here so that events raised by the setter do not re-enter.
    enabled = false;
    Object[] args = new Object[1];
    // The owner's current object receives this bridge's value through the one-argument setter.
    // Text that does not convert is reported like a setter that throws.
    try { args[0] = getObject(); setter.invoke(owner.getObject(), args); }
    catch(Exception ex) {
      XUI xui = getXUI();
      xui.error(COULD_NOT_SET_OBJECT_PROPERTY_ERROR, element, ex,
                "The object's property could not be set.");
    }
    finally {
      // Restored even when the setter throws, so later events are still handled.
      enabled = true;
    }
  }
}

/*
 * Describes a property of the bridged object that is backed by a DOM element. Construction finds
 * the property's type, getter and setter by reflection. Conversion, reads and writes are passed to
 * DOMToSwingPropertyDescriptorUtil, which uses the getter and setter stored here.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.DOMElementPropertyDescriptor;

import java.lang.reflect.Method;

import org.w3c.dom.Element;

class DOMToSwingElementPropertyDescriptor extends DOMElementPropertyDescriptor
    implements DOMToSwingPropertyDescriptor
{
  DOMToSwingElementPropertyDescriptor( DOMToSwingBridge pBridge, Element pElement )
  {
    super( pBridge, pElement );
    // This must run after super() so the bridge and name are available. It fills the property
    // type, getter and setter from a cache keyed by class name and property name, scanning the
    // class's public methods on a cache miss.
    DOMToSwingPropertyDescriptorUtil.computeObjectTypeInformation(
      this, false );
  }

  // getter fields
  private Method getter;
  public Method getGetter() { return getter; }
  public void setGetter( Method pGetter ) { getter = pGetter; }

  // setter fields
  private Method setter;
  public Method getSetter() { return setter; }
  public void setSetter( Method pSetter ) { setter = pSetter; }

  public Object convertStringToObject( Class pType, String pString )
    throws BeandomConversionException
  {
    return DOMToSwingPropertyDescriptorUtil.convertStringToObject(
      this, pType, pString );
  }

  // getObjectProperty
  public Object getObjectProperty() throws Exception
  {
    // With no getter found, the utility logs a SEVERE entry and throws a RuntimeException;
    // exceptions thrown by the getter are logged and rethrown.
    return DOMToSwingPropertyDescriptorUtil.getObjectProperty( this, getter );
  }

  // setObjectProperty
  public void setObjectProperty( Object pObject )
  {
    // This does nothing while the descriptor is disabled, and failures in the setter are logged
    // rather than thrown.
    DOMToSwingPropertyDescriptorUtil.setObjectProperty( this, pObject, setter );
  }

  // implement DOMToSwingPropertyDescriptor
  public Integer convertStringToInteger( String pString ) { return null; }

  public Long convertStringToLong( String pString ) { return null; }
}

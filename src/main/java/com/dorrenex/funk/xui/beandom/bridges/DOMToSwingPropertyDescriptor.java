/*
 * Provides getter and setter slots and integer/long fallback converters that
 * DOMToSwingPropertyDescriptorUtil fills and calls through casts to this type.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import java.lang.reflect.Method;

interface DOMToSwingPropertyDescriptor
{
  // getter fields
  Method getGetter();
  void setGetter( Method pGetter );

  // setter fields
  Method getSetter();
  void setSetter( Method pSetter );

  Integer convertStringToInteger( String pString );
  Long convertStringToLong( String pString );
}

/*
 * Serves as the base for attribute-backed properties of primitive float type. Text is converted
 * both ways through SwingConverters.FLOAT. doGet and doSet box and unbox between float and Float.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.DOMAttrPropertyDescriptor;
import com.dorrenex.funk.xui.beandom.DOMBridge;
import com.dorrenex.funk.xui.beandom.SwingConverters;

import org.w3c.dom.Attr;

public abstract class FloatDOMAttrPropertyDescriptor extends DOMAttrPropertyDescriptor
{
  public FloatDOMAttrPropertyDescriptor(DOMBridge pBridge, Attr pAttr )
  {
    super( pBridge, pAttr );
    // The property type is the primitive float class, not the Float wrapper.
    setPropertyType( Float.TYPE );
  }

  public Float convertStringToFloat( String pString )
  {
    // Any call throws a RuntimeException with no message.
    throw new RuntimeException();
  }

  public String convertObjectToString( Class pType, Object pObject )
  {
    return SwingConverters.FLOAT.objectToString( pObject );
  }

  public Object convertStringToObject( Class pType, String pString )
    throws BeandomConversionException
  {
    return SwingConverters.FLOAT.stringToObject( pString );
  }


  public Object doGet( float pValue )
  {
    return new Float( pValue );
  }

  public float doSet( Object pValue )
  {
    // A null value throws NullPointerException when unboxed, and a non-Float value such as a
    // Double throws ClassCastException.
    return ( ( Float )pValue ).floatValue();
  }
}

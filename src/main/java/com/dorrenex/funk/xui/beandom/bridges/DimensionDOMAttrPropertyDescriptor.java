/*
 * Serves as the base for attribute-backed properties of type java.awt.Dimension. The property type
 * is fixed at construction, and text is converted both ways through SwingConverters.DIMENSION.
 * doGet returns its value as is, while doSet casts it back to Dimension.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.DOMAttrPropertyDescriptor;
import com.dorrenex.funk.xui.beandom.DOMBridge;
import com.dorrenex.funk.xui.beandom.SwingConverters;

import java.awt.Dimension;

import org.w3c.dom.Attr;

public abstract class DimensionDOMAttrPropertyDescriptor extends DOMAttrPropertyDescriptor
{
  public DimensionDOMAttrPropertyDescriptor(DOMBridge pBridge, Attr pAttr )
  {
    super( pBridge, pAttr );
    // The Dimension class is resolved by name on first construction and kept in the static field,
    // which later constructions reuse.
    setPropertyType( ( dimensionClass == null )
      ? ( dimensionClass = classForName( "java.awt.Dimension" ) ) : dimensionClass
    );
  }

  public Integer convertStringToInteger( String pString )
  {
    // Any call throws a RuntimeException with no message, and so does the Long variant below.
    throw new RuntimeException();
  }

  public Long convertStringToLong( String pString )
  {
    throw new RuntimeException();
  }

  public String convertObjectToString( Class pType, Object pObject )
  {
    return SwingConverters.DIMENSION.objectToString( pObject );
  }

  public Object convertStringToObject( Class pType, String pString )
    throws BeandomConversionException
  {
    return SwingConverters.DIMENSION.stringToObject( pString );
  }


  public Object doGet( Dimension pValue )
  {
    return pValue;
  }

  public Dimension doSet( Object pValue )
  {
    // A non-Dimension value throws ClassCastException, while null passes through.
    return ( Dimension )pValue;
  }

  static Class classForName( String pName )
  {
    try
    {
      return Class.forName( pName );
    }
    catch( ClassNotFoundException ex )
    {
      // A missing class is raised as an Error, so callers need not handle a checked exception.
      throw new NoClassDefFoundError( ex.getMessage() );
    }
  }

  // lazily resolved java.awt.Dimension class
  static Class dimensionClass;
}

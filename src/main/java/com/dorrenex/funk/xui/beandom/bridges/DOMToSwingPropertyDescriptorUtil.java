package com.dorrenex.funk.xui.beandom.bridges;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.DOMPropertyDescriptor;
import com.dorrenex.funk.xui.vdom.VDocument;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class DOMToSwingPropertyDescriptorUtil
{
  private static final String UNCAUGHT_GETTER_EXCEPTION_LOG_INFO =
    "UNCAUGHT_GETTER_EXCEPTION_LOG_INFO";
  private static final String UNCAUGHT_SETTER_EXCEPTION_LOG_INFO =
    "UNCAUGHT_SETTER_EXCEPTION_LOG_INFO";
  private static final String NO_SETTER_LOG_INFO = "NO_SETTER_LOG_INFO";
  private static final String NO_GETTER_LOG_INFO = "NO_GETTER_LOG_INFO";

  /**
   * The bridge's conversion is tried first. A failure is kept in result so it can be rethrown if
   * no fallback succeeds.
   */
  static Object convertStringToObject( DOMPropertyDescriptor pPropertyDescriptor, Class pType, String pString )
    throws BeandomConversionException
  {
    boolean isConverted;

    Object result;
    try
    {
      result = pPropertyDescriptor.getBridge().convertStringToObject( pType, pString );
      isConverted = true;
    }
    catch( BeandomConversionException ex )
    {
      result = ex;
      isConverted = false;
    }

    // fall back on the descriptor's own integer/long conversion
    if( !isConverted
        && ( pType.equals( Integer.TYPE )
        || pType.equals( Long.TYPE ) ) )
    {
      // Applies only to primitive int or long, not to the wrapper classes. An Integer result is
      // preferred even when the property type is long.
      Integer intResult = ( ( DOMToSwingPropertyDescriptor )pPropertyDescriptor ).convertStringToInteger( pString );
      if( intResult != null )
      {
        result = intResult;
        isConverted = true;
      }
      else if( pType.equals( Long.TYPE ) )
      {
        Long longResult = ( ( DOMToSwingPropertyDescriptor )pPropertyDescriptor ).convertStringToLong( pString );
        if( longResult != null )
        {
          result = longResult;
          isConverted = true;
        }
      }
    }

    if( !isConverted )
    {
      // Whenever isConverted is false, result holds the caught conversion exception.
      throw ( BeandomConversionException )result;
    }

    return result;
  }

  static class TypeInformation
  {
    TypeInformation( Class pPropertyType, Method pGetter, Method pSetter )
    {
      propertyType = pPropertyType;
      getter = pGetter;
      setter = pSetter;
    }

    Class propertyType;
    Method getter;
    Method setter;
  }

  /**
   * Shared by all descriptors and keyed "className:propertyName", for example
   * "javax.swing.JButton:Text". Every access goes through the lock, and entries are never removed.
   */
  static final Map typeInformationCache = new HashMap();
  static final Object typeInformationCacheLock = new Object();

  // look up (and cache per class and property name) the property type,
  // getter and setter of the bridged object
  static void computeObjectTypeInformation( DOMPropertyDescriptor pPropertyDescriptor, boolean pWantSetter )
  {
    Object object = pPropertyDescriptor.getBridge().getObject();
    Class objectClass = object.getClass();
    String name = pPropertyDescriptor.getName();

    String key = objectClass.getName() + ":" + name;

    TypeInformation ti;
    Class propertyType = null;
    Method getter = null;
    Method setter = null;

    synchronized( typeInformationCacheLock )
    {
      ti = ( TypeInformation )typeInformationCache.get( key );
    }

    // Lookups that found nothing are cached too, so a null getter, setter or type is reused
    // without scanning again.
    if( ti != null )
    {
      propertyType = ti.propertyType; // may be null
      getter = ti.getter;             // may be null
      setter = ti.setter;             // may be null
    }
    else
    {
      // Prefixes are joined to the name as given, so "Text" looks for setText, getText and isText.
      String setterMethodName = "set" + name;
      String getterMethodName = "get" + name;
      String isGetterMethodName = "is" + name;

      Method[] methods = objectClass.getMethods();
      // The scan stops once type, getter and setter are all found. Among overloaded setters, the
      // first one accepted in getMethods order wins.
      for( int i = 0;
           i < methods.length
           && ( propertyType == null
                || getter == null
                || setter == null );
           ++i )
      {
        Method method = methods[ i ];
        Class[] parameterTypes = method.getParameterTypes();
        int length = parameterTypes.length;
        String mname = method.getName();

        if( setter == null
            && length == 1
            && mname.equals( setterMethodName ) )
        {
          try
          {
            Class fooType = parameterTypes[ 0 ];
            // A setter is accepted only if the DOM value can be produced as its parameter type. A
            // RuntimeException rejects that overload, and the scan continues.
            pPropertyDescriptor.getDOMProperty( fooType );
            setter = method;
            propertyType = fooType;
          }
          catch( RuntimeException ex )
          {
            // try another one.
          }
        }
        else if( getter == null
            && length == 0
            && ( mname.equals( getterMethodName )
                 || mname.equals( isGetterMethodName ) ) )
        {
          // The getter may use either the get or the is prefix. Its return type is not checked
          // against the setter's.
          getter = method;
        }
      }

      ti = new TypeInformation( propertyType, getter, setter );
      synchronized( typeInformationCacheLock )
      {
        typeInformationCache.put( key, ti );
      }
    }

    // The descriptor must implement DOMToSwingPropertyDescriptor as well.
    pPropertyDescriptor.setPropertyType( propertyType );
    ( ( DOMToSwingPropertyDescriptor )pPropertyDescriptor ).setGetter( getter );
    ( ( DOMToSwingPropertyDescriptor )pPropertyDescriptor ).setSetter( setter );
  }

  private static Object[] noargs = new Object[ 0 ];

  // Get the value of the property the property descriptor represents, and
  // return it as an Object. A primitive value, i.e. int, boolean, etc., comes
  // back wrapped within its normal Object equivalent (Integer, Boolean).
  static Object getObjectProperty( DOMPropertyDescriptor pPropertyDescriptor, Method pGetter )
    throws Exception
  {
    Object result = null;

    Object[] args = noargs;
    // Execute the getter to get the value, or log an error and throw if the
    // Method does not exist.
    if( pGetter != null )
    {
      try
      {
        result = pGetter.invoke( pPropertyDescriptor.getObject(), args );
      }
      // Unhandled exceptions, from within the property getter, will cause this
      // exception handler to execute.
      catch( Exception pException )
      {
        String msg = "Exception thrown from property getter";
        VDocument doc = ( VDocument )pPropertyDescriptor
                        .getBridge().getXUI().getDocument();
        doc.logn(
          Level.SEVERE, msg, pException, pPropertyDescriptor.getNode(),
          UNCAUGHT_GETTER_EXCEPTION_LOG_INFO );
        // The exception is rethrown after logging. Failures inside the getter arrive wrapped in
        // InvocationTargetException by Method.invoke.
        throw pException;
      }
    }
    // getters block
    else
    {
      String msg = "Object has no getter for property: '"
                   + pPropertyDescriptor.getName() + "'";
      RuntimeException ex = new RuntimeException( msg );
      VDocument doc = ( VDocument )pPropertyDescriptor
                      .getBridge().getXUI().getDocument();
      doc.logn(
        Level.SEVERE, msg, ex, pPropertyDescriptor.getNode(),
        NO_GETTER_LOG_INFO );
      // A missing getter is both logged and thrown.
      throw ex;
    }

    return result;
  }

  static void setObjectProperty( DOMPropertyDescriptor pPropertyDescriptor, Object pObject, Method pSetter )
  {
    // return immediately if the property is no longer enabled
    if( pPropertyDescriptor.isEnabled() )
    {
      // disable the property descriptor (prevents recursion)
      pPropertyDescriptor.setEnabled( false );

      // While the descriptor is disabled, a nested set of the same property from inside the setter
      // is ignored.
      Object[] args = new Object[ 1 ];
      args[ 0 ] = pObject;
      // Execute the setter to set the value, or log an error if the Method does
      // not exist.
      if( pSetter != null )
      {
        try
        {
          // Setter exceptions are logged and not rethrown. The finally re-enables the descriptor
          // either way.
          pSetter.invoke( pPropertyDescriptor.getObject(), args );
        }
          // Unhandled exceptions, from within the property setter, will cause this
          // exception handler to execute.
        catch( Exception pException )
        {
          String msg = "Exception thrown from property setter";
          VDocument doc = ( VDocument )pPropertyDescriptor
                          .getBridge().getXUI().getDocument();
          doc.logn(
            Level.SEVERE, msg, pException, pPropertyDescriptor.getNode(),
            UNCAUGHT_SETTER_EXCEPTION_LOG_INFO );
        }
        finally
        {
          pPropertyDescriptor.setEnabled( true );
        }
      }
      // setters block
      else
      {
        String msg = "Object has no setter for property: '"
            + pPropertyDescriptor.getName() + "'";
        VDocument doc = ( VDocument )pPropertyDescriptor
                        .getBridge().getXUI().getDocument();
        doc.logn(
          Level.SEVERE, msg, null, pPropertyDescriptor.getNode(),
          NO_SETTER_LOG_INFO );
        pPropertyDescriptor.setEnabled( true );
      }
    }
  }
}

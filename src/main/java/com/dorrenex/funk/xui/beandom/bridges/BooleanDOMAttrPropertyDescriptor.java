/*
 * Adapts a DOM attribute to a primitive boolean property, with string conversion going through the
 * shared BOOLEAN converter and doGet and doSet boxing and unboxing the value for subclasses.
 * Integer and long conversion always throw.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.DOMAttrPropertyDescriptor;
import com.dorrenex.funk.xui.beandom.DOMBridge;
import com.dorrenex.funk.xui.beandom.SwingConverters;

import org.w3c.dom.Attr;

public abstract class BooleanDOMAttrPropertyDescriptor extends DOMAttrPropertyDescriptor {

	public BooleanDOMAttrPropertyDescriptor(DOMBridge db, Attr n) {
		super(db, n);
		this.setPropertyType(Boolean.TYPE);
	}
	
	public Integer convertStringToInteger(String i) {
		throw new RuntimeException();
	}
	
	public Long convertStringToLong(String d) {
		throw new RuntimeException();
	}
	
	public String convertObjectToString(Class oc, Object o) {
		return SwingConverters.BOOLEAN.objectToString(o);
	}
	
	public Object convertStringToObject(Class oc, String s) 
													throws BeandomConversionException
	{
		return SwingConverters.BOOLEAN.stringToObject(s);
	}

	public Object doGet(boolean property) {
		// Returns the shared Boolean constants, so no new object is allocated.
		return property ? Boolean.TRUE : Boolean.FALSE;
	}

	public boolean doSet(Object newValue) {
		// A non-Boolean value throws ClassCastException and a null value throws
		// NullPointerException.
		return ((Boolean)newValue).booleanValue();
	}
	
}

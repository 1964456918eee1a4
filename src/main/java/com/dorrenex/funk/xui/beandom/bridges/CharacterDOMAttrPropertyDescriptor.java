/*
 * Adapts a DOM attribute to a primitive char property, with string conversion going through the
 * shared CHARACTER converter and doGet and doSet boxing and unboxing the value. Integer and long
 * conversion always throw a RuntimeException.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.DOMAttrPropertyDescriptor;
import com.dorrenex.funk.xui.beandom.DOMBridge;
import com.dorrenex.funk.xui.beandom.SwingConverters;

import org.w3c.dom.Attr;

public abstract class CharacterDOMAttrPropertyDescriptor extends DOMAttrPropertyDescriptor
{

	public CharacterDOMAttrPropertyDescriptor(DOMBridge db, Attr n) {
		super(db, n);
		this.setPropertyType(Character.TYPE);
	}
	
	public Integer convertStringToInteger(String i) {
		throw new RuntimeException();
	}
	
	public Long convertStringToLong(String d) {
		throw new RuntimeException();
	}
	
	public String convertObjectToString(Class oc, Object o) {
		return SwingConverters.CHARACTER.objectToString(o);
	}
	
	public Object convertStringToObject(Class oc, String s) 
													throws BeandomConversionException
	{
		return SwingConverters.CHARACTER.stringToObject(s);
	}

	public Object doGet(char property) {
		return new Character(property);
	}

	public Object doGet(int property) {
		// The narrowing cast keeps only the low 16 bits, so 65601 (0x10041) becomes 'A' (0x41).
		return new Character((char)property);
	}

	public char doSet(Object newValue) {
		return ((Character)newValue).charValue();
	}
	
}

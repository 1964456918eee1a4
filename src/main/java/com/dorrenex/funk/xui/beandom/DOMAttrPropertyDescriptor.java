/*
 * A property descriptor backed by one DOM attribute. Its name is the attribute's name, reading
 * converts the attribute's string value with convertStringToObject, and writing converts the
 * object back to a string with convertObjectToString.
 */
package com.dorrenex.funk.xui.beandom;

import org.w3c.dom.Attr;

public abstract class DOMAttrPropertyDescriptor
	extends DOMPropertyDescriptor
{
	public static String getName(Attr attr)
	{
		return attr.getName();
	}
	
	public DOMAttrPropertyDescriptor(DOMBridge bridge, Attr attr)
	{
		super(bridge, attr);
	}
	
	public Attr getAttr()
	{
		return (Attr) getNode();
	}
	
	public String getName()
	{
		return getName(getAttr());
	}
	
	public Object getDOMProperty(Class propertyType)
		throws BeandomConversionException
	{
		String value = getAttr().getValue();
		return convertStringToObject(propertyType, value);
	}
	
	protected void copyToDOMImpl(Object property)
	{
		getBridge();
		Class type = getPropertyType();
		Attr attr = getAttr();
		String newValue = convertObjectToString(type, property);
		String oldValue = attr.getValue();
		
		// setValue is skipped when the text is unchanged, so an equal value causes no DOM mutation
		// and no DOMAttrModified handling in the bridge.
		if (!newValue.equals(oldValue))
		{
			attr.setValue(newValue);
		}
	}
}

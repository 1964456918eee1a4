/*
 * Base for conversions: subclasses must supply stringToObject, objectToString maps null to null
 * and otherwise uses toString, and the element conversions throw unless overridden.
 */
package com.dorrenex.funk.xui.beandom;

import org.w3c.dom.Element;

public abstract class Converter
{
	public String objectToString(Object obj)
	{
		return obj != null ? obj.toString() : null;
	}
	
	public abstract Object stringToObject(String str);
	
	public Element objectToElement(Object obj)
	{
		throw Beandom.unimplemented();
	}
	
	public Object elementToObject(Element element)
	{
		throw Beandom.unimplemented();
	}
}

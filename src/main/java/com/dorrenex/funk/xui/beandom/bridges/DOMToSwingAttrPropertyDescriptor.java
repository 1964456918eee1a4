/*
 * Binds a DOM attribute to a property of the bridged object through reflective getter and setter
 * methods, which reads and writes hand to DOMToSwingPropertyDescriptorUtil. Integer and long
 * conversion treat the attribute's value as the name of a public static field and return that
 * field's value.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.DOMAttrPropertyDescriptor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.w3c.dom.Attr;

class DOMToSwingAttrPropertyDescriptor
	extends DOMAttrPropertyDescriptor
	implements DOMToSwingPropertyDescriptor
{

	private Method getter, setter;

	DOMToSwingAttrPropertyDescriptor(DOMToSwingBridge db, Attr n) {
		super(db, n);
		DOMToSwingPropertyDescriptorUtil.computeObjectTypeInformation(this, true);
	}
	
	public Method getGetter() {
		return getter;
	}
	
	public void setGetter(Method method) {
		this.getter = method;
	}
	
	public Method getSetter() {
		return setter;
	}
	
	public void setSetter(Method method) {
		this.setter = method;
	}
	
	public Object convertStringToObject(Class oc, String s)
							throws BeandomConversionException
	{
		return DOMToSwingPropertyDescriptorUtil.convertStringToObject(this, oc, s);
	}

	public Object getObjectProperty() throws Exception {
		return DOMToSwingPropertyDescriptorUtil.getObjectProperty(this, getter);
	}
	
	public void setObjectProperty(Object property) {
		DOMToSwingPropertyDescriptorUtil.setObjectProperty(this, property, setter);
	}
	
	public Integer convertStringToInteger(String string) {
		Bridge bridge = (Bridge)this.getBridge();
		Object bridgeObject = bridge.getObject();
		// The string parameter is ignored, and the text is read from the attribute node instead.
		String value = ((Attr)getNode()).getValue();
		int dotIndex = value.lastIndexOf('.');
		try {
			Class lookupClass;
			String fieldName;
			// With no dot, as in "FOO", the field is looked up on the bridged object's class;
			// "a.b.C.FOO" splits into class "a.b.C" and field "FOO".
			if (dotIndex == -1) {
				lookupClass = bridgeObject.getClass();
				fieldName = value;
			} else {
				lookupClass = Class.forName(value.substring(0, dotIndex));
				fieldName = value.substring(dotIndex + 1);
			}
			Field field = lookupClass.getField(fieldName);
			// A null target reads a static field. Any failure, such as an unknown class, a missing
			// field, an instance field or a type that can't widen to int, returns null.
			int fieldValue = field.getInt(null);
			return new Integer(fieldValue);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Uses the same lookup as convertStringToInteger, but getLong also widens byte, short, char
	 * and int fields.
	 */
	public Long convertStringToLong(String string) {
		Bridge bridge = (Bridge)this.getBridge();
		Object bridgeObject = bridge.getObject();
		String value = ((Attr)getNode()).getValue();
		int dotIndex = value.lastIndexOf('.');
		try {
			Class lookupClass;
			String fieldName;
			if (dotIndex == -1) {
				lookupClass = bridgeObject.getClass();
				fieldName = value;
			} else {
				lookupClass = Class.forName(value.substring(0, dotIndex));
				fieldName = value.substring(dotIndex + 1);
			}
			Field field = lookupClass.getField(fieldName);
			long fieldValue = field.getLong(null);
			return new Long(fieldValue);
		} catch (Exception e) {
			return null;
		}
	}
	
}

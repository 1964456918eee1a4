/*
 * Binds an int bean property to a DOM attribute. Values are written out through the shared integer
 * converter. Text is read back either as a number or, if that fails, as the name of a public int
 * field found by reflection. doGet and doSet box and unbox between int and Integer.
 */
package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.beandom.BeandomConversionException;
import com.dorrenex.funk.xui.beandom.DOMAttrPropertyDescriptor;
import com.dorrenex.funk.xui.beandom.DOMBridge;
import com.dorrenex.funk.xui.beandom.SwingConverters;

import java.lang.reflect.Field;

import org.w3c.dom.Attr;

public abstract class IntegerDOMAttrPropertyDescriptor extends DOMAttrPropertyDescriptor {

public IntegerDOMAttrPropertyDescriptor(DOMBridge domBridge, Attr attr) {
    super(domBridge, attr);
    setPropertyType(int.class);
}

public String convertObjectToString(Class valueType, Object value) {
    return SwingConverters.INTEGER.objectToString(value);
}

public Integer convertStringToInteger(String text) {
    // requires Reflection, i.e., looks at a Java static field.
    Object context = this.getBridge().getObject();
    // The last dot splits a qualified name, so "java.awt.Label.CENTER" gives class java.awt.Label
    // and field CENTER; with no dot, the field is looked up on the class of the bridged object.
    int dot = text.lastIndexOf('.');
    try {
        Class cls;
        String fieldName;
        if (dot == -1) {
            cls = context.getClass();
            fieldName = text;
        } else {
            cls = Class.forName(text.substring(0, dot));
            fieldName = text.substring(dot + 1);
        }
        Field field = cls.getField(fieldName);
        // Passing null reads a static field; a missing class or field, an instance field or a
        // value not readable as int ends in the catch and yields null.
        Integer result = new Integer(field.getInt(null)); // null for static fields
        return result;
    } catch (Exception e) {
        return null;
    }
}

public Object convertStringToObject(Class valueType,
        String text) throws BeandomConversionException {
    // Numeric parsing is tried first, and any exception from it is dropped so the field lookup
    // gets its turn.
    try {
        return SwingConverters.INTEGER.stringToObject(text);
    } catch (Exception e) {}
    return convertStringToInteger(text);
}

public Object doGet(int i) {
    return new Integer(i);
}

public int doSet(Object o) {
    // A non-Integer argument throws ClassCastException, and null throws NullPointerException.
    Integer i = (Integer) o;
    return i.intValue();
}

}

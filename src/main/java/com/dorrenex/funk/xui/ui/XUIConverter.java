package com.dorrenex.funk.xui.ui;

/**
 * This interface just provides a convenient place to put
 * conversions.
 */
public interface XUIConverter {

    /**
     * Converts an Object to a string. 
     */
    String convertTo(Object o);

    /**
     * Converts a string to an Object. This is an inverse 
     * function for <code>convertTo</code>.
     */
    Object convertFrom(String s);
}

/*
 * Maps the string "true" to "1" and any other string to "0", in both directions.
 */
package com.dorrenex.funk.xui.ui;

public class XUIBooleanToIntConverter implements XUIConverter {
    public XUIBooleanToIntConverter() { }
    public Object convertFrom(String bool) {
        return (bool.equals("true"))?"1":"0";
    }
    public String convertTo(Object bool) {
        return (((String)bool).equals("true"))?"1":"0";
    }
}

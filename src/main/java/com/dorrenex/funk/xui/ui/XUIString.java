package com.dorrenex.funk.xui.ui;

/**
 * A bean holding one string, set through its String property, for containers that take plain
 * strings (an XUIContainer gets the string itself, see getStringAsObject).
 */
public class XUIString {

    private String string;

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public Object getStringAsObject() {
        return string;
    }
}

/*
 * Maps an element's "value" attribute to an Integer and back. Reading parses with Integer.valueOf;
 * on any failure it reports an error and returns null. Writing stores the decimal text and creates
 * the attribute if the constructor found none.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class XUIIntBridge extends XUIObjectBridge
{
    private static final String NO_INTEGER_VALUE_ERROR = "NO_INTEGER_VALUE_ERROR";
    private static final String NOT_AN_INTEGER_ERROR = "NOT_AN_INTEGER_ERROR";

    Attr attr;

    /**
     * The text comes from Integer.toString alone; attr does not affect it.
     */
    static String intToString(Attr attr, int value)
    {
        return Integer.toString(value);
    }

    static Object getObject(Attr attr, XUIBridge bridge)
    {
        // "42" yields 42. "4.2" or "12a" is caught, reported as NOT_AN_INTEGER_ERROR, and gives
        // null instead of a number.
        try {
            return Integer.valueOf(attr.getValue());
        } catch (Exception e) {
            final XUI xui = bridge.getXUI();
            xui.error(NOT_AN_INTEGER_ERROR, attr, e, "Number format exception: property is not an integer.");
        }
        return null;
    }
	    
    XUIIntBridge(Element element)
    {
        super(element);
        // A missing attribute is reported, but construction still completes with attr null.
        this.attr = element.getAttributeNode("value");
        if (this.attr == null) {
            XUI xui = getXUI();
            xui.error(NO_INTEGER_VALUE_ERROR, this.element, null,
                "An 'int' element must have a 'value' attribute.");
        }
    }

    Object getObject()
    {
        return getObject(attr, this);
    }
    Object createErrorObject()
    {
        return new Integer(0);
    }

    void setInt(int value)
    {
        String text = intToString(attr, value);
        if (attr != null) {
            attr.setValue(text);
        } else {
            element.setAttribute("value", text);
            // Re-reading the node lets later calls update the attribute in place.
            attr = element.getAttributeNode("value");
        }
    }

    Class getBridgeClass()
    {
        return Integer.TYPE;
    }
}

/*
 * Bridges a 'string' element to the text of its 'value' attribute, and that text is the object
 * itself, so each read sees later edits made through setString. A missing attribute is reported as
 * an error when the bridge is built, and setString creates it when it is absent. The bridge class
 * is String, loaded once and then kept in a static field.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class XUIStringBridge extends XUIObjectBridge {
    private static final String NO_STRING_VALUE_ERROR =
        "NO_STRING_VALUE_ERROR";

    Attr attr;

    XUIStringBridge(Element e) {
	super(e);
        attr = e.getAttributeNode("value");
        if (attr ==null)
            getXUI().error(NO_STRING_VALUE_ERROR, element, null,
                  "A 'string' element must have a 'value' attribute.");
    }

    Object getObject() {
        return attr.getValue();
    }
    
    Object createErrorObject() { return ""; }

    void setString(String s) {
        if (attr != null)
            attr.setValue(s);
        else {
            element.setAttribute("value", s);
            attr = element.getAttributeNode("value");
        }
    }

    static Class stringClass;

    Class getBridgeClass() {
        return stringClass == null ? 
            stringClass = classForName("java.lang.String") : stringClass;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}

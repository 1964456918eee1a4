/*
 * Maps an element's "value" attribute to a Boolean and back. Reading accepts "true" or "false" in
 * any case and yields FALSE for anything else, after a warning. Writing stores "true" or "false"
 * and creates the attribute when the constructor found none.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class XUIBooleanBridge extends XUIObjectBridge
{
    private static final String NO_BOOLEAN_VALUE_ERROR = "NO_BOOLEAN_VALUE_ERROR";
    private static final String NOT_A_BOOLEAN_ERROR = "NOT_A_BOOLEAN_ERROR";

    Attr attr;

    static String booleanToString(Attr attr, boolean bValue)
    {
        return (bValue ? "true" : "false");
    }

    static Object getObject(Attr attr, XUIBridge bridge)
    {
        String text = attr.getValue();

        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        // Text that is neither word, such as "yes" or "1", is warned about and then read as FALSE.
        // It does not fail.
        if (!"false".equalsIgnoreCase(text)) {
            final XUI xui = bridge.getXUI();
            xui.warn(NOT_A_BOOLEAN_ERROR, attr, null,
                "Boolean format exception: '"
                + attr.getName()
                + "' must be "
                + "either 'true' or 'false'.");
        }
        return Boolean.FALSE;
    }
	    
    XUIBooleanBridge(Element element)
    {
        super(element);
        // A missing attribute is reported as an error, but the object is still built with attr
        // left null.
        this.attr = element.getAttributeNode("value");
        if (this.attr == null) {
            XUI xui = getXUI();
            xui.error(NO_BOOLEAN_VALUE_ERROR, this.element, null,
                "A 'boolean' element must have a 'value' attribute.");
        }
    }

    Object getObject()
    {
        return getObject(attr, this);
    }
    Object createErrorObject()
    {
        return new Boolean(false);
    }

    void setBoolean(boolean bValue)
    {
        // The attr argument plays no part in the text; only bValue decides it.
        String text = booleanToString(attr, bValue);
        if (attr != null) {
            attr.setValue(text);
        } else {
            element.setAttribute("value", text);
            // Re-reading the new node lets later calls update it in place rather than create it
            // again.
            attr = element.getAttributeNode("value");
        }
    }

    Class getBridgeClass()
    {
        return Boolean.TYPE;
    }
}

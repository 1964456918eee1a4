/*
 * Int-valued property bridge that reads and writes the inherited attr through XUIIntBridge's
 * static helpers.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Element;

class XUIIntPropertyBridge extends XUIPrimitivePropertyBridge
{
    XUIIntPropertyBridge(Element element, XUIObjectBridge container, String key)
    {
        super(element, container, key);
    }

    Object getObject()
    {
        return XUIIntBridge.getObject(attr, this);
    }

    Object createErrorObject()
    {
        return new Integer(0);
    }

    void setInt(int value)
    {
        // While setInt is writing, enabled is false, so a nested call made during setValue returns
        // at once. The finally block turns it back on even if the write throws.
        if (enabled == false) {
            return;
        }
        enabled = false;
        try {
            attr.setValue(XUIIntBridge.intToString(attr, value));
        } finally {
            enabled = true;
        }
    }

    Class getBridgeClass()
    {
        return Integer.TYPE;
    }
}

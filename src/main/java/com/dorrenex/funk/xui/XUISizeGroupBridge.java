/*
 * Connects a size group object to the XUI tree by adding child bridges to the group, or removing
 * them from it, through their AWT components. setObject stores the group with a cast, so the
 * object given must be an XUISizeGroup, and a vertical size group stands in when the real object
 * cannot be made. The indexed add and remove catch runtime failures and report them through the
 * element's XUI instead of throwing; the plain add does not catch.
 */
package com.dorrenex.funk.xui;

import com.dorrenex.funk.xui.ui.XUISizeGroup;
import com.dorrenex.funk.xui.ui.XUIVerticalSizeGroup;

import org.w3c.dom.Element;

class XUISizeGroupBridge extends XUIParentObjectBridge {
    XUISizeGroup sizeGroup;

    XUISizeGroupBridge(Element e) { super(e); }

    void setObject(Object o) {
        sizeGroup = (XUISizeGroup)o;
    }

    Object getObject() { return sizeGroup; }

    Object createErrorObject() { return new XUIVerticalSizeGroup(); }
    
    void add(XUIObjectBridge b) {
        sizeGroup.add(b.getAWTComponent());
    }

    void add(int index, XUIObjectBridge b) {
        try {
            sizeGroup.add(b.getAWTComponent());
        } catch (RuntimeException e) {
            XUI xui = XUI.getXUI(element);
            xui.error("ADD_OBJECT_ERROR", element, e,
                      "An exception was thrown when trying to add a child.");
        }
    }

    int indexOf(XUIObjectBridge childBridge) {
        return 0;
    }

    void remove(XUIObjectBridge b) {
        try {
            sizeGroup.remove(b.getAWTComponent());
        } catch (RuntimeException e) {
            XUI xui = XUI.getXUI(element);
            xui.error("REMOVE_OBJECT_ERROR", element, e,
                      "An exception was thrown when trying to remove a child.");
        } 
    }
}

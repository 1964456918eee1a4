/*
 * Adapts a Swing ButtonGroup as a parent bridge. Adding or removing a child puts its abstract
 * button into or out of the group. Any RuntimeException is reported as an XUI error and never
 * propagates. setObject supplies the group and must come before add or remove; otherwise the
 * resulting NullPointerException is caught and reported like any other failure.
 */
package com.dorrenex.funk.xui;

import javax.swing.ButtonGroup;

import org.w3c.dom.Element;

class XUIButtonGroupBridge extends XUIParentObjectBridge
{
    ButtonGroup buttonGroup;

    XUIButtonGroupBridge(Element element)
    {
        super(element);
    }

    void setObject(Object object)
    {
        // A non-ButtonGroup argument fails here with a ClassCastException.
        this.buttonGroup = (ButtonGroup) object;
    }

    Object getObject()
    {
        return buttonGroup;
    }

    Object createErrorObject()
    {
        // The error object is a fresh, empty group.
        return new ButtonGroup();
    }

    void add(XUIObjectBridge child)
    {
        try {
            buttonGroup.add(child.getAbstractButton());

        // Never let exceptions bubble up from implementations of add/remove
        } 
        catch (RuntimeException e)
        {
            XUI xui = XUI.getXUI(this.element);
            xui.error("ADD_OBJECT_ERROR", this.element, e,
                "An exception was thrown when trying to add a child.");
        }
    }

    /**
     * The index is ignored because a ButtonGroup has no positions; this behaves exactly like the
     * one-argument add.
     */
    void add(int index, XUIObjectBridge child)
    {
        try {
            buttonGroup.add(child.getAbstractButton());

        // Never let exceptions bubble up from implementations of add/remove
        } 
        catch (RuntimeException e)
        {
            XUI xui = XUI.getXUI(this.element);
            xui.error("ADD_OBJECT_ERROR", this.element, e,
                "An exception was thrown when trying to add a child.");
        }
    }

    /**
     * Group members have no order, so every child reports position 0.
     */
    int indexOf(XUIObjectBridge child)
    {
        return 0;
    }

    /**
     * Removal failures use their own error code, REMOVE_OBJECT_ERROR, so they can be told apart
     * from add failures.
     */
    void remove(XUIObjectBridge child)
    {
        try {
            buttonGroup.remove(child.getAbstractButton());

        // Never let exceptions bubble up from implementations of add/remove
        } 
        catch (RuntimeException e)
        {
            XUI xui = XUI.getXUI(this.element);
            xui.error("REMOVE_OBJECT_ERROR", this.element, e,
                "An exception was thrown when trying to remove a child.");
        }
    }

}

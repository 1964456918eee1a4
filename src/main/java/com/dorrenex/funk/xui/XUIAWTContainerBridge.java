/*
 * Wraps a Swing or AWT container for an element. The object set on the bridge is kept as a
 * Container, and child bridges are added to, found in and removed from whatever getContainer
 * returns, which subclasses can redirect. A RuntimeException from adding or removing a child is
 * reported through the element's XUI error method under ADD_OBJECT_ERROR or REMOVE_OBJECT_ERROR
 * and is not propagated. The error object is a red ErrorPanel.
 */
package com.dorrenex.funk.xui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.AbstractButton;

import org.w3c.dom.Element;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.UIEvent;

/**
 * Bridges an element to an AWT Container. When registered as a ComponentListener, it copies the
 * component's size into the element's width and height properties. A button's action becomes a
 * DOMActivate event on the element, as DOMToSwingListener does for the old format.
 */
class XUIAWTContainerBridge
        extends XUIParentObjectBridge
        implements ComponentListener, ActionListener {

    Container container;

    XUIAWTContainerBridge (Element element) {
        super(element);
    }

    void setObject (Object object) {
        // Any object that is not a Container fails with ClassCastException. Buttons also get this
        // bridge as an action listener, which routes their clicks to actionPerformed.
        this.container = (Container) object;
        if (object instanceof AbstractButton) ((AbstractButton) object).addActionListener(this);
    }

    Object getObject () {
        return this.container;
    }

    Object createErrorObject () {
        return new ErrorPanel();
    }

    Container getContainer () {
        return this.container;
    }

    Component getAWTComponent () {
        return this.container;
    }

    /**
     * Null when the wrapped container is not a button.
     */
    AbstractButton getAbstractButton () {
        return (this.container instanceof AbstractButton)
            ? (AbstractButton) this.container : null;
    }

    // Children are added to the container returned by getContainer,
    // which subclasses may override.
    void add (XUIObjectBridge child) {
        // If the add throws, the error is reported and the call returns normally.
        try {
            getContainer().add(child.getAWTComponent());
        }
        catch (RuntimeException ex) {
            XUI xui = XUI.getXUI(element);
            xui.error("ADD_OBJECT_ERROR", element, ex,
                      "An exception was thrown when trying to add a child.");
        }
    }

    void add (int index, XUIObjectBridge child) {
        try {
            // The index follows the Container.add rules, so -1 appends.
            getContainer().add(child.getAWTComponent(), index);
        }
        catch (RuntimeException ex) {
            XUI xui = XUI.getXUI(element);
            xui.error("ADD_OBJECT_ERROR", element, ex,
                      "An exception was thrown when trying to add a child.");
        }
    }

    void add (XUIObjectBridge child, Object constraints) {
        try {
            getContainer().add(child.getAWTComponent(), constraints);
        }
        catch (RuntimeException ex) {
            XUI xui = XUI.getXUI(element);
            xui.error("ADD_OBJECT_ERROR", element, ex,
                      "An exception was thrown when trying to add a child.");
        }
    }

    void add (int index, XUIObjectBridge child, Object constraints) {
        try {
            // Container.add takes the constraints before the index, the reverse of this method's
            // parameter order.
            getContainer().add(child.getAWTComponent(), constraints, index);
        }
        catch (RuntimeException ex) {
            XUI xui = XUI.getXUI(element);
            xui.error("ADD_OBJECT_ERROR", element, ex,
                      "An exception was thrown when trying to add a child.");
        }
    }

    // Find first occurrence of child from left to right;
    // return -1 if not found.
    int indexOf (XUIObjectBridge child) {
        // Compares by identity against the direct children of getContainer, so the index matches
        // what add(int, ...) expects.
        Container container = getContainer();
        Component component = child.getAWTComponent();
        int n = container.getComponentCount();
        for (int i = 0; i < n; i++) {
            if (component == container.getComponent(i)) {
                return i;
            }
        }
        return -1;
    }

    void remove (XUIObjectBridge child) {
        try {
            getContainer().remove(child.getAWTComponent());
        }
        catch (RuntimeException ex) {
            XUI xui = XUI.getXUI(element);
            xui.error("REMOVE_OBJECT_ERROR", element, ex,
                      "An exception was thrown when trying to remove a child.");
        }
    }

    /**
     * Copies the component's current size into the width and height properties, skipping any
     * property for which getProperty returns null.
     */
    private void updateComponentGeometry (ComponentEvent e) {
        Component component = e.getComponent();
        XUIObjectBridge width = getProperty("width");
        if (width != null) width.setInt(component.getWidth());
        XUIObjectBridge height = getProperty("height");
        if (height != null) height.setInt(component.getHeight());
    }

    // Implement ComponentListener here.

    public void componentMoved (ComponentEvent e) {
        updateComponentGeometry(e);
    }

    public void componentResized (ComponentEvent e) {
        updateComponentGeometry(e);
    }

    public void componentShown (ComponentEvent e) {
    }

    public void componentHidden (ComponentEvent e) {
    }

    public void actionPerformed (ActionEvent e) {
        // The event is built through the owner document's DocumentEvent interface, so the DOM
        // implementation must support events.
        UIEvent event = (UIEvent) ((DocumentEvent) element.getOwnerDocument()).createEvent("UIEvent");
        // A bubbling, cancelable DOMActivate event with no view and detail 1, the value for a
        // simple activation.
        event.initUIEvent("DOMActivate", true, true, null, 1);
        XUI xui = getXUI();
        // Listeners run with this XUI's handler pushed for the dispatch, and the finally block
        // pops it even if dispatch throws.
        XUI.pushHandler(xui.getHandler());
        try {
            ((EventTarget) element).dispatchEvent(event);
        }
        finally {
            xui.popHandler();
        }
    }
}

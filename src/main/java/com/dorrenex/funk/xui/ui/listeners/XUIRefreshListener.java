/*
 * Reloads the listener's model when an event reaches its component, showing a wait cursor on the
 * frame's root window meanwhile. The frame component is resolved from its element's bridge on
 * first use and cached.
 */
package com.dorrenex.funk.xui.ui.listeners;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;

public class XUIRefreshListener extends XUIModelListener {

    private Component frame;
    private Element frameElement;

    public XUIRefreshListener(Element listenerData, Element frame) {
        super(listenerData);
        frameElement = frame;
    }

    public void handleEvent(Event evt) {
        if (!checkTarget(evt)) {
            return;
        }
        super.handleEvent(evt);
        // Without a root window the reload still runs, with no cursor change.
        Component root = SwingUtilities.getRoot(getParentComponent());
        Cursor oldCursor = null;
        if (root != null) {
            oldCursor = root.getCursor();
            root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try {
            getModelData();
        } finally {
            if (root != null) {
                // Restored in finally so the wait cursor never stays after the reload.
                root.setCursor(oldCursor);
            }
        }
    }

    public Component getParentComponent() {
        if (frame == null) {
            frame = (Component) getBridge(frameElement).getObject();
        }
        return frame;
    }
}

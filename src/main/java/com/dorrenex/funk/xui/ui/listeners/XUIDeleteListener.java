/*
 * Removes the table's row on an event, optionally after a confirmation dialog, and shows a wait
 * cursor on the table's root window during the removal.
 */
package com.dorrenex.funk.xui.ui.listeners;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;

public class XUIDeleteListener extends XUITableListener {
    public XUIDeleteListener(Element listenerData, Element table) {
        super(listenerData, table);
        setForceSelectedIndex(true);
    }

    public void handleEvent(Event evt) {
        if (!checkTarget(evt)) {
            return;
        }
        super.handleEvent(evt);
        if (isStopEvent()) {
            return;
        }
        if (applyListener()) {
            if (isDialogExist()) {
                openDialog();
                // Any non-zero close value cancels the deletion and stops the event; a non-numeric
                // value throws `NumberFormatException`.
                int valueSelected = Integer.parseInt(getDialogCloseValue());
                if (valueSelected != 0) {
                    setStopEvent(true);
                    return;
                }
            }
            Cursor oldCursor = null;
            // Root is null when the table is not in a window, in which case no cursor change is
            // made.
            Component root = SwingUtilities.getRoot((Component)getTableObject());
            if (root != null) {
                oldCursor = root.getCursor();
                root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            try {
                delete();
            } finally {
                if (root != null) {
                    root.setCursor(oldCursor);
                }
            }
        }
    }

    public void delete() {
        removeRow(getTableProperties());
    }
}

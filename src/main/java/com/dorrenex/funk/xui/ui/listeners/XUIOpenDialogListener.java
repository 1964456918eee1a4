/*
 * Opens the configured dialog, after initializing its items, when an event reaches its own
 * component, unless no dialog exists or a stop was requested.
 */
package com.dorrenex.funk.xui.ui.listeners;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;

public class XUIOpenDialogListener extends XUIDialogListener {

    public XUIOpenDialogListener(Element listenerData) {
        super(listenerData);
    }

    @Override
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
                initItems();
                openDialog();
            }
        }
    }
}

/*
 * Closes a dialog on an event unless it was stopped, recording the close value first and closing
 * only when both `isClose` and `doClose` allow it.
 */
package com.dorrenex.funk.xui.ui.listeners;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;

public class XUICloseDialogListener extends XUIDialogListener {
    private Element dialogProperties = null;

    public XUICloseDialogListener(Element listenerData) {
        super(listenerData);
    }

    public void handleEvent(Event evt) {
        super.handleEvent(evt);
        if (!isStopEvent()) {
            if (applyListener()) {
                closeDialog();
            }
        }
    }

    @Override
    public void closeDialog() {
        // The close value is recorded even when the dialog stays open.
        setDialogCloseValue();
        if (isClose() && XUIDialogListener.doClose()) {
            super.closeDialog();
        }
    }
}

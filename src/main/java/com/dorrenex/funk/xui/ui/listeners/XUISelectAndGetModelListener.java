/*
 * Loads the model data when a qualifying click or key event selects something, then stops the
 * event from propagating further.
 */
package com.dorrenex.funk.xui.ui.listeners;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import com.dorrenex.funk.KeyEvent;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.UIEvent;

public class XUISelectAndGetModelListener extends XUISelectListener {

    public XUISelectAndGetModelListener(Element listenerData) {
        super(listenerData);
    }

    public void handleEvent(Event evt) {
        String eventType = evt.getType();
        // only non-single clicks with button 16 (whatever modifier keys are held) and key events
        // with key value 10 go on
        if (eventType.equals("click")) {
            // The button is tested as a bit mask, so e.g. 16 or 17 passes while 1 fails; a click
            // also needs a detail other than 1.
            if (((UIEvent) evt).getDetail() == 1 || (((MouseEvent) evt).getButton() & 16) == 0) {
                setStopEvent(true);
                return;
            }
        } else if (eventType.equals("keydown") || eventType.equals("keyup")) {
            if (((KeyEvent) evt).getKeyVal() != 10) {
                setStopEvent(true);
                return;
            }
        }
        super.handleEvent(evt);
        if (isStopEvent()) {
            return;
        }
        if (applyListener()) {
            getModelData();
        }
        // Reached also when applyListener is false; only the stop-flag returns skip it.
        evt.stopPropagation();
    }
}

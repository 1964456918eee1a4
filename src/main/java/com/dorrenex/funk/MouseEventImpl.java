/*
 * Holds the state of a DOM Level 2 mouse event. initMouseEvent stores the inherited UI event
 * fields through initUIEvent, then the coordinates, modifier keys, button and related target, and
 * each getter returns its stored value unchanged. Until initMouseEvent runs, the coordinates and
 * button read 0, the keys false and the related target null, which are the Java field defaults.
 */
package com.dorrenex.funk;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

/**
 * DOM mouse event whose fields are set all at once through initMouseEvent.
 */
public class MouseEventImpl extends UIEventImpl implements MouseEvent {
    public int getScreenX() {
        return screenX;
    }

    public int getScreenY() {
        return screenY;
    }

    public int getClientX() {
        return clientX;
    }

    public int getClientY() {
        return clientY;
    }

    public boolean getCtrlKey() {
        return ctrlKey;
    }

    public boolean getShiftKey() {
        return shiftKey;
    }

    public boolean getAltKey() {
        return altKey;
    }

    public boolean getMetaKey() {
        return metaKey;
    }

    public short getButton() {
        return button;
    }

    public EventTarget getRelatedTarget() {
        return relatedTarget;
    }

    /**
     * Sets the UI event fields first, then the mouse fields.
     */
    public void initMouseEvent(String type,
            boolean bubbles,
            boolean cancelable,
            AbstractView view,
            int detail,
            int screenX,
            int screenY,
            int clientX,
            int clientY,
            boolean ctrlKey,
            boolean altKey,
            boolean shiftKey,
            boolean metaKey,
            short button,
            EventTarget relatedTarget) {
        initUIEvent(type, bubbles, cancelable, view, detail);

        // Screen and client coordinates are stored as given, with no conversion between them.
        this.screenX = screenX;
        this.screenY = screenY;
        this.clientX = clientX;
        this.clientY = clientY;
        // The keys arrive in the DOM parameter order ctrl, alt, shift, meta, which differs from
        // the field order, so each one is assigned by its name.
        this.ctrlKey = ctrlKey;
        this.altKey = altKey;
        this.shiftKey = shiftKey;
        this.metaKey = metaKey;
        this.button = button;
        this.relatedTarget = relatedTarget;
    }

    private int screenX;
    private int screenY;
    private int clientX;
    private int clientY;
    private boolean ctrlKey;
    private boolean shiftKey;
    private boolean altKey;
    private boolean metaKey;
    /**
     * The button number is stored as given; no range is checked.
     */
    private short button;
    private EventTarget relatedTarget;
}

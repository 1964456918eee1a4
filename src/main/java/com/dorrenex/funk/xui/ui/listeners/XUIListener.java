/*
 * Base for DOM event listeners attached to XUI component elements. handleEvent records the event's
 * target element and clears the stop flag, so subclasses call it first and then read isStopEvent
 * to learn whether a later step asked to halt. checkTarget limits handling to events aimed at the
 * listening component or its properties child.
 */
package com.dorrenex.funk.xui.ui.listeners;

import com.dorrenex.funk.xui.XUI;

import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public abstract class XUIListener implements EventListener {

    private boolean stopEvent = false;
    private Element target;

    public XUIListener(Element listenerData) {
    }

    public XUIListener() {
    }

    public void handleEvent(Event evt) {
        // Assumes the target is an Element; getTarget and getTargetProperties rely on this after
        // each event.
        target = (Element) evt.getTarget();
        setStopEvent(false);
    }

    public boolean applyListener() {
        return true;
    }

    public void setTarget(Element target) {
        this.target = target;
    }

    public Element getTarget() {
        return target;
    }

    public Element getTargetProperties() {
        if (target == null) {
            return null;
        } else {
            return XUI.getChildElement(target, "properties");
        }
    }
    /*
     * accepts the event only if its target is the component that has the listener
     * or that component's properties element
     */
    public boolean checkTarget(Event evt) {
        EventTarget target = evt.getTarget();
        EventTarget currentTarget = evt.getCurrentTarget();
        if (target.equals(currentTarget)) {
            // Accepted events stop propagating, so ancestor listeners do not also handle them.
            evt.stopPropagation();
            return true;
        }
        Element properties = (Element)XUI.getChildElement((Element)currentTarget, "properties");
        if (target.equals(properties)) {
            evt.stopPropagation();
            return true;
        }
        return false;
    }

    public void setStopEvent(boolean stop) {
        stopEvent = stop;
    }

    public boolean isStopEvent() {
        return stopEvent;
    }
}

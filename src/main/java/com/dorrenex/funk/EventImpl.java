/*
 * Holds the state of one DOM event and lets a single listener be registered for seven mutation
 * event types. initEvent fills in the type and the two flags. Dispatch code then moves the event
 * along by setting the target, the current target and the phase. preventDefault and
 * stopPropagation only set flags, which the dispatcher reads back through getPreventDefault and
 * getStopPropagation. The current target is stored once and is returned both as an EventTarget and
 * as a Node.
 */
package com.dorrenex.funk;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A plain DOM event record. Dispatch code sets target, current target and phase through the
 * public setters. The timestamp is fixed at construction.
 */
public
class EventImpl implements Event {
    /**
     * Registers the same listener 14 times. The seven mutation types are first added with
     * useCapture false, then again with true, so the listener is registered for capture delivery
     * and for non-capture delivery.
     */
    static
    void addAllListeners(EventTarget target, EventListener listener) {
        target.addEventListener("DOMSubtreeModified", listener, false);
        target.addEventListener("DOMCharacterDataModified", listener, false);
        target.addEventListener("DOMAttrModified", listener, false);
        target.addEventListener("DOMNodeInsertedIntoDocument", listener, false);
        target.addEventListener("DOMNodeRemovedFromDocument", listener, false);
        target.addEventListener("DOMNodeInserted", listener, false);
        target.addEventListener("DOMNodeRemoved", listener, false);
        target.addEventListener("DOMSubtreeModified", listener, true);
        target.addEventListener("DOMCharacterDataModified", listener, true);
        target.addEventListener("DOMAttrModified", listener, true);
        target.addEventListener("DOMNodeInsertedIntoDocument", listener, true);
        target.addEventListener("DOMNodeRemovedFromDocument", listener, true);
        target.addEventListener("DOMNodeInserted", listener, true);
        target.addEventListener("DOMNodeRemoved", listener, true);
    }

    static
    void dumpEvent(Event evt) {
    }

    private String type;
    /**
     * The value is in milliseconds since the epoch; initEvent does not reset it.
     */
    private long timeStamp = System.currentTimeMillis();
    private EventTarget target;
    private EventTarget currentTarget;
    private boolean bubbles;
    private boolean cancelable;
    /**
     * This flag and preventDefault below are only ever set to true here, and nothing in this class
     * clears them.
     */
    private boolean stopPropagation;
    private boolean preventDefault;
    private short eventPhase;

    public boolean getStopPropagation() {
	return stopPropagation;
    }

    public boolean getPreventDefault() {
	return preventDefault;
    }

    public void setTarget(EventTarget target) {
	this.target = target;
    }

    public void setType(String type) {
	this.type = type;
    }

    /**
     * The cast throws ClassCastException if the node does not implement EventTarget.
     */
    public void setCurrentNode(Node node) {
	this.currentTarget = (EventTarget)node;
    }

    public void setCurrentTarget(EventTarget currentTarget) {
	this.currentTarget = currentTarget;
    }

    public void setEventPhase(short eventPhase) {
	this.eventPhase = eventPhase;
    }

    public EventImpl() {
    }

    public boolean getBubbles() {
	return this.bubbles;
    }

    public boolean getCancelable() {
	return this.cancelable;
    }

    /**
     * The cast throws ClassCastException if the current target was set through setCurrentTarget to
     * an object that is not a Node.
     */
    public Node getCurrentNode() {
	return (Node)this.currentTarget;
    }

    public EventTarget getCurrentTarget() {
	return this.currentTarget;
    }

    public short getEventPhase() {
	return this.eventPhase;
    }

    public EventTarget getTarget() {
	return this.target;
    }

    public long getTimeStamp() {
	return this.timeStamp;
    }

    public String getType() {
	return this.type;
    }

    /**
     * Leaves the target, current target, phase, timestamp and both flags untouched.
     */
    public void initEvent(String type, boolean bubbles, boolean cancelable) {
	this.type = type;
	this.bubbles = bubbles;
	this.cancelable = cancelable;
    }

    /**
     * Sets the flag whether or not the event was initialised as cancelable.
     */
    public void preventDefault() {
	this.preventDefault = true;
    }

    public void stopPropagation() {
	this.stopPropagation = true;
    }
}

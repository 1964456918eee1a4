/*
 * Holds the state of a DOM Level 2 mutation event. initMutationEvent sets the base event fields
 * through initEvent, then the related node, the previous and new values, the attribute name and
 * the kind of change, and the getters return these unchanged. Before that call, every field reads
 * null or 0.
 */
package com.dorrenex.funk;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * DOM mutation event whose fields are set all at once through initMutationEvent.
 */
public class MutationEventImpl extends EventImpl implements MutationEvent {
    public Node getRelatedNode() {
        return relatedNode;
    }

    public String getPrevValue() {
        return prevValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getAttrName() {
        return attrName;
    }

    public short getAttrChange() {
        return attrChange;
    }

    /**
     * Sets the base event fields first, then the mutation fields.
     */
    public void initMutationEvent(String type,
            boolean bubbles,
            boolean cancelable,
            Node relatedNode,
            String prevValue,
            String newValue,
            String attrName,
            short attrChange) {
        initEvent(type, bubbles, cancelable);

        this.relatedNode = relatedNode;
        this.prevValue = prevValue;
        this.newValue = newValue;
        this.attrName = attrName;
        this.attrChange = attrChange;
    }

    private Node relatedNode;
    private String prevValue;
    private String newValue;
    private String attrName;
    /**
     * Stored as given, with no check against the MutationEvent change constants.
     */
    private short attrChange;
}

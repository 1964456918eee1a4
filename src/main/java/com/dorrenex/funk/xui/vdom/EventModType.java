/*
 * Names the two document insertion and removal events; null stands for no change.
 */
package com.dorrenex.funk.xui.vdom;

interface EventModType {
    public static final String REMOVE = "DOMNodeRemovedFromDocument";
    public static final String INSERT = "DOMNodeInsertedIntoDocument";
    public static final String NONE = null;
}

/*
 * Base for bridges that point at a DOM node, set directly or resolved from a path through
 * selectTarget; a bare Object stands in on error.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class XUIRefBridge extends XUIObjectBridge {
    Node target;

    XUIRefBridge(Element e) { super(e); }
    void setTarget(Node n) { target = n; }
    void setTargetString(String path) {
        target = selectTarget(path);
    }
    Object createErrorObject() {
        return new Object();
    }
    XUIRefBridge asaXUIRefBridge() { return this; } 
}

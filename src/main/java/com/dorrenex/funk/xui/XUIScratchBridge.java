/*
 * Holds one shared bridge, built with no element, in singleton.
 */
package com.dorrenex.funk.xui;

class XUIScratchBridge extends XUIBridge {
    static final XUIScratchBridge singleton = new XUIScratchBridge();

    XUIScratchBridge() { super(null); }
}

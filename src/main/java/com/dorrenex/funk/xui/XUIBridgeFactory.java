/*
 * Abstract factory that builds an object bridge for an element within a given XUI.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Element;

abstract class XUIBridgeFactory
{
    abstract XUIObjectBridge make(XUI xui, Element e);
}

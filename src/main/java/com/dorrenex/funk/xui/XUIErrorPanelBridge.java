package com.dorrenex.funk.xui;

import org.w3c.dom.Element;

/**
 * Container bridge that takes no children: every add and remove is ignored, and indexOf answers 0
 * for any child.
 */
class XUIErrorPanelBridge extends XUIAWTContainerBridge
{
    XUIErrorPanelBridge(Element element)
    {
        super(element);
    }

    void add(XUIObjectBridge child)
    {
        // do nothing: ignore all children
    }

    void add(int index, XUIObjectBridge child)
    {
        // do nothing: ignore all children
    }

    void add(XUIObjectBridge child, Object constraints)
    {
        // do nothing: ignore all children
    }

    void add(int index, XUIObjectBridge child, Object constraints)
    {
        // do nothing: ignore all children
    }

    int indexOf(XUIObjectBridge child)
    {
        // always return 0
        return 0;                                        
    }

    void remove(XUIObjectBridge child)
    {
        // do nothing: ignore all children
    }
}

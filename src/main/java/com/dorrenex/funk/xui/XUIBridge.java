/*
 * Base of the bridges that tie one DOM element to an object. It keeps the element, reads its
 * "lazy" flag and finds its XUI. The asa methods act as checked downcasts: they return null here,
 * and a subclass overrides the matching one to return itself.
 */
package com.dorrenex.funk.xui;

import com.dorrenex.funk.xui.vdom.VDomain;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class XUIBridge
{
    Element element;

    XUIBridge(Element e)
    {
        element = e;
    }

    Element getElement()
    {
        return element;
    }

    boolean isLazy()
    {
        // Only "true", in any letter case, makes the bridge lazy. Any other value, or no
        // attribute, does not.
        return "true".equalsIgnoreCase(element.getAttribute("lazy"));
    }

    XUI getXUI()
    {
        return XUI.getXUI(element);
    }

    /**
     * A no-op by default, so bridges with nothing to parse need no override.
     */
    void parse(VDomain vdomain, Node n, XUIParser parser, int modelParserFlags)
    {
        // Do nothing
    }

    XUIObjectBridge asaXUIObjectBridge()
    {
        return null;
    }
    XUIParentObjectBridge asaXUIParentObjectBridge()
    {
        return null;
    }
    XUIModelBridge asaXUIModelBridge()
    {
        return null;
    }
    XUIDocumentElementBridge asaXUIDocumentElementBridge()
    {
        return null;
    }
    XUIRefBridge asaXUIRefBridge()
    {
        return null;
    }
}

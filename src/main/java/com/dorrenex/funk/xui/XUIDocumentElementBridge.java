/*
 * Bridge for the document element; its one behaviour is answering its own downcast with itself.
 */
package com.dorrenex.funk.xui;

import org.w3c.dom.Element;

class XUIDocumentElementBridge extends XUIBridge
{
    XUIDocumentElementBridge(Element element)
    {
        super(element);
    }

    XUIDocumentElementBridge asaXUIDocumentElementBridge()
    {
        return this;
    }
}

package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Class <code>VDOMAdapter</code> allow a document to have specialized
 * behavior, based on another pre-existing adapter. It delegates to that
 * adapter, except that xpaths run on the generic engine (GenericXPath),
 * which works on virtual nodes, and elements are looked up by id in the
 * virtual document.
 */

class VDOMAdapter extends DOMAdapter {
    /** the base */

    DOMAdapter parent;

    /** Construct from parent.
     *  @param what The parent adapter.
     */
    VDOMAdapter(DOMAdapter what) {
        // Every operation except getElementById is forwarded unchanged to parent.
        parent = what;
    }

    public XPath newXPath(Node node, String string, Map xviMap)
        throws XPathException
    {
        return new GenericXPath(node, string, xviMap);
    }

    public void writeDOMToXML(Node node, OutputStream outputStream)
            throws UnsupportedEncodingException, IOException {
        parent.writeDOMToXML(node, outputStream);
    }

    public void writeDOMToXML(Node node, Writer writer) throws IOException {
        parent.writeDOMToXML(node, writer);
    }

    public boolean isMutationEventDefaultPrevented(MutationEvent mutationEvent) {
        return parent.isMutationEventDefaultPrevented(mutationEvent);
    }

    public Element getElementById(Node node, String string) {
        // node must be owned by a VDocument, or the cast throws ClassCastException. A document
        // node itself has a null owner document, so it cannot be passed here.
        return ((VDocument) node.getOwnerDocument()).getElementById(string);
    }
}

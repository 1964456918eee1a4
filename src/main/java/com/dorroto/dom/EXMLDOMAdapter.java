/*
 * Implements the DOM adapter operations on top of the electric.xml classes: XPath queries are
 * delegated to EXMLXPath, serialization is chosen by whether the node is an Attribute or a Child,
 * and the prevent-default flag is read from the library's own mutation event class.
 */
package com.dorroto.dom;

import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;

import electric.xml.Attribute;
import electric.xml.Child;
import electric.xml.MutationEventImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Represents an isolation point for EXML calls.
 */
public class EXMLDOMAdapter extends DOMAdapter {
  public XPath newXPath(Node node, String xPathExpression,
      Map namespacePrefixToURIMap) throws XPathException {
    return new EXMLXPath(node, xPathExpression, namespacePrefixToURIMap);
  }

  public void writeDOMToXML(Node node, OutputStream os)
      throws UnsupportedEncodingException, IOException {
    // Attributes can only be written to a Writer here, so the stream is wrapped in the platform's
    // default encoding and flushed, but not closed, so the caller's stream stays open.
    if (node instanceof Attribute) {
      Writer osWriter = new OutputStreamWriter(os);
      ((Attribute)node).write(osWriter, 0);
      osWriter.flush();
    } else if (node instanceof Child) {
      ((Child)node).write(os);
    } else {
      // Any node that is neither an Attribute nor a Child cannot be written and is reported as an
      // IOException.
      throw new java.io.IOException("Bad node type.");
    }
  }

  public void writeDOMToXML(Node node, Writer writer) throws IOException {
    if (node instanceof Attribute) {
      ((Attribute)node).write(writer, 0);
    } else if (node instanceof Child) {
      ((Child)node).write(writer);
    } else {
      throw new java.io.IOException("Bad node type.");
    }
  }

  public boolean isMutationEventDefaultPrevented(MutationEvent event) {
    // The event must be the library's MutationEventImpl; any other implementation causes a
    // ClassCastException.
    return ((MutationEventImpl)event).getPreventDefault();
  }
}

package com.dorroto.dom;

import com.dorroto.ExceptionChaining;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Represents an adapter to implement DOM functionality.
 */
public abstract class DOMAdapter {
  public final static boolean IS_ASSERTING = true;
  /**
   * Keys are held weakly, so an entry goes away once its DOM implementation is no longer
   * referenced elsewhere. Adapters are only found here after putAdapter.
   */
  private static Map domImplToAdapterMap = new WeakHashMap();

  /** 
   * Gets the DOM adapter associated with specified node.
   */
  public static DOMAdapter getAdapter(Node node) {
    // Goes through the owner document. A Document has a null owner document, so it goes to the
    // Document overload itself.
    return getAdapter(node.getNodeType() == Node.DOCUMENT_NODE ? (Document)node : node.getOwnerDocument());
  }

  /** 
   * Gets the DOM adapter associated with specified document.
   */
  public static DOMAdapter getAdapter(Document document) {
    return getAdapter(document.getImplementation());
  }

  /**
   * Gets the specified DOM adapter.
   */
  public static DOMAdapter getAdapter(DOMImplementation impl) {
    return (DOMAdapter)domImplToAdapterMap.get(impl);
  }

  /**
   * Sets the DOM adapter.
   */
  public static void putAdapter(DOMImplementation impl, DOMAdapter adapter) {
    domImplToAdapterMap.put(impl, adapter);
  }

  /** 
   * Creates a DOM adapter for the specified document.
   */
  public static DOMAdapter newAdapter(Document document) {
    // Matches exact class names, so subclasses of the supported documents are rejected.
    String documentClassName = document.getClass().getName();

    if (documentClassName.equals("org.apache.xerces.dom.DocumentImpl")) {
      return newXerces1JaxenAdapter();
    }
    if (documentClassName.equals("electric.xml.Document")) {
      return newEXMLAdapter();
    }
    throw new UnsupportedOperationException(
      "Adapter for document class not supported: '" + documentClassName + "'");
  }

  /** 
   * Creates a DOM adapter for the specified implementation.
   */
  public static DOMAdapter newAdapter(String className) {
    // Loaded by name, so an adapter's library is needed only when that adapter is requested. Any
    // load or construction failure is rethrown as UnsupportedOperationException, with the original
    // exception as its cause.
    try {
      return (DOMAdapter)Class.forName(className).newInstance();
    } catch (Exception ex) {
      UnsupportedOperationException outer = new UnsupportedOperationException(
        "Adapter class not supported: '" + className + "'");

      ExceptionChaining.initCause(outer, ex);
      throw outer;
    }
  }

  public static DOMAdapter newXerces1JaxenAdapter() {
    return newAdapter("com.dorroto.dom.Xerces1JaxenDOMAdapter");
  }
  public static DOMAdapter newEXMLAdapter() {
    return newAdapter("com.dorroto.dom.EXMLDOMAdapter");
  }
  public static DOMAdapter newJAXPAdapter() {
    return newAdapter("com.dorroto.dom.JAXPDOMAdapter");
  }

  public abstract XPath newXPath(Node node, String xPathExpression,
      Map namespacePrefixToURIMap) throws XPathException;

  public abstract void writeDOMToXML(Node node, OutputStream outputStream)
      throws UnsupportedEncodingException, IOException;

  public abstract void writeDOMToXML(Node node, Writer writer)
      throws IOException;

  /**
   * The context node's owner document is searched, so context must not itself be a Document.
   */
  public Element getElementById(Node context, String id) {
    return context.getOwnerDocument().getElementById(id);
  }

  public abstract boolean isMutationEventDefaultPrevented(MutationEvent event);
}

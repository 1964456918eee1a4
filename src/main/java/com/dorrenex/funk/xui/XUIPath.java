package com.dorrenex.funk.xui;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds xpaths with the xid() and model() extension functions; XUIPathAPI registers the same
 * functions in a separate map.
 */
public class XUIPath
{
  /**
   * One shared mutable map; getFunctions returns this same instance, so any change reaches every
   * later xpath.
   */
  private static Map functions = new HashMap();
  static {
    functions.put("xid", new XidFunction());
    functions.put("model", new ModelFunction());
  }

  /**
   * Gets the map of xpath extension functions (of type Map<String, XPathFunction>).
   * @return The map containing the extension functions.
   */
  public static Map getFunctions()
  {
    return functions;
  }

  /**
   * Creates a new xpath instance configured with the extension functions.
   */
  public static XPath newInstance(Node element, String xpath)
    throws XPathException
  {
    DOMAdapter adapter = DOMAdapter.getAdapter(element);
    return adapter.newXPath(element, xpath, functions);
  }

  /**
   * Selects the string value of an xpath.
   */
  public static String getString(Node element, String xpath)
    throws XPathException
  {
    XPath xpathObject = newInstance(element, xpath);
    return xpathObject.getString();
  }

  /**
   * Selects the node selected by an xpath.
   */
  public static Node getNode(Node element, String xpath)
    throws XPathException
  {
    XPath xpathObject = newInstance(element, xpath);
    // Null when the path selects no node.
    return xpathObject.getNode();
  }

  /**
   * Selects the nodes selected by an xpath.
   */
  public static NodeList getNodes(Node element, String xpath)
    throws XPathException
  {
    XPath xpathObject = newInstance(element, xpath);
    return xpathObject.getNodes();
  }

}

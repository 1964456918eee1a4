package com.dorrenex.funk.xui;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class for creating XPath instances supporting the appropriate
 * extension functions defined in the xui package.
 */
public class XUIPathAPI
{

  // ----------
  // Fields
  // ----------

  /**
   * Map containing xpath extension functions.
   */
  private static Map functions = new HashMap();

  // ----------
  // Static block
  // ----------

  static {
    // A separate map from the one in XUIPath, so a function added to one is not visible through
    // the other.
    functions.put("xid", new XidFunction());
    functions.put("model", new ModelFunction());
  }


  // ----------
  // Public static methods
  // ----------

  /**
   * Gets the map of xpath extension functions (of type Map<String, XPathFunction>).
   * @return The map containing the extension functions.
   */
  public static Map getFunctions()
  {
    // The live map is returned, not a copy; entries put into it apply to every xpath created
    // afterwards, in any caller.
    return functions;
  }


  /**
   * Creates a new xpath instance configured with the appropriate extension functions.
   * @param context The context node for the xpath evaluation.
   * @param xpathString The xpath expression.
   * @return The newly created xpath instance.
   * @throws XPathException
   */
  public static XPath newInstance(Node context, String xpathString)
    throws XPathException
  {
    // The adapter is looked up from the context node, so the xpath is built by the adapter that
    // matches that node's document.
    DOMAdapter adapter = DOMAdapter.getAdapter(context);
    return adapter.newXPath(context, xpathString, functions);
  }


  /**
   * Selects the string value of the evaluation of the specified xpath.
   * @param context The context node for the xpath evaluation.
   * @param xpathString The xpath expression.
   * @return The string value of the xpath evaluation.
   * @throws XPathException
   */
  public static String selectString(Node context, String xpathString)
    throws XPathException
  {
    XPath xpathObject = newInstance(context, xpathString);
    return xpathObject.getString();
  }

  /**
   * Selects the node selected by the specified xpath.
   * @param context The context node for the xpath evaluation.
   * @param xpathString The xpath expression.
   * @return The selected node.  This can be null.
   * @throws XPathException
   */
  public static Node selectNode(Node context, String xpathString)
    throws XPathException
  {
    XPath xpathObject = newInstance(context, xpathString);
    return xpathObject.getNode();
  }

  /**
   * Selects the nodes selected by the specified xpath.
   * @param context The context node for the xpath evaluation.
   * @param xpathString The xpath expression.
   * @return The list of selected nodes.  This can be null.
   * @throws XPathException
   */
  public static NodeList selectNodes(Node context, String xpathString)
    throws XPathException
  {
    XPath xpathObject = newInstance(context, xpathString);
    return xpathObject.getNodes();
  }


}

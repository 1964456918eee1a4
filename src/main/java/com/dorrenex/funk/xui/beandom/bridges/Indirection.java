package com.dorrenex.funk.xui.beandom.bridges;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.XUIPath;
import com.dorrenex.funk.xui.beandom.Beandom;
import com.dorrenex.funk.xui.beandom.Bridge;

import org.w3c.dom.Element;

/**
 * Handles Indirections in the XUI XML document, which points to another DOM
 * element that defines the actual bridge.
 */
public class Indirection extends Bridge
{
  /** A reference to the Bridge this indirection points to. */
  private Bridge indirectionBridge;

  /**
   * <code>Indirection</code>'s constructor.
   */
  public Indirection(Element element, XUI pXUI)
  {
    super( element, pXUI );
  }

  /**
   * Creates the indirection object
   */
  public void createObject()
  {
    // use the xpath="" element to get the node in the DOM that is the target
    Element element = getDOMElement();
    String xpath = element.getAttribute( "xpath" );
    Element target = null;
    try
    {
      // XPath failures are only reported and leave target null.
      target = ( Element )XUIPath.getNode(element, xpath);
    }
    catch (Exception ex)
    {
      Beandom.printTodoErrors( ex );
    }

    // A NullPointerException here is reported with the xpath and leaves indirectionBridge null.
    // After that, getObject and getTargetDOMElement throw.
    try
    {
      // get or create the indirection bridge
      indirectionBridge = Bridge.getOrCreateBridge(target, getXUI());
    }
    catch (NullPointerException ex)
    {
      String msg = "EXCEPTION: the object pointed by the following xpath does not exist. \nXPath="+xpath;
      Beandom.printTodoErrors( msg );
    }
  }

  /** Returns the object of the bridge this indirection points to. */
  public Object getObject() { return indirectionBridge.getObject(); }

  /**
   * Returns the actual node that represents the Java object (i.e. the indirection) (that is, the one referenced by the XPath query)
   */
  public Element getTargetDOMElement() { return indirectionBridge.getDOMElement(); }

  protected void addEventListeners()  {}

  public void createObjectEventListeners() {  }
}

package com.dorrenex.funk.xui;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.vdom.VDocumentLinkResolver;

import java.net.MalformedURLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class for resolving xlinks.
 */
class XUILinkResolver extends VDocumentLinkResolver
{
  //
  //------------
  // Statics
  //------------
  //

  private static String LINK_RESOLUTION_FAILURE_LOG_INFO = "LINK_RESOLUTION_FAILURE_LOG_INFO";

  //
  //------------
  // Fields
  //------------
  //

  /**
   * The XUI instance associated with this link resolver.
   */
  private XUI xui;

  /**
   * The source from which the value of this link
   * is derived.  This is either a simple string value,
   * or a mapping descriptor for getting the value,
   * depending on whether or not the link value
   *  contains any mappings.
   */
  private Object valueSource;

  //
  //------------
  // Constructors
  //------------
  //

  /**
   * Creates an link resolver for the specified link and document.
   */
  public XUILinkResolver(Node link, XUIDocument document)
  {
    // The xui field must be set before anything below logs or looks up mapping descriptors.
    super(link, document);
    this.xui = document.getXUI();

    // Build the mapping descriptor.

    Element context = getLinkContext();
    String attrName = getLinkReferenceAttrName();
    String attrValue = context.getAttribute(attrName);
    // A value with no '$' has no mappings and is kept as the literal xpath string.
    if (attrValue.indexOf("$") == -1) {
      this.valueSource = attrValue;
      return;
    }

    MappingDescriptorKey key =
      new MappingDescriptorKey(link, attrName);
    // Only one descriptor may be registered for each link and attribute pair; remove() takes it
    // out again.
    XUI.assertThat(xui.getMappingDescriptor(key) == null);

    Exception thrown = null;
    try {
      XUIMappingDescriptor descriptor =
        new XUIMappingDescriptor(link, context, attrName, false, xui, document);
      // Evaluated once here so a bad mapping or URL is reported when the resolver is built.
      descriptor.getValue();
      // Registered only when it has mappings, the same condition remove() checks before
      // unregistering.
      if (descriptor.hasMappings()) {
        xui.putMappingDescriptor(key, descriptor);
      }
      this.valueSource = descriptor;
    }
    catch(MappingException ex) {
      thrown = ex;
    }
    catch(MalformedURLException ex) {
      thrown = ex;
    }
    // On failure valueSource stays null and the link is logged as unresolved.
    if (thrown != null) {
      xui.logn(Level.SEVERE, "Unexpected exception while resolving link", thrown, link, LINK_RESOLUTION_FAILURE_LOG_INFO);
    }
  }

  //
  //------------
  // VDocumentLinkResolver Overrides
  //------------
  //

  /**
   * Gets the xpath referenced by this resolver.
   */
  protected String getXPathString()
  {
    // A literal string is returned as is; a descriptor is evaluated again on every call.
    if (valueSource == null) {
      return "";
    }
    if (valueSource instanceof String) {
      return valueSource.toString();
    }
    Exception thrown = null;
    try {
      return ((MappingDescriptor)valueSource).getValue();
    }
    catch(MappingException ex) {
      thrown = ex;
    }
    catch(MalformedURLException ex) {
      thrown = ex;
    }
    if (thrown != null) {
      xui.logn(Level.SEVERE, "Unexpected exception while resolving link", thrown, getLink(), LINK_RESOLUTION_FAILURE_LOG_INFO);
    }
    // A failed evaluation is logged and yields an empty xpath string.
    return "";
  }

  /**
   * Creates a new xpath to be used for getting xlink-generated subtrees.
   *
   * @param context The context node.
   * @param xpathString The xpath for the an xlink.
   * @exception XPathException
   */
  protected XPath newXPath(Node context, String xpathString)
    throws XPathException
  {
    // put together an appropriately configured xpath for evaluating the link:

    DOMAdapter adapter = DOMAdapter.getAdapter(context);
    // Uses the same extension function map as XUIPath, so xid() and model() are available in
    // links.
    return adapter.newXPath(context, xpathString, XUIPath.getFunctions());
  }

  /**
   * Removes ourself from the UI.
   */
  public void remove()
  {
    // Literal links registered nothing, so only a descriptor with mappings is unregistered.
    if (valueSource instanceof MappingDescriptor)
    {
      MappingDescriptor mappingDescriptor = (MappingDescriptor)valueSource;
      if (mappingDescriptor.hasMappings())
      {
        xui.removeMappingDescriptor(mappingDescriptor.getKey());
      }
    }
  }
}

package com.dorrenex.funk.xui;

import java.net.MalformedURLException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * An XUI mapping descriptor.
 */
class XUIMappingDescriptor extends MappingDescriptor
{
  //
  // Private fields
  //

  private XUIDocument document;

  //
  // Constructor Methods
  //

  /**
   * Creates a mapping descriptor given a target node,
   * a context element, and a reference attribute name.
   *
   * @param target The target node.
   * @param context The context element.
   * @param attrName The reference attribute name.
   * @param isURL true, if the reference attribute holds a URL.
   * @param xui The current XUI instance.
   * @param document The current XUI document
   * @exception MalformedURLException
   * @exception MappingException
   */
  XUIMappingDescriptor(Node target, Element context, String attrName, boolean isURL, XUI xui, XUIDocument document)
    throws MalformedURLException, MappingException
  {
    super(target, context, attrName, isURL, xui);
    this.document = document;
  }

  //
  // Public Methods
  //

  /**
   * This method is called when one of this mapping's values changes.
   */
  void mappingChange()
    throws MappingException
  {
    //
    // Post an event to reevaluate the attribute:
    //

    Element element = getElement();
    Attr attr = getReferenceAttributeNode();
    String attrName = attr.getName();
    String value = attr.getValue();
    // Old and new value are both the current text, so the event only signals that the attribute
    // should be evaluated again. It bubbles, cannot be cancelled, carries no related node, and is
    // marked as a modification.
    XUI.dispatchMutationEvent(element, "DOMAttrModified", true, false, null, value, value,
                            attrName, (short)MutationEvent.MODIFICATION);
  }
}

/*
 * Presents a DOM element whose parent, siblings and attributes come from its backing child, and
 * acts as its own attribute map. The child field is assigned by a factory after construction, so
 * it must be set before any delegating call. Namespace-aware lookups ignore the child and report
 * no attribute.
 */
package com.dorroto.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A <code>LimitedElement</code> backed by a <code>BTreeChild</code>
 * that also serves as its own attribute map.
 */
public class BTreeChildProxyElement
   extends LimitedElement
   implements NamedNodeMap
{
   protected BTreeChild child;

   protected BTreeChildProxyElement(String uri, String localName, String qName)
   {
      super(uri, localName, qName);
   }

   public BTreeChild getChild()
   {
      return this.child;
   }

   public Node getNextSibling()
   {
      return child.getNextSibling();
   }
   
   public Node getParentNode()
   {
      return child.getParentNode();
   }
   
   public Node getPreviousSibling()
   {
      return child.getPreviousSibling();
   }

   public boolean hasAttributes()
   {
      return child.hasAttributes();
   }
   
   /**
    * Returns this object, so the map reads the child's current attributes rather than a snapshot.
    */
   public NamedNodeMap getAttributes()
   {
      return this;
   }

   public String getAttribute(String name)
   {
      return child.getAttribute(name);
   }

   public Attr getAttributeNodeNS(String namespaceURI, String localName)
   {
      return null;
   }

   public String getAttributeNS(String namespaceURI, String localName)
   {
      return "";
   }

   public boolean hasAttribute(String name)
   {
      return child.hasAttribute(name);
   }

   public boolean hasAttributeNS(String namespaceURI, String localName)
   {
      return false;
   }
   
   /**
    * Only names the child already has can be set; the default child throws
    * NO_MODIFICATION_ALLOWED_ERR for any other name.
    */
   public void setAttribute(String name, String value)
   {
      child.setAttribute(name, value);
   }
   
   // NamedNodeMap.

   public int getLength()
   {
      return child.getAttributeCount();
   }

   /**
    * Builds a new LimitedAttr on each call, with no namespace and the name as both local and
    * qualified name; an absent name gives null.
    */
   public Node getNamedItem(String name)
   {
      if (!child.hasAttribute(name))
      {
         return null;
      }
      return new LimitedAttr(null, name, name, this);
   }

   public Node getNamedItemNS(String namespaceURI, String localName)
   {
      return null;
   }

   /**
    * offset indexes the child's attribute names; what happens past the count is decided by the
    * child.
    */
   public Node item(int offset)
   {
      String name = child.getAttributeName(offset);
      return new LimitedAttr(null, name, name, this);
   }

   /**
    * Changes go only through setAttribute; adding or removing attribute nodes through the map
    * always throws.
    */
   public Node removeNamedItem(String name)
   {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR");
   }

   public Node removeNamedItemNS(String namespaceURI, String localName)
   {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR");
   }

   public Node setNamedItem(Node arg)
   {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR");
   }
   
   public Node setNamedItemNS(Node arg)
   {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "NO_MODIFICATION_ALLOWED_ERR");
   }
}

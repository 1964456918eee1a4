/*
 * Base for factories that create a proxy element and its backing child for one element name,
 * either from serialized attribute bytes or from an existing child. They also serialize elements
 * or stream data into those bytes. setParent supplies the parent element handed to each new child,
 * and clear releases per-factory state.
 */
package com.dorroto.dom;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

abstract public class BTreeChildFactory
{
   protected String uri;
   protected String localName;
   protected String qName;
   protected BTreeParentElement parent;

   protected BTreeChildFactory(String uri, String localName, String qName)
   {
      this.uri = uri;
      this.localName = localName;
      this.qName = qName;
   }

   void setParent(BTreeParentElement parent)
   {
      this.parent = parent;
   }

   public BTreeChildProxyElement newProxyElement()
   {
      return new BTreeChildProxyElement(uri, localName, qName);
   }

   abstract BTreeChildProxyElement newChild(BTreeChild oldChild, ElementTreeNode node, int offset);

   abstract BTreeChildProxyElement newChild(byte[] bytes, ElementTreeNode node, int offset);

   abstract byte[] readFrom(Element element);

   abstract byte[] readFrom(InputStream in) throws IOException;

   abstract void clear();
}

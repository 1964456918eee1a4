/*
 * Abstract filter that rates a name and value pair as rejected, accepted or ignored by three int
 * codes, and adds child elements.
 */
package com.dorrenex.jrad.protocol;

import org.w3c.dom.Element;

public abstract class NodeFilter {
  public static final int REJECTS = -1;
  public static final int ACCEPTS = 1;
  public static final int IGNORES = 0;

  public abstract int accepts(String name, String value);

  public abstract void appendChild(Element child);

  public abstract void appendChildren(Element parent);
}

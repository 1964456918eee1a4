/*
 * A virtual node whose node, local, attribute and tag names all return one fixed name. Its
 * namespace comes from the superclass unless the four-argument constructor supplied one. A
 * supplied namespace wins even when it is null.
 */
package com.dorrenex.funk.xui.vdom;

final class VLinkObject extends VObject {

  private String name;
  private String namespaceURI; // Used only when overrideNamespace is set.
  private boolean overrideNamespace;

  VLinkObject(Object literal, VDomain domain, String name) {
    super(literal, domain);
    this.name = name;
    this.overrideNamespace = false;
  }

  VLinkObject(Object literal, VDomain domain, String name, String namespaceURI) {
    super(literal, domain);
    this.name = name;
    this.namespaceURI = namespaceURI;
    this.overrideNamespace = true;
  }

  public final String getNamespaceURI() {
    return overrideNamespace ? namespaceURI : super.getNamespaceURI();
  }

  public final String getNodeName() {
    return name;
  }

  public final String getLocalName() {
    return name;
  }

  public final String getName() {
    return name;
  }

  public final String getTagName() {
    return name;
  }
}

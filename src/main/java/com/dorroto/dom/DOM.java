/*
 * Static DOM helpers that turn node-type and event-phase codes into readable names and
 * constant-style names, search children or ancestors for the first node accepted by a
 * SimplePathComponent filter, and copy a node. The name maps are filled once in the static
 * initializer and only read afterward. cloneNode walks the source with a TreeTraversal subclass
 * that keeps the clone being built as the current parent, restoring it after each subtree, and
 * creates new elements in the source's owner document.
 */
package com.dorroto.dom;

import com.dorroto.Argument;
import com.dorroto.Assertion;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;

/**
 * Provides DOM helper methods.
 */
public class DOM {
  static final boolean IS_ASSERTING = true;

  /**
   * Keyed by boxed Short codes, so lookups must box the code the same way; a code with no entry
   * gives null.
   */
  static final Map nodeTypeNameMap = new HashMap();
  static final Map eventPhaseNameMap = new HashMap();
  
  static {
    //
    // Init node type names.
    //
    nodeTypeNameMap.put(new Short(Node.ATTRIBUTE_NODE), "attribute");
    nodeTypeNameMap.put(new Short(Node.CDATA_SECTION_NODE), "cdata section");
    nodeTypeNameMap.put(new Short(Node.COMMENT_NODE), "comment");
    nodeTypeNameMap.put(new Short(Node.DOCUMENT_FRAGMENT_NODE), "document fragment");
    nodeTypeNameMap.put(new Short(Node.DOCUMENT_NODE), "document");
    nodeTypeNameMap.put(new Short(Node.DOCUMENT_TYPE_NODE), "document type");
    nodeTypeNameMap.put(new Short(Node.ELEMENT_NODE), "element");
    nodeTypeNameMap.put(new Short(Node.ENTITY_NODE), "entity");
    nodeTypeNameMap.put(new Short(Node.ENTITY_REFERENCE_NODE), "entity reference");
    nodeTypeNameMap.put(new Short(Node.NOTATION_NODE), "notation");
    nodeTypeNameMap.put(new Short(Node.PROCESSING_INSTRUCTION_NODE), "processing instruction");
    nodeTypeNameMap.put(new Short(Node.TEXT_NODE), "text");

    //
    // Init phase names.
    //
    eventPhaseNameMap.put(new Short(Event.BUBBLING_PHASE), "bubbling");
    eventPhaseNameMap.put(new Short(Event.AT_TARGET), "at target");
    eventPhaseNameMap.put(new Short(Event.CAPTURING_PHASE), "capturing");
  }

  /**
   * Returns a user readable node type name by specified node type.
   */
  public static String getNodeTypeName(short nodeTypeIndex) {
    return (String) nodeTypeNameMap.get(new Short(nodeTypeIndex));
  }

  /**
   * Returns a user readable event phase name by specified event phase.
   */
  public static String getEventPhaseName(short eventPhaseIndex) {
    return (String) eventPhaseNameMap.get(new Short(eventPhaseIndex));
  }

  /**
   * Returns a node type field name by specified node type.
   */
  public static String getNodeTypeFieldName(short nodeTypeIndex) {
    // Derives the constant name from the readable one: DOCUMENT_FRAGMENT_NODE maps to "document
    // fragment", which becomes "DOCUMENT_FRAGMENT_NODE". An unmapped code makes name null, so
    // toUpperCase throws NullPointerException.
    String name = getNodeTypeName(nodeTypeIndex);
    return name.toUpperCase().replace(' ', '_').concat("_NODE");
  }

  /**
   * Returns an event phase field name by specified event phase.
   */
  public static String getEventPhaseFieldName(short eventPhaseIndex) {
    // For example, "bubbling" becomes "BUBBLING_PHASE"; as with node types, an unmapped code
    // throws NullPointerException.
    String name = getEventPhaseName(eventPhaseIndex);
    return name.toUpperCase().replace(' ', '_').concat("_PHASE");
  }

  /** 
   * Gets the child node matching the specified filter. 
   */
  public static Node getChild(Node parent, SimplePathComponent filter) {
    // Scans direct children in order and returns the first match, or null; grandchildren are not
    // searched.
    Node child = parent.getFirstChild();

    while (child != null) {
      if (filter.match(child)) {
        return child;
      }
      child = child.getNextSibling();
    }
    return null;
  }

  /** 
   * Gets the child element with the specified name. 
   */
  public static Element getChildElement(Node parent, String name) {
    // Wrapping the name filter in an element filter keeps text and other non-element children from
    // matching.
    return (Element)getChild(parent,
      new ElementSimplePathComponent(new NameSimplePathComponent(name)));
  }

  /** 
   * Gets the child element with the specified URI and local name.
   */
  public static Element getChildElement(Node parent, String namespaceURI,
      String name) {
    return (Element)getChild(parent, new ElementSimplePathComponent(
      new NameSimplePathComponent(namespaceURI, name)));
  }

  /**
   * Gets the ancestor node matching the specified filter.
   */
  public static Node getAncestor(Node node, SimplePathComponent filter) {
    // The search starts with the node itself, so the node can be its own result.
    while (node != null) {
      if (filter.match(node)) {
        return node;
      }
      node = node.getParentNode();
    }
    return null;
  }

  /** 
   * Gets the ancestor element with the specified name. 
   */
  public static Element getAncestorElement(Node node, String name) {
    return (Element)getAncestor(node,
      new ElementSimplePathComponent(new NameSimplePathComponent(name)));
  }

  /** 
   * Gets the ancestor element with the specified URI and local name.
   */
  public static Element getAncestorElement(Node node, String namespaceURI,
      String name) {
    return (Element)getAncestor(node, new ElementSimplePathComponent(
      new NameSimplePathComponent(namespaceURI, name)));
  }

  public static Node cloneNode(Node node, boolean deep) {
    Argument.check(node != null);
    Argument.check(node.getNodeType() != Node.DOCUMENT_NODE
        && node.getNodeType() != Node.DOCUMENT_TYPE_NODE
        && node.getNodeType() != Node.ENTITY_NODE
        && node.getNodeType() != Node.NOTATION_NODE, "Cloning a "
        + getNodeTypeName(node.getNodeType())
        + " node is not yet implemented or tested.");

    final Node[] root = new Node[1];
    TreeTraversal traversal = new TreeTraversal() {
      Node parent;

      public void traverse(Node node) {
        // Saves the current clone parent so that, after a subtree is visited, later siblings are
        // appended to the right element even if an exception occurs.
        Node oldParent = parent;

        try {
          super.traverse(node);
        } finally {
          parent = oldParent;
        }
      }

      public boolean visitNode(Node node) {
        switch (node.getNodeType()) {
          case Node.ELEMENT_NODE: {
            // For a shallow clone, only the root element is copied: nested elements are skipped,
            // but the root's attributes still reach the attribute case, because parent is then
            // set.
            if (!deep && parent != null) {
              return false;
            }
            Document ownerDocument = node.getOwnerDocument();
            String elementNamespaceURI = node.getNamespaceURI();
            Element sourceElem = (Element)node;
            // Namespaced elements are recreated from their local name, and elements without a
            // namespace from their tag name.
            String name =
              elementNamespaceURI != null
              ? sourceElem.getLocalName()
              : sourceElem.getTagName();
            // The first element created becomes the clone's root, and each later one is appended
            // under the current parent. Returning true lets the traversal continue below this
            // element, with the new element as the parent.
            Element clonedElem = ownerDocument.createElementNS(
              elementNamespaceURI, name);

            if (root[0] == null) {
              root[0] = clonedElem;
            } else {
              parent.appendChild(clonedElem);
            }
            parent = clonedElem;
            return true;
          }
          case Node.ATTRIBUTE_NODE: {
            String namespaceURI = node.getNamespaceURI();
            Attr sourceAttr = (Attr)node;

            // An attribute as the clone root is rejected, because there is no element to put it
            // on.
            if (parent == null) {
              String msg = "Cloning an " + DOM.getNodeTypeName(Node.ATTRIBUTE_NODE)
                  + "node is not yet implemented.";
              Argument.check(false, msg);
            } else {
              Element parentElement = (Element)parent;
              String attrValue = sourceAttr.getValue();
              // getName gives the qualified name, so any prefix is kept on the copied attribute.
              parentElement.setAttributeNS(namespaceURI, sourceAttr.getName(),
                  attrValue);
            }
            break;
          }
          default:
            // Text, comments and other leaf nodes are copied with their own cloneNode, but only
            // for a deep clone or when the node is itself the root.
            if (deep || parent == null) {
              Node clonedNode = node.cloneNode(deep);

              if (root[0] == null) {
                root[0] = clonedNode;
              } else {
                parent.appendChild(clonedNode);
              }
            }
            break;
        }
        return false;
      }
    };

    traversal.traverse(node);
    // Every branch that accepts the root node sets root[0], so a null here means the traversal
    // never visited the start node.
    Assertion.assertThat(root[0] != null);
    return root[0];
  }
}

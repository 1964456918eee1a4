/*
 * Resolves a link node to its target by evaluating an XPath expression. Subclasses supply both the
 * expression string and the context element. The compiled XPath is kept and rebuilt only when
 * getXPathString returns a different String object. The context element is fetched once and then
 * kept. During each getNode call this resolver is installed as the XPath partial container, so
 * evaluation can record a partial node through setPartial. Afterwards the link counts as fully
 * resolved exactly when a target was found.
 */
package com.dorrenex.funk.xui.vdom;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.dom.xpath.PartialContainer;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public
abstract
class LinkResolver implements PartialContainer {
    private Node link;
    /**
     * Protected, so subclasses can read or assign the resolved target directly.
     */
    protected Node target;
    private boolean isFullyResolved;
    private String lastXPathString;
    private Node linkContext;
    private XPath xpath;
    private Node partial;

    protected abstract Element getLinkContext();
    protected abstract String getXPathString();

    public LinkResolver(Node link) {
        this.link = link;
    }

    protected Node getLink() {
        return link;
    }

    Node getTarget() {
        return target;
    }

    boolean isFullyResolved() {
        // Invariant: a fully resolved link must have a non-null target.
        VDom.assertThat(!isFullyResolved || target != null);
        return isFullyResolved;
    }

    /**
     * After this, isFullyResolved is false until getNode finds a target again.
     */
    void removeTarget() {
        this.target = null;
        this.isFullyResolved = false;
    }

    String getLastXPathString() {
        return lastXPathString;
    }

    protected XPath newXPath(Node context, String xpathString)
            throws XPathException {
        DOMAdapter adapter = (DOMAdapter)DOMAdapter.getAdapter(context);
        return adapter.newXPath(context, xpathString, null);
    }

    private XPath getXPath() throws XPathException {
        // Reference comparison: the xpath is rebuilt only when a
        // different string instance is returned.
        String xpathString = getXPathString();
        if (xpathString != lastXPathString) {
            // The context is fetched only once, even if later XPath strings differ.
            if (linkContext == null) {
                linkContext = getLinkContext();
            }
            xpath = newXPath(linkContext, xpathString);
            lastXPathString = xpathString;
        }

        return xpath;
    }

    public Node getPartial() {
        return partial;
    }

    public void setPartial(Node partial) {
        this.partial = partial;
    }

    public Node getNode() throws XPathException {
        XPath xpath = getXPath();

        // Register this resolver as the partial container while the
        // xpath is evaluated, restoring the previous one afterwards.
        PartialContainer currentPartialContainer =
            XPath.getPartialContainer();

        XPath.setPartialContainer(this);
        try {
            target = (Node)xpath.getNode();
        } finally {
            // Restored in a finally block, so an XPathException does not leave this resolver
            // installed as the container.
            XPath.setPartialContainer(currentPartialContainer);
        }

        // On success the partial node is cleared. On failure it keeps whatever evaluation set
        // through setPartial.
        if (target != null) {
            isFullyResolved = true;
            partial = null;
        } else {
            isFullyResolved = false;
        }

        return target;
    }

    public NodeList getNodeList() throws XPathException {
        // Node-list resolution is not provided; calling this throws the exception that
        // VDom.unimplemented returns.
        throw VDom.unimplemented();
    }

    public void remove() {
    }
}

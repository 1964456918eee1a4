package com.dorrenex.jrad.protocol;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;
import com.dorrenex.jrad.JradException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public
class FileProtocol
extends Protocol
{
    /**
     * The logger is named after this class, which is loaded by name once and cached in
     * fileProtocolClass. A missing class is raised as NoClassDefFoundError.
     */
    private static final Logger logger =
      Logger.getLogger(
          (FileProtocol.fileProtocolClass == null
              ? FileProtocol.fileProtocolClass = classForName("com.dorrenex.jrad.protocol.FileProtocol")
              : FileProtocol.fileProtocolClass).getName());

    /* (non-Javadoc)
     * @see com.dorrenex.jrad.protocol.Protocol#get(java.net.URL, java.util.Hashtable, javax.xml.parsers.DocumentBuilder, org.w3c.dom.Node, long)
     */
    public Node get(final URL resource, final Hashtable properties, final DocumentBuilder docBuilder,
        final Node cached, final long whenchanged) throws JradException
    {
        Node rv;

        // is the resource valid?
        failQueriesOrRef(resource);

        final String protocolName = this.getName();
        logger.log(Level.INFO, "getting from '" + resource
            + "' using '" + protocolName + "'");

        // do the get
        File file;
        // A relative path is resolved against the com.dorroto.install.dir system property, not the
        // working directory. If that property is unset, the null parent leaves the path relative.
        file = new File(resource.getPath());
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("com.dorroto.install.dir"), resource.getPath());
        }
        // A missing path and a directory are rejected before parsing, so each gets its own message
        // instead of a parse error.
        if (!file.exists()) {
            throw new JradException("resource does not exist: '"
                    + resource.toString() + "'");
        }
        if (!file.isFile()) {
            throw new JradException("resource is not a file: '"
                    + resource.toString() + "'");
        }
        try {
            final InputStream in = new FileInputStream(file);
            final Document doc;
            try {
                doc = docBuilder.parse(in);
            } finally {
                in.close();
            }
            rv = doc.getDocumentElement();
        } catch (final Exception e) {
            // Any I/O or parse failure is wrapped with the resource named in the message.
            throw newJradException("Unexpected exception", resource, e);
        }
        return rv;
    }

    /**
     * Builds a namespace-aware, non-validating parser with external general and parameter entities
     * turned off, so a parsed file never pulls in outside content. Any setup failure, including an
     * unsupported feature, becomes a JradException.
     */
    private DocumentBuilder getDocumentBuilder() throws JradException
    {
        try {
            // construct DOM parser
            final DocumentBuilderFactory docBuilderFactory =
                DocumentBuilderFactory.newInstance();
            docBuilderFactory.setNamespaceAware(true);
            docBuilderFactory.setValidating(false);
            // do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return docBuilderFactory.newDocumentBuilder();
        } catch (final Exception e) {
            throw new JradException("Unexpected exception", e);
        }        
    }
    
    
    /* (non-Javadoc)
     * @see com.dorrenex.jrad.protocol.Protocol#getChild
     */
    public Element getChild(final URL resource, final String tag,
        final String attr, final String value, final Hashtable properties, final DocumentBuilder docBuilder,
        final Node cached, final long whenchanged) throws JradException
    {
        // The file is read and searched on every call; cached and whenchanged are not used. Only
        // direct children of the root element are examined, and the first match is returned.
        final Element parentElement = (Element) get(resource,
            properties, docBuilder, null, -1);

        // look through list of children, find the one with the correct tagname
        // and attribute with the correct value.
        for (Node kid = parentElement.getFirstChild(); kid != null;
            kid = kid.getNextSibling()) {
            // hasAttribute is required because getAttribute returns an empty string for an absent
            // attribute. Without it, an empty value would match elements that lack the attribute.
            if ((kid.getNodeType() == Node.ELEMENT_NODE)
                && kid.getNodeName().equals(tag)
                && ((Element) kid).hasAttribute(attr)
                && ((Element) kid).getAttribute(attr).equals(value)) {
                return (Element) kid;
            }
        }
        throw new JradException("Child (tag name = '"
            + tag + "', attribute name = '" + attr
            + "', attribute value = '" + value + "') not found at "
            + resource);

    }

    /* (non-Javadoc)
     * @see com.dorrenex.jrad.protocol.Protocol#getChildren
     */
    public Element getChildren(final URL resource, final String attr, final Hashtable properties,
        final DocumentBuilder docBuilder, final Element cached, final long whenchanged) throws JradException
    {
        // Lists the value of attr of each direct child of the root element that has it, as a
        // <list> of <listitem text="value"/>.
        final Element parentElement = (Element) get(resource,
            properties, docBuilder, null, -1);
        final Document document = docBuilder.newDocument();
        final Element list = document.createElement("list");
        for (Node kid = parentElement.getFirstChild(); kid != null;
            kid = kid.getNextSibling()) {
            if ((kid.getNodeType() == Node.ELEMENT_NODE)
                && ((Element) kid).hasAttribute(attr)) {
                final Element item = document.createElement("listitem");
                item.setAttribute("text", ((Element) kid).getAttribute(attr));
                list.appendChild(item);
            }
        }
        return list;
    }

    /* (non-Javadoc)
     * @see com.dorrenex.jrad.protocol.Protocol#addChild(java.net.URL, org.w3c.dom.Element, java.util.Hashtable)
     */
    public void addChild(final URL resource, final Element createThis, final Hashtable properties)
        throws JradException
    {
        // get the parent element
        final Element parent = (Element) get(resource,
            properties, getDocumentBuilder(), null, -1);

        // add the child and put the parent back
        final Document ownerDoc = parent.getOwnerDocument();
        // importNode makes a deep copy owned by the parent's document, because a node from another
        // document cannot be appended directly. The whole document is then written back.
        parent.appendChild(ownerDoc.importNode(createThis, true));
        put(resource, parent, properties);

    }


    /* (non-Javadoc)
     * @see com.dorrenex.jrad.protocol.Protocol#removeChild
     */
    public void removeChild(final URL resource, final String tag,
        final String attr, final String value, final Hashtable properties) throws JradException
    {
        // get the parent element
        final Element parent = (Element) get(resource,
            properties, getDocumentBuilder(), null, -1);

        // look through list of children, find the one with the correct tagname
        // and attribute with the correct value
        boolean removed = false;
        // Only the first matching child is removed. The loop must break after removal because a
        // detached node has no next sibling.
        for (Node kid = parent.getFirstChild(); kid != null;
            kid = kid.getNextSibling()) {
            if ((kid.getNodeType() == Node.ELEMENT_NODE)
                && kid.getNodeName().equals(tag)
                && ((Element) kid).hasAttribute(attr)
                && ((Element) kid).getAttribute(attr).equals(value)) {
                // remove this node, break out of loop
                removed = true;
                parent.removeChild(kid);
                break;
            }
        }
        // When nothing matches, the file is not rewritten.
        if (!removed) {
            // child node not found for request
            throw new JradException("Child (tag name = '"
                + tag + "', attribute name = '" + attr
                + "', attribute value = '" + value + "') not found at "
                + resource);
        }
        // put the parent back
        put(resource, parent, properties);

    }

    /* (non-Javadoc)
     * @see com.dorrenex.jrad.protocol.Protocol#replaceChild
     */
    public void replaceChild(final URL resource, final Element replaceWith, final String tag,
        final String attr, final String value, final Hashtable properties) throws JradException
    {
        // get the parent element
        final Element parent = (Element) get(resource,
            properties, getDocumentBuilder(), null, -1);

        // look through list of children, find the one with the correct tagname
        // and attribute with the correct value
        boolean replaced = false;
        for (Node kid = parent.getFirstChild(); kid != null;
            kid = kid.getNextSibling()) {
            if ((kid.getNodeType() == Node.ELEMENT_NODE)
                && kid.getNodeName().equals(tag)
                && ((Element) kid).hasAttribute(attr)
                && ((Element) kid).getAttribute(attr).equals(value)) {
                // replace this node with the new one, break out of loop
                replaced = true;
                final Document ownerDoc = parent.getOwnerDocument();
                // The first match is replaced by a deep copy imported into the parent's document.
                parent.replaceChild(ownerDoc.importNode(replaceWith, true), kid);
                break;
            }
        }
        // A child not found is added, as the directory protocols do, so a keyed model can put a
        // new child.
        if (!replaced) {
            parent.appendChild(parent.getOwnerDocument().importNode(replaceWith, true));
        }
        // put the parent back
        put(resource, parent, properties);

    }

    /* (non-Javadoc)
     * @see com.dorrenex.jrad.protocol.Protocol#put(java.net.URL, org.w3c.dom.Node, java.util.Hashtable)
     */
    public void put(final URL resource, final Node putThis, final Hashtable properties) throws JradException
    {
        // is the resource valid?
        failQueriesOrRef(resource);

        // do the actual put
        final String protocolName = this.getName();
        logger.log(Level.INFO, "putting to '" + resource
            + "' using '" + protocolName + "'");
        File file;
        file = new File(resource.getPath());
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("com.dorroto.install.dir"), resource.getPath());
        }
        // An existing non-file at the path is refused. A missing file is created, together with
        // any missing parent directories.
        if (file.exists() && !file.isFile()) {
            throw new JradException("resource is not a file: '"
                + resource.toString() + "'");
        }
        // now make any directories that do not exist
        if (!file.exists()) {
            final String parentPath = file.getParent();
            if (parentPath != null) {
                final File parentDir = new File(parentPath);
                // An existing parent directory is accepted. Only a failed mkdirs is an error.
                if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
                    throw new JradException("could not create parent directories: '"
                        + resource.toString() + "'");
                }
            }
        }

        try {
            // Opening the stream truncates any existing file before the new content is written.
            final OutputStream out = new FileOutputStream(file);
            try {
                // serialize dom element as xml; a DOM with no adapter of its own, such as the one
                // read back by the child operations, is written through JAXP
                DOMAdapter adapter = DOMAdapter.getAdapter(putThis);
                if (adapter == null)
                    adapter = DOMAdapter.newJAXPAdapter();
                adapter.writeDOMToXML(putThis, out);
            } finally {
                out.close();
            }
        } catch (final Exception e) {
            throw newJradException("Unexpected exception", resource, e);
        }
    }
    
    /**
     * Load the named class, reporting a missing class as an error.
     */
    static Class classForName(final String string) {
        try {
            return Class.forName(string);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
    static Class fileProtocolClass;

}

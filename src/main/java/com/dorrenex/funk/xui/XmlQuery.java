/*
 * Describes one change to a model element, namely adding, removing or replacing a child element
 * identified by a key attribute, and applies that change either to a data layer or directly to a
 * DOM element. The mode chooses the branch in every method. It is compared by identity with ADD,
 * REMOVE and REPLACE, so it must be one of those String instances or an equal compile-time
 * literal. Any other mode is logged as severe and thrown as a ModelException.
 */
package com.dorrenex.funk.xui;

import com.dorroto.logging.Level;
import com.dorrenex.jrad.JradException;
import com.dorrenex.jrad.dataman.DataLayer;

import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class XmlQuery {
    private static final String URL_ALREADY_HAS_QUERY_LOG_INFO =
        "URL_ALREADY_HAS_QUERY_LOG_INFO";
    private static final String UNKNOWN_XML_QUERY_LOG_INFO =
        "UNKNOWN_XML_QUERY_LOG_INFO";
    private static final String ELEMENT_HAS_NO_KEY_LOG_INFO =
        "ELEMENT_HAS_NO_KEY_LOG_INFO";

    static final String ADD = "add";
    static final String REMOVE = "remove";
    static final String REPLACE = "replace";

    private XUI xui;
    private String mode;
    private Element model;
    private Element child;
    private String attrName;

    XmlQuery(XUI xui, String mode, Element model, 
	     Element child, String attrName) {
	this.xui = xui;
	this.mode = mode;
	this.model = model;
	this.child = child;
	this.attrName = attrName;
    }
    
    String getMode() { return mode; }

    void unknownQueryType() throws ModelException {
	String msg = "Unknown XML query type: '" + mode + "'";
	ModelException ex = new ModelException(msg);
	xui.lognThrow(Level.SEVERE,
		      msg,
		      null, model, UNKNOWN_XML_QUERY_LOG_INFO, ex);
	throw ex;
    }

    /**
     * The return in the unknown branch is there only for the compiler, since unknownQueryType
     * throws.
     */
    Element getDataContents() throws ModelException {
        if (mode == REMOVE) 
            return null;
        else if (mode == REPLACE || mode == ADD)
            return child;
        else {
            unknownQueryType();
            return null;
        }
    }

    void put(DataLayer dataLayer, URL docId, 
	     Node contents, URL queryId, String key)
	throws JradException, ModelException {
	Element statusInfo = (Element)contents;
	// A query id selects the view variant of each data layer call. Replace and remove find their
	// target by the child's tag name and the value of its key attribute, while add passes only the
	// contents, plus the key name when a view is used.
	if (mode == ADD) {
	    if (queryId != null)
		dataLayer.addChildToView(docId, statusInfo, 
					 queryId, attrName);
	    else
		dataLayer.addChild(docId, statusInfo);
	} else if (mode == REPLACE) {
	    if (queryId != null)
		dataLayer.replaceChildInView(docId, statusInfo, queryId, 
					     child.getTagName(), attrName, 
					     child.getAttribute(attrName));
	    else
		dataLayer.replaceChild(docId, statusInfo, child.getTagName(), 
				       attrName, child.getAttribute(attrName));
	} else if (mode == REMOVE) {
	    if (queryId != null)
		dataLayer.removeChildFromView(docId,
					      queryId, child.getTagName(), 
					      attrName, 
					      child.getAttribute(attrName));
	    else
		dataLayer.removeChild(docId, child.getTagName(), attrName, 
				      child.getAttribute(attrName));
	} else
	    unknownQueryType();
    }

    void applyToModelData(Element doc) throws ModelException {
        // Add appends without checking for an existing element with the same key.
        if (mode == ADD) {
            doc.appendChild(child);// add to end, no check
        } else if (mode == REPLACE) {
            // replace, scanning for same keyAttr
            String keyVal = child.getAttribute(attrName);
            // A child without the key attribute cannot be matched, so it is logged as severe and
            // thrown rather than appended.
            if (!child.hasAttribute(attrName)) {
                String msg = "Element does not have key: '" + attrName +"'";
                ModelException ex = new ModelException(msg);
                xui.lognThrow(Level.SEVERE,
                              msg,
                              null, child, ELEMENT_HAS_NO_KEY_LOG_INFO, ex);
                throw ex;
            } else {
                // Scans the direct element children that have the same tag and replaces the first
                // one whose key equals the child's. With child <row id='3'> and children <row
                // id='1'/><row id='3'/>, the second child is replaced. If the child already is
                // that node nothing changes, and if nothing matches the child is appended.
                for (Node n = doc.getFirstChild(); n != null; 
                     n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE && 
                        n.getNodeName().equals(child.getNodeName())) {
                        Element e = (Element)n;
                        String eKeyVal = e.getAttribute(attrName);
                        if (keyVal.equals(eKeyVal)) {
                            if (child != n) 
                                doc.replaceChild(child, n);
                            return; // replaced, done
                        }
                    }
                }
                // if not found, append at end
                doc.appendChild(child);
            }
        } else if (mode == REMOVE) {
            // The child must currently be a child of doc, because the DOM removeChild throws
            // otherwise.
            doc.removeChild(child);
        } else
            unknownQueryType();
    }
}

package com.dorrenex.funk.xui;

import com.dorroto.dom.DOM;
import com.dorroto.dom.xpath.XPath;
import com.dorroto.dom.xpath.XPathException;
import com.dorroto.dom.xpath.XPathFunction;
import com.dorroto.dom.xpath.XPathObject;
import com.dorrenex.funk.ArrayNodeList;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath function model(name). It searches the children of the context node, then those of each
 * ancestor, for a "model" element with that name and returns its "data" child, or for a new-format
 * "xui:model" its first "xui:link" child. With no match it returns an empty node set.
 */
public class ModelFunction extends XPathFunction {

    public XPathObject execute (XPath xpath,
                                Node context,
                                List args)
            throws XPathException {
        if (args.size() != 1) {
            throw new XPathException("argument list must have one element");
        }
        XPathObject arg = (XPathObject) args.get(0);
        String modelName = arg.getString();
        Node data = null;
        Node partial = null;
        // Search the children of the context node and its ancestors for
        // a model element with the requested name.
        outer:
        for (Node node = context; node != null; node = node.getParentNode()) {
            for (Node child = node.getFirstChild(); child != null;
                                       child = child.getNextSibling()) {
                boolean isNew = XUI.XUI_NAMESPACE.equals(child.getNamespaceURI()) &&
                                        "model".equals(child.getLocalName());
                if (child.getNodeType() == Node.ELEMENT_NODE &&
                        (isNew || child.getNodeName().equals("model"))) {
                    // Every "model" element seen is recorded, matched or not. The last one seen is
                    // passed to XPath.setPartial.
                    partial = child;
                    Element model = (Element) child;
                    if (model.getAttribute("name").equals(modelName)) {
                        if (isNew) {
                            // A new-format model holds its data in its first link. A lazy one
                            // is fetched here, on its first use from a virtual node. Literal
                            // nodes, met while links are resolved, have no XUI.
                            XUI xui = XUI.getXUI(model);
                            try {
                                if (xui != null) {
                                    xui.getNewfangledModelDataIfInvalid(model);
                                }
                            } catch (ModelException ex) {
                                throw new XPathException(ex.getMessage());
                            }
                            data = DOM.getChildElement(model, XUI.XUI_NAMESPACE, "link");
                        } else {
                            data = DOM.getChildElement(model, "data");
                        }
                        break outer;
                    }
                }
            }
        }
        if (partial != null) {
            XPath.setPartial(partial);
        }
        if (data != null) {
            return new XPathObject(data);
        }
        else {
            return new XPathObject(new ArrayNodeList());
        }
    }
}

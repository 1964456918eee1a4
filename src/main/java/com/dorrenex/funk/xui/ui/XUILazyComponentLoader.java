package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.DOMBridge;
import com.dorrenex.funk.xui.vdom.VDocument;
import com.dorrenex.funk.xui.vdom.VDom;
import com.dorrenex.funk.xui.vdom.VObject;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XUILazyComponentLoader {
	static Element loadLazyComponent(DOMBridge bridge) {
		Element element = bridge.getDOMElement();

		// Check and see if source attribute was specified
		if (!element.hasAttribute("source")) {
			return null;
		}

		Component component = (Component) bridge.getObject();
		Cursor oldCursor;
		// The root is null when the component is not yet inside a window; then both cursor changes
		// are skipped.
		Component root = SwingUtilities.getRoot(component);

		if (root != null) {
			oldCursor = root.getCursor();
		}
		else {
			oldCursor = null;
		}

		if (root != null) {
			root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		try {
			String source = element.getAttribute("source");
			XUI xui = bridge.getXUI();
			boolean isVirtual = VDom.isVirtualNode(element);
			Document document = xui.getDocument();
			Node data;
			Element children = XUI.getChildElement(element, "children");
			boolean isNewChildren;

			if (children == null) {
				if (isVirtual) {
					children = ((VDocument)document).createElementNS(null, "children", 0);
				}
				else {
					children = document.createElementNS(null, "children");
				}

				isNewChildren = true;
			}
			else {
				isNewChildren = false;
			}

			// The loaded node belongs to another document, so it must be imported before it can be
			// appended here.
			data = xui.loadXML(source);

			if (isVirtual) {
				data = ((VDocument)document).importNode(data, true, 0);
			}
			else {
				data = document.importNode(data, true);
			}

			// Only a virtual children element created just above goes through the VObject
			// overload; an existing children element uses plain DOM appendChild.
			if (isVirtual && isNewChildren) {
				((VObject)children).appendChild(data, 0);
			}
			else {
				children.appendChild(data);
			}

			// A newly created children element is attached only after it holds the data, so it
			// enters the tree already filled.
			if (isNewChildren) {
				XUI.appendChildResolveOnce(element, children);
			}

			// A loaded node that is not an Element fails this cast, which lands in the catch
			// below.
			return (Element) data;
		}
		catch (Exception e) {
			throw UI.todoErrors(e);
		}
		finally {
			if (root != null) {
				root.setCursor(oldCursor);
			}
		}
	}
}

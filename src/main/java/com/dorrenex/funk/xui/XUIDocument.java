/*
 * A VDocument specialised for XUI. It supplies XUI's link resolver, tree and parser, and it
 * handles inserted literal nodes. The constructor stores the XUI before calling resolve(), because
 * the overrides below read xui.isNewfangled during resolution. In the older mode, an inserted
 * literal element is scanned for models and mappings, which are initialised in order: mappings,
 * then model link dependencies, then model data. In newfangled mode, links are recognised by
 * namespace, and element links take their target from a "ref" attribute. Every link-naming
 * override falls back to the superclass when not in newfangled mode.
 */
package com.dorrenex.funk.xui;

import com.dorrenex.funk.xui.vdom.VDocument;
import com.dorrenex.funk.xui.vdom.VDocumentLinkResolver;
import com.dorrenex.funk.xui.vdom.VParser;
import com.dorrenex.funk.xui.vdom.VTree;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XUIDocument extends VDocument
{
	private XUI xui;

	XUIDocument(Document literalDocument, XUI xui)
	{
		super(literalDocument, false);
		this.xui = xui;
		// This must follow the assignment of xui; otherwise the overrides consulted during
		// resolution would see a null XUI.
		resolve();
	}

	XUI getXUI()
	{
		return xui;
	}

	protected int getDefaultResolutionFlags()
	{
		// Sets one extra flag bit on top of the superclass defaults.
		return 
			0x20
			|
			super.getDefaultResolutionFlags();
	}

	public ArrayList getVirtualEventTypes()
	{
		return XUI.virtualEventTypes;
	}

	protected void logTime(String msg)
	{
		xui.logTime(msg);
	}

	protected void insertLiteralNode(Node n)
	{
		// Newfangled documents skip this literal-node scan entirely.
		if (xui.isNewfangled) {
			return;
		}
		if (n.getNodeType() != Node.ELEMENT_NODE) {
			return;
		}
		logTime("Adding literal node");
		final InterestingElements elements =
			new InterestingElements();
		// look for models and mappings
		final int flags = 5;
		boolean hasElements =
			xui.findInterestingElements(
				(Element) n, flags, elements);
		// An element holding no models or mappings has nothing to initialise.
		if (!hasElements) {
			return;
		}
		logTime("Found models and mappings (literal)");
		try {
			final NodeList mappings = elements.getMappings();
			final NodeList models = elements.getModels();
			xui.initMappings(mappings);
			xui.initModelsLinkDependencies(models);
			if (models != null) {
				// Event handling is turned off while model data loads. The finally block restores
				// the earlier setting even when initModelsData throws.
				final boolean handleEvents = getHandleEvents();
				setHandleEvents(false);
				try {
					xui.initModelsData(models);
				} finally {
					setHandleEvents(handleEvents);
				}
			}
		} catch (Exception e) {
			// Any failure is printed to System.out and then rethrown unchecked, so the caller
			// cannot ignore it.
			e.printStackTrace(System.out);
			throw new RuntimeException(e);
		}
		logTime("Added literal node");
	}

	protected void removeLiteralNode(Node n)
	{
		logTime("Removed literal node");		
	}

	protected VDocumentLinkResolver makeLinkResolver(Node root)
	{
		return new XUILinkResolver(root, this);
	}

	protected VTree makeTree(Node root, boolean isWatched)
	{
		// The document passes itself as the tree's watcher only when isWatched is true; otherwise
		// it passes null.
		return
			new XUITree(root,
				isWatched ? this : null);
	}

	protected VParser makeParser()
	{
		return new XUIParser(getXUI());
	}

	private static String ELEMENT_REF_LOCAL_NAME = "xuiref";
	private static String ELEMENT_REF_ATTRIBUTE_NAME = "ref";

	public boolean isNodePotentialLink(Node node, short type)
	{
		if (xui.isNewfangled) {
			if (type == Node.ATTRIBUTE_NODE) {
				return
					"http://www.dorroto.com/xuiref".equals(node.getNamespaceURI());
			} else if (type == Node.ELEMENT_NODE) {
				String localName;
				// The local name is assigned inside the condition. A null local name gives false,
				// and names such as "xuiref" or "xuirefItem" match.
				return 
					"http://www.dorroto.com/xui".equals(node.getNamespaceURI())
					&&
					(localName = node.getLocalName()) != null
					&&
					localName.startsWith(ELEMENT_REF_LOCAL_NAME);
			} else {
				return false;
			}
		} else {
			return super.isNodePotentialLink(node, type);
		}
	}

	protected String getLinkReferenceAttrName(Node link)
	{
		if (xui.isNewfangled) {
			short type = link.getNodeType();
			if (type == Node.ATTRIBUTE_NODE) {
				// For an attribute link, the attribute's own name serves as the reference
				// attribute name.
				return link.getNodeName();
			} else {
				if (XUI.IS_ASSERTING) {
					XUI.assertThat(type == Node.ELEMENT_NODE);
				}
				// Every element link, whatever its local name, reads its target from the "ref"
				// attribute.
				return ELEMENT_REF_ATTRIBUTE_NAME;
			}
		} else {
			return super.getLinkReferenceAttrName(link);
		}
	}

	protected boolean isElementAttributeLinkName(String attrName)
	{
		if (xui.isNewfangled) {
			return ELEMENT_REF_ATTRIBUTE_NAME.equals(attrName);
		} else {
			return super.isElementAttributeLinkName(attrName);
		}
	}

	protected String getAttributeLinkName(Attr attr)
	{
		if (xui.isNewfangled) {
			return attr.getLocalName();
		} else {
			return super.getAttributeLinkName(attr);
		}
	}

	protected boolean hasAttributeLinkNamespaceURI(Attr attr)
	{
		if (xui.isNewfangled) {
			// In newfangled mode, attribute links carry no link namespace, which is why the next
			// override returns null.
			return false;
		} else {
			return super.hasAttributeLinkNamespaceURI(attr);
		}
	}

	protected String getAttributeLinkNamespaceURI(Attr attr)
	{
		if (xui.isNewfangled) {
			return null;
		} else {
			return super.getAttributeLinkNamespaceURI(attr);
		}
	}

}

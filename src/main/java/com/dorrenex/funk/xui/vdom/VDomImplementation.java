package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * Class <code>VDomImplementation</code> is the DOM implementation of every
 * virtual document. It is the key under which the virtual documents'
 * DOMAdapter is registered. Virtual documents are made from literal ones
 * (new VDocument(literalDocument)), not through this class.
 */

final class VDomImplementation implements DOMImplementation {
	/** The one instance, shared by all virtual documents */

	static final DOMImplementation implementation = new VDomImplementation();

	private VDomImplementation() {
	}

	/**
	 * The virtual nodes implement the Core and XML interfaces of DOM Levels 1 and 2, and the
	 * Level 2 events that VDocument.createEvent makes. A null or empty version means any version.
	 */
	public boolean hasFeature(String feature, String version) {
		boolean anyVersion = version == null || version.length() == 0;

		if(feature.equalsIgnoreCase("Core") || feature.equalsIgnoreCase("XML")) {
			return anyVersion || version.equals("1.0") || version.equals("2.0");
		}
		if(feature.equalsIgnoreCase("Events") || feature.equalsIgnoreCase("UIEvents") ||
			feature.equalsIgnoreCase("MouseEvents") || feature.equalsIgnoreCase("MutationEvents")) {
			return anyVersion || version.equals("2.0");
		}
		return false;
	}

	public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Virtual document types can't be created");
	}

	public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Virtual documents are made from literal documents");
	}

	public Object getFeature(String feature, String version) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getFeature is not supported");
	}
}

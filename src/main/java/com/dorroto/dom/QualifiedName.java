/*
 * Holds a DOM node name as an optional namespace URI plus a name, and compares and hashes by value
 * so instances can serve as map keys.
 */
package com.dorroto.dom;

import org.w3c.dom.Node;

/**
 * DOM node name, including namespace, if any
 */
public class QualifiedName
{
	private String namespaceURI;
	private String name;

	public QualifiedName(Node node)
	{
		String uri = node.getNamespaceURI();
		// With a namespace the local name is kept; without one the full node name, which may carry
		// a prefix, is kept.
		if (uri != null)
		{
			namespaceURI = uri;
			name = node.getLocalName();
		}
		else
		{
			name = node.getNodeName();
		}
	}

	public QualifiedName(String namespaceURI, String name)
	{
		this.namespaceURI = namespaceURI;
		this.name = name;
	}

	public QualifiedName(QualifiedName qname)
	{
		namespaceURI = qname.namespaceURI;
		name = qname.name;
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof QualifiedName)
		{
			QualifiedName qname = (QualifiedName) obj;
			// Namespaces match when both are null or equal strings; name is dereferenced, so it
			// must not be null.
			return (namespaceURI != null ?
				namespaceURI.equals(qname.namespaceURI) :
				qname.namespaceURI == null) &&
				name.equals(qname.name);
		}
		else
		{
			return false;
		}
	}

	public int hashCode()
	{
		return (namespaceURI != null ? namespaceURI.hashCode() : 0) ^
			name.hashCode();
	}
}

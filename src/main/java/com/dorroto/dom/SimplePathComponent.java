/*
 * One step of a SimplePath: subclasses decide which node matches, lookup goes through
 * DOM.getChild, and creation fails unless overridden.
 */
package com.dorroto.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class SimplePathComponent
{
	public Node find(Node node)
	{
		return DOM.getChild(node, this);
	}

	public abstract boolean match(Node node);

	public Node create(Document doc) throws SimplePathException
	{
		throw new SimplePathException("Operation is not supported");
	}
}

/*
 * Resolves a path of components from a starting node, each component picking one child of the node
 * reached so far. find stops and yields null once a component matches nothing. findOrCreate
 * instead asks the component to create the missing child and appends it. Both turn a
 * SimplePathException into an AssertionException.
 */
package com.dorroto.dom;

import com.dorroto.AssertionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A simple specification of a DOM node path.
 */
public class SimplePath
{
	SimplePathComponent[] components;

	public SimplePath(SimplePathComponent[] components)
	{
		this.components = components;
	}

	/**
	 * Walk down hierarchy looking for matching nodes.
	 */
	public Node find(Node node)
	{
		try
		{
			return find(node, false);
		}
		catch (SimplePathException ex)
		{
			throw new AssertionException();
		}
	}

	/**
	 * Walk a tree and create it if it doesn't exist.
	 */
	public Node findOrCreate(Node node)
	{
		try
		{
			return find(node, true);
		}
		catch (SimplePathException ex)
		{
			AssertionException ae = new AssertionException();
			ae.initCause(ex);
			throw ae;
		}
	}

	public Node find(Node node, boolean create) throws SimplePathException
	{
		Node child = node;
		// The owner document is needed only to create nodes.
		Document doc = create ? node.getOwnerDocument() : null;

		SimplePathComponent[] components = this.components;
		int nComponents = this.components.length;
		// The loop ends early once child is null, and that null is returned.
		for (int i = 0; i < nComponents && child != null; ++i)
		{
			SimplePathComponent component = components[i];
			Node childNext = component.find(child);
			if (create && childNext == null)
			{
				childNext = component.create(doc);
				// The created node goes after the existing children and becomes the next level of
				// the walk.
				child.appendChild(childNext);
			}
			child = childNext;
		}

		return child;
	}
}

/*
 * A runtime exception for failed DOM-to-object conversions, which can also carry the DOM node
 * involved. It keeps its own cause field and overrides getCause and initCause with the same rules
 * as Throwable: a throwable can't be its own cause, and a non-null cause is set only once.
 */
package com.dorrenex.funk.xui.beandom;

import org.w3c.dom.Node;

public class BeandomConversionException
	extends RuntimeException
{
	private Throwable cause;
	private Node node;
	
	public Throwable getCause()
	{
		return cause;
	}

	public Throwable initCause(Throwable cause)
	{
		if (cause == this)
			throw new IllegalArgumentException("A throwable can't be it's own cause.");
		if (this.cause != null)
			throw new IllegalStateException("A cause can't be set more than once.");
		this.cause = cause;
		return cause;
	}
	
	public Node getNode()
	{
		return this.node;
	}
	
	public void setNode(Node node)
	{
		this.node = node;
	}
	
	public BeandomConversionException()
	{
	}

	public BeandomConversionException(String message)
	{
		super(message);
	}
	
	/**
	 * A null cause leaves the slot open, so initCause can still be called later.
	 */
	public BeandomConversionException(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
	
	public BeandomConversionException(Throwable cause)
	{
		this(null, cause);
	}
	
	public BeandomConversionException(String message, Node node)
	{
		this(message, null, node);
	}
	
	public BeandomConversionException(String message, Throwable cause, Node node)
	{
		super(message);
		initCause(cause);
		setNode(node);
	}
}

/*
 * Error raised when a path component cannot perform an operation, with an optional message and
 * cause.
 */
package com.dorroto.dom;

import com.dorroto.ChainedException;

public class SimplePathException extends ChainedException
{
	public SimplePathException()
	{
		super();
	}

	public SimplePathException(String msg)
	{
		super(msg);
	}

	public SimplePathException(String msg, Throwable ex)
	{
		super(msg, ex);
	}
}

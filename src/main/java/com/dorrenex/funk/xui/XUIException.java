/*
 * Exception for XUI failures, with constructors taking nothing, a message, or a message and a
 * cause.
 */
package com.dorrenex.funk.xui;

import com.dorroto.ChainedException;

public class XUIException extends ChainedException
{
	public XUIException()
	{
		super();
	}

	public XUIException(String msg)
	{
		super(msg);
	}

	public XUIException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

package com.dorroto.dom.xpath;

import com.dorroto.ChainedException;

/**
 * Thrown when an XPath cannot be parsed or evaluated, or when an XPath function fails.
 */
public class XPathException extends ChainedException
{
    public XPathException(String message)
    {
        super(message);
    }

    public XPathException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

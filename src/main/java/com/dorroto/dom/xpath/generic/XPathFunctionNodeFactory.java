package com.dorroto.dom.xpath.generic;

import com.dorroto.dom.xpath.XPathException;

import java.util.List;

/**
 * Makes the step for a call of the function with this name. The arguments are the call's raw
 * tokens, with quotes removed.
 */
public abstract class XPathFunctionNodeFactory
{
    private String name;

    public XPathFunctionNodeFactory(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public abstract XPathNode newNode(List args) throws XPathException;
}

package com.dorrenex.jrad.protocol;

import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.naming.Context;

import org.w3c.dom.Element;

/**
 * A transformer is an object that resolves references and query elements
 * of a specific type.
 */
public abstract class Transformer
{
    /**
     * Reading side; what the boolean result means is left to each subclass.
     */
    public abstract boolean get(Element element, Context context,
        boolean inheritanceApplied, Set cycleSafeSet, JndiProtocol protocol,
        URL url, List stack, NodeFilter queryFilter, NodeFilter nodeFilter,
        TransformerStore transformerStore)
        throws TransformerException;
    
    /**
     * Writing side, which takes no filters or cycle set, unlike get.
     */
    public abstract void put(Element element, Context context,
        JndiProtocol protocol, URL url, List stack, TransformerStore transformerStore)
        throws TransformerException;
}

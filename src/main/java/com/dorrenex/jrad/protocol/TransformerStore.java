/*
 * Maps a namespace URI and local name pair to a Transformer held in a Hashtable. Get and put build
 * the same string key, so a transformer is found only under the exact pair it was stored with.
 */
package com.dorrenex.jrad.protocol;

import java.util.Hashtable;

/**
 * Transformer store that globally stores instances of specific
 * transformers. The store used depends on the transport or
 * store being accessed.
 *
 * @see Transformer
 */
public class TransformerStore
{
    private Hashtable _transformers = new Hashtable();
    
    public TransformerStore()
    {
    }
    
    public Transformer getTransformer(String namespaceURI, String localName)
    {
        return (Transformer) _transformers.get(getTransformerKey(namespaceURI, localName));
    }
    
    public void putTransformer(String namespaceURI, String localName,
        Transformer transformer)
    {
        // Storing under an existing pair replaces the earlier transformer. Hashtable rejects null
        // values, so a null transformer throws NullPointerException.
        _transformers.put(getTransformerKey(namespaceURI, localName), transformer);
    }
    
    /**
     * A namespaced name becomes "(" + URI + ")" + local name, so "urn:a" and "x" give "(urn:a)x",
     * and the +2 in the capacity covers the two parentheses. A null URI yields the bare local
     * name. A null local name always throws, either from length() or as a null Hashtable key.
     */
    private String getTransformerKey(String namespaceURI, String localName)
    {
        if (namespaceURI != null) {
            StringBuffer buf = new StringBuffer(namespaceURI.length()+localName.length()+2);
            buf.append('(');
            buf.append(namespaceURI);
            buf.append(')');
            buf.append(localName);
            return buf.toString();
        }
        else {
            return localName;
        }
    }
}

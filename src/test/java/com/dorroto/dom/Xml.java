/*
 * Test helper that turns an XML string into a Document for the dom tests.
 */
package com.dorroto.dom;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses test documents as the program does: Xerces, namespace-aware, not deferred.
 */
class Xml
{
    static Document parse(String xml) throws Exception
    {
        // Creating the Xerces factory directly, not through DocumentBuilderFactory.newInstance,
        // keeps the JDK's built-in parser from being chosen.
        DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
        factory.setNamespaceAware(true);
        // With deferred expansion off, Xerces builds every node during the parse instead of on
        // first access.
        factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}

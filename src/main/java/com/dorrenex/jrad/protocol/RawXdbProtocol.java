/*
 * Turns a GET connection into a proxy element backed by raw B-tree data. It opens the connection,
 * reads the raw header, builds a BTreeParentElement from it, creates a proxy in a new empty
 * document, hands the element the stream positioned after the header, and registers the pair with
 * XUI.
 */
package com.dorrenex.jrad.protocol;

import com.dorroto.dom.BTreeParentElement;
import com.dorroto.dom.RawHeader;
import com.dorroto.io.ByteArrayArrayInputStream;
import com.dorroto.logging.Logger;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.jrad.JradException;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * <p>
 * Each raw XDB consists of a raw header followed by data that is read
 * through a ByteArrayArrayInputStream.
 * </p>
 *
 * Queries and references are not allowed.
 */
public class RawXdbProtocol
    extends XdbProtocol
{
    private static final Logger logger =
        Logger.getLogger(RawXdbProtocol.class.getName());

    /**
     * The caller creates conn; this method opens it and, once a stream has been obtained, closes
     * it before returning or throwing, so the connection cannot be used afterwards.
     */
    protected Element getElement(URL url, ProtocolConnectionForGet conn, DocumentBuilder documentBuilder)
        throws JradException
    {
        Element proxy;
        boolean connected = false;
        try {
            conn.open();
            InputStream inputStream = conn.getInputStream();
            // Set only after a stream exists, so a failure inside open or getInputStream skips the
            // close in finally.
            connected = true;

            RawHeader rawHeader = new RawHeader();
            rawHeader.read(inputStream);
            BTreeParentElement element = new BTreeParentElement(rawHeader);
            Document document = documentBuilder.newDocument();
            proxy = XUI.createProxy(document, element);
            
            element.setInputStream(new ByteArrayArrayInputStream(inputStream, 4096));
            // Registration comes last, so a failure in any earlier step leaves no proxy registered
            // with XUI.
            XUI.putProxy(proxy, element);
        }
        catch (Exception inner) {
            throw newJradException("Unexpected exception", url, inner);
        }
        finally {
            if (connected) {
                try {
                    conn.close();
                }
                catch (Exception inner) {
                    // An exception from close overrides any exception already propagating from the
                    // try block.
                    throw newJradException("Unexpected exception", url, inner);
                }
            }
        }
        return proxy;
    }
}

/*
 * Loads a file named by a URL's path as a raw header followed by B-tree data, and returns a DOM
 * proxy element that stands for it. get rejects queries and references, resolves the path, and
 * checks that it names an existing regular file. It then opens a gzip file connection, reads the
 * header, builds a BTreeParentElement from it, creates a proxy in a fresh empty document, and
 * registers the proxy and element pair with XUI.
 */
package com.dorrenex.jrad.protocol;

import com.dorroto.dom.BTreeParentElement;
import com.dorroto.dom.RawHeader;
import com.dorroto.io.ByteArrayArrayInputStream;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.jrad.JradException;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Protocol for opening a raw file.
 * 
 * Queries and references are not allowed.
 */
public class RawFileProtocol
    extends FileProtocol
{
    private static final Logger logger =
        Logger.getLogger(FileProtocol.class.getName());

    public RawFileProtocol()
    {
    }
    
    public URL newURL(String location)
        throws MalformedURLException
    {
        // The nonstandard stream handler is passed explicitly so that java.net.URL does not have
        // to look up a registered handler for this scheme.
        return new URL(null, getURLStringFromLocation(location), NONSTANDARD_URL_STREAM_HANDLER);
    }
        
    public Node get(URL url, Hashtable options, DocumentBuilder documentBuilder,
        Node rootProxy, long timestamp)
        throws JradException
    {
        failQueriesOrRef(url);
        
        logger.log(Level.INFO, "getting from '"+url+"' using '"+getName()+"'");

        // Relative paths resolve against the com.dorroto.install.dir system property. If that
        // property is unset, java.io.File treats the parent as absent and the path stays relative.
        File file = new File(url.getPath());
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("com.dorroto.install.dir"), url.getPath());
        }

        // Existence and file type are checked separately, so the message tells a missing path
        // apart from a directory or other non-file.
        if (!file.exists()) {
            throw new JradException("resource does not exist: '"+url.toString()+"'");
        }
        if (!file.isFile()) {
            throw new JradException("resource is not a file: '"+url.toString()+"'");
        }

        Element proxy;
        FileProtocolConnectionForGet conn = new FileProtocolConnectionForGet(this, file, "gzip");
        // connected becomes true only after both open and getInputStream succeed, so finally
        // closes only a connection that actually produced a stream; if open itself fails, nothing
        // is closed here.
        boolean connected = false;
        try {
            conn.open();
            InputStream inputStream = conn.getInputStream();
            connected = true;
            RawHeader rawHeader = new RawHeader();
            rawHeader.read(inputStream);
            BTreeParentElement element = new BTreeParentElement(rawHeader);
            Document document = documentBuilder.newDocument();
            proxy = XUI.createProxy(document, element);
            // The stream is wrapped after the header has been read, so the element receives the
            // bytes that follow the header.
            element.setInputStream(new ByteArrayArrayInputStream(inputStream, 4096));
            XUI.putProxy(proxy, element);
        }
        catch (Exception inner) {
            // Any failure in the header read, document creation or proxy registration is wrapped,
            // together with the URL, in a JradException.
            throw newJradException("Unexpected exception", url, inner);
        }
        finally {
            if (connected) {
                try {
                    conn.close();
                }
                catch (Exception inner) {
                    // If close throws, this exception replaces any exception already leaving the
                    // try block, because Java discards the earlier one when finally throws.
                    throw newJradException("Unexpected exception", url, inner);
                }
            }
        }
        return proxy;
    }
}

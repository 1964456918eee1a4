/*
 * Parses an XML resource found on the class path at the URL's path and returns the document
 * element. The class loader comes from the options table under CLASS_LOADER_PROPERTY and falls
 * back to the loader that loaded this class. Every failure, including a missing resource or a
 * parse error, is rethrown as a JradException that carries the URL.
 */
package com.dorrenex.jrad.protocol;

import com.dorrenex.jrad.JradException;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Protocol for opening a resource from the class path.
 *
 * Queries and references are not allowed.
 */
public class ResourceProtocol
    extends Protocol
{
    /**
     * Property name for overriding the class loader used when loading
     * a resource.
     */
    public static final String CLASS_LOADER_PROPERTY =
        "com.dorroto.data.protocol.ResourceProtocol.class.loader";

    public ResourceProtocol()
    {
    }

    public URL newURL(String location)
        throws MalformedURLException
    {
        return new URL(null, getURLStringFromLocation(location), NONSTANDARD_URL_STREAM_HANDLER);
    }

    public Node get(URL url, Hashtable options, DocumentBuilder documentBuilder,
        Node rootProxy, long timestamp)
        throws JradException
    {
        failQueriesOrRef(url);

        try {
            // -- load resource from the class path
            ClassLoader classLoader =
                (ClassLoader) options.get(CLASS_LOADER_PROPERTY);
            // A missing entry selects the default loader; a null options table raises
            // NullPointerException above, and the catch below wraps it like any other failure.
            if (classLoader == null) {
                classLoader = getClass().getClassLoader();
            }
            // getResourceAsStream returns null when no resource matches; DocumentBuilder.parse
            // then rejects the null stream with IllegalArgumentException, which the outer catch
            // wraps.
            InputStream is = classLoader.getResourceAsStream(url.getPath());
                
            // -- parse
            try {
                Document doc = documentBuilder.parse(is);
                return doc.getDocumentElement();
            }
            finally {
                // The null check matters because a missing resource leaves is null.
                if (is != null) {
                    is.close();
                }
            }
        }
        catch (Exception inner) {
            throw newJradException("Unexpected exception", url, inner);
        }
    }
}

package com.dorrenex.jrad.protocol;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Protocol for XML held by an XDB server, which is reached over HTTP.
 */
public class XdbProtocol
    extends HttpProtocol
{
    public XdbProtocol()
    {
    }

    public URL newURL(String location)
        throws MalformedURLException
    {
        return new URL(null, getURLStringFromLocation(location), NONSTANDARD_URL_STREAM_HANDLER);
    }
}

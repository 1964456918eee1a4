/*
 * Base for read-only connections: subclasses install the input stream with setInputStream, and
 * getInputStream returns it (null until then). Asking for an output stream always fails with an
 * IOException.
 */
package com.dorrenex.jrad.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ProtocolConnectionForGet
    implements ProtocolConnection
{
    InputStream inputStream;
    
    public ProtocolConnectionForGet()
    {
    }
    
    public InputStream getInputStream() throws IOException
    {
        return inputStream;
    }

    protected void setInputStream(InputStream inputStream)
    {
        this.inputStream = inputStream;
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("no output stream");
    }
}

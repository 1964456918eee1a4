/*
 * Holds the input and output streams that a POST connection exposes. Subclasses install them with
 * the protected setters, and the getters return whatever was set, or null before that. The
 * no-argument open forwards to open(false), so subclasses implement only the variant that takes
 * the flag.
 */
package com.dorrenex.jrad.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Skeletal implementation of a protocol connection for POSTs.
 */
public abstract class ProtocolConnectionForPost
    implements ProtocolConnection
{
    InputStream inputStream;
    OutputStream outputStream;
    
    public ProtocolConnectionForPost()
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
        return outputStream;
    }
    
    protected void setOutputStream(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }
    
    /**
     * Final, so every caller of open() gets the same non-immediate default and subclasses cannot
     * change it.
     */
    public final void open() throws IOException
    {
        open(false);
    }
    
    /**
     * @param immediate are we writing immediately?
     */
    public abstract void open(boolean immediate) throws IOException;
}

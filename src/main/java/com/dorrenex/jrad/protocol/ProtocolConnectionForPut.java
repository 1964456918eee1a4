/*
 * Write-only counterpart of the GET base class: subclasses install the output stream, and
 * getInputStream always throws. open() forwards to open(false), and subclasses must also supply
 * cancel.
 */
package com.dorrenex.jrad.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ProtocolConnectionForPut
    implements ProtocolConnection
{
    OutputStream outputStream;
    /**
     * -1 means no length has been given through setContentLength. Subclasses read this protected
     * field directly.
     */
    protected int contentLength = -1;
    
    public ProtocolConnectionForPut()
    {
    }
    
    public InputStream getInputStream() throws IOException
    {
        throw new IOException("no input stream");
    }
    
    public OutputStream getOutputStream() throws IOException
    {
        return outputStream;
    }

    protected void setOutputStream(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }
 
    public final void open() throws IOException
    {
        open(false);
    }
    
    /**
     * @param immediate are we writing immediately?
     */
    public abstract void open(boolean immediate) throws IOException;
    
    public abstract void cancel();
}

/*
 * Opens a file for reading as a stream, decoded by its content encoding. open wraps a buffered
 * file stream in a gzip or deflate decoder and stores it with setInputStream; close closes that
 * stream. Both clear the stored stream through reset, open only when it fails, so a failed
 * connection holds no stream.
 */
package com.dorrenex.jrad.protocol;

import com.dorroto.ExceptionChaining;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * A <code>FileProtocolConnectionForGet</code> instance is used to do a
 * file get operation.
 */
class FileProtocolConnectionForGet
extends ProtocolConnectionForGet
{
    /**
     * The Class is looked up once and cached in the static field; a missing class surfaces as
     * NoClassDefFoundError during class initialisation.
     */
    private static final Logger logger =
      Logger.getLogger(
          (FileProtocolConnectionForGet.fileProtocolConnectionForGetClass == null
              ? FileProtocolConnectionForGet.fileProtocolConnectionForGetClass = classForName("com.dorrenex.jrad.protocol.FileProtocolConnectionForGet")
              : FileProtocolConnectionForGet.fileProtocolConnectionForGetClass).getName());

    /**
     * Protocol used to create connection.
     */
    private Protocol protocol;
    
    /**
     * File to read from.
     */
    private File file;
        
    /**
     * Content encoding.
     */
    private String encoding;
        
    /**
     *  Initialize connection with required parameters.
     */
    FileProtocolConnectionForGet(final Protocol protocol, final File file, final String encoding)
    {
        // The protocol must be a FileProtocol, or this cast throws ClassCastException.
        this.protocol = (FileProtocol) protocol;
        this.file = file;
        this.encoding = encoding;
    }

    /**
     *  Reset all state except: protocol, file and encoding.
     */
    private void reset()
    {
        setInputStream(null);        
    }
    
    /*
     * (non-Javadoc)
     * @see ProtocolConnectionForGet#setProperties(java.util.Map)
     */
    public void setProperties(final Map props)
    {
    }

    /*
     * (non-Javadoc)
     * @see ProtocolConnectionForGet#open()
     */
    public void open() throws IOException
    {
        boolean resetNeeded = false;
        try {
            final String protocolName = protocol.getName();
            logger.log(Level.INFO, "getting from '" + file
                    + "' using '" + protocolName + "'");
                    
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            
            // Any encoding other than exactly "gzip" or "deflate", including null, leaves the
            // bytes as read.
            if ("gzip".equals(encoding)) {
                try {
                    in = new GZIPInputStream(in);
                } catch (final IOException e) {
                    // GZIPInputStream reads the gzip header in its constructor, so a file that is
                    // not gzip fails here; closing first keeps the open file handle from leaking.
                    in.close();
                    throw e;
                }
            } else if ("deflate".equals(encoding))
                in = new InflaterInputStream(in);
            
            setInputStream(in);
        } catch (final IOException e) {
            resetNeeded = true;
            throw e;
        } catch (final Exception e) {
            resetNeeded = true;
             // Any other failure is rethrown as an IOException so open keeps its declared throws
             // clause.
             throw (IOException) ExceptionChaining.initCause(new IOException("unexpected exception"), e);
        } finally {            
            if (resetNeeded)
                reset();
        }
    }

    /*
     * (non-Javadoc)
     * @see ProtocolConnectionForGet#close()
     */
    public void close() throws IOException
    {
        try {            
            // Without a successful open the stored stream may be null; the resulting
            // NullPointerException is rethrown as an IOException.
            inputStream.close();
        } catch (final IOException e) {
            throw e;
        } catch (final Exception e) {
            throw (IOException) ExceptionChaining.initCause(new IOException("unexpected exception"), e);
        } finally {
            // Runs even when closing fails, so the connection never keeps a stream it tried to
            // close.
            reset();
        }
    }
    
    /**
     * Load the named class, reporting a missing class as an error.
     */
    static Class classForName(final String string) {
        try {
            return Class.forName(string);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
    static Class fileProtocolConnectionForGetClass;    
}

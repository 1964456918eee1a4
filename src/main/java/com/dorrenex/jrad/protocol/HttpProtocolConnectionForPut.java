/*
 * Sends an HTTP PUT whose body the caller writes through an output stream, optionally
 * gzip-compressed. open(gzip) locks a connection from the HttpProtocol, starts the put with an
 * HttpOutputStream as body and wraps it in a buffered stream that acts on close only once. close
 * closes that stream, checks the response status, reads the response body to its end and then
 * releases the connection. cancel calls stop on the connection and is usable only while open holds
 * one.
 */
package com.dorrenex.jrad.protocol;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.dorroto.ExceptionChaining;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class HttpProtocolConnectionForPut extends ProtocolConnectionForPut {
  private static final Logger logger = Logger.getLogger(HttpProtocolConnectionForPut.class.getName());
  private static final NVPair[] GZIP_CONTENT_ENCODING_HEADER =
      { new NVPair("Content-Encoding", "gzip") };

  /**
   * Closing acts only the first time, so close below can close the stream even if the caller
   * already has, without flushing or closing the underlying stream twice.
   */
  private static class PutOutputStream extends BufferedOutputStream {
    private boolean isClosed;

    private PutOutputStream(OutputStream os) {
      super(os);
    }

    public void close() throws IOException {
      if (!isClosed) {
        // The flag is set before super.close, so even if that call throws, later closes do
        // nothing.
        isClosed = true;
        super.close();
      }
    }
  }

  private HttpProtocol protocol;
  private URL          resource;
  private HTTPConnectionFactory.HTTPConnection connection;
  private HTTPResponse response;
  private Map          properties;

  HttpProtocolConnectionForPut(Protocol protocol, URL resource) {
    this.protocol = (HttpProtocol)protocol;
    this.resource = resource;
  }

  // *************************************************************************

  public void setProperties(Map properties) {
    this.properties = properties;
  }

  /**
   * Needs a non-null connection; only an output stream and the response are held, so those are
   * what it clears.
   */
  private void reset() {
    setOutputStream(null);
    connection.unlock();
    connection = null;
    response = null;
  }

  public void open(boolean gzip) throws IOException {
    boolean exception = false;
    try {
			logger.log(Level.INFO, "putting to URL = '" + resource + "' using '" + protocol.getName() + "'");
      connection = protocol.getConnection(resource.getHost(), resource.getPort(), properties);
      connection.lock();
      // No Accept-Encoding headers are set here, since the response body is only read and thrown
      // away.
      HttpOutputStream httpOut = new HttpOutputStream();
      OutputStream os;
      if (gzip) {
        // The Content-Encoding header goes out only in this branch, matching the gzip wrapper
        // added to the body stream.
        response = connection.Put(resource.getFile(), httpOut, GZIP_CONTENT_ENCODING_HEADER);
        os = new GZIPOutputStream(httpOut);
      }
			else {
        response = connection.Put(resource.getFile(), httpOut);
        os = httpOut;
      }
      setOutputStream(new PutOutputStream(os));
    }
    catch (IOException ex) {
      exception = true;
      throw ex;
    }
    catch (Exception ex) {
      exception = true;
      throw (IOException)ExceptionChaining.initCause(new IOException("unexpected exception"), ex);
    }
    finally {
      if (exception && connection != null) {
        reset();  // free up connection resources
      }
    }
  }

  public void cancel() {
    // No null check: this needs a successful open and must come before close, which sets
    // connection to null.
    connection.stop();
  }

  public void close() throws IOException {
    try {
      // Closing the body first flushes the buffer and any gzip trailer into the request; the
      // status is checked only after that.
      outputStream.close();
      protocol.checkStatusCode(response.getStatusCode(), "PUT " + resource);
      // drain the response body
      InputStream istream = response.getInputStream();
      // The body is read in 4096-byte chunks until read returns -1 and is discarded, so the
      // response is used up before reset unlocks the connection.
      byte[] buf = new byte[4096];
      while (istream.read(buf) >= 0) {
        ;
      }
    }
    catch (IOException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw (IOException)ExceptionChaining.initCause(new IOException("unexpected exception"), ex);
    }
    finally {
      // Runs even if the status check or the draining fails, so the connection lock is released on
      // every close after a successful open.
      reset();
    }
  }
}

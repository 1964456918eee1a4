/*
 * Opens an HTTP GET for a URL and exposes the response body as an input stream, decoded when the
 * server reports gzip or deflate content encoding. open gets a connection from the owning
 * HttpProtocol for the URL's host and port, locks it, checks the status and stores the stream
 * through setInputStream. close closes that stream and then releases the connection through reset.
 * If open fails after a connection was obtained, reset runs at once, so the connection is locked
 * only between a successful open and close.
 */
package com.dorrenex.jrad.protocol;

import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.dorroto.ExceptionChaining;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

class HttpProtocolConnectionForGet extends ProtocolConnectionForGet {
  private static final Logger logger = Logger.getLogger(HttpProtocolConnectionForGet.class.getName());
  /**
   * Sent as default headers on the locked connection so the server may compress the body; open
   * then decodes whichever of the two encodings comes back.
   */
  private static final NVPair[] DEFAULT_HEADERS = { new NVPair("Accept-Encoding", "gzip, deflate") };

  private HttpProtocol protocol;
  private URL resource;
  private HTTPConnectionFactory.HTTPConnection connection;
  private Map properties;

  HttpProtocolConnectionForGet(Protocol protocol, URL resource) {
    // The cast throws ClassCastException if the protocol passed in is not an HttpProtocol.
    this.protocol = (HttpProtocol)protocol;
    this.resource = resource;
  }

  // *************************************************************************

  public void setProperties(Map properties) {
    // Read only by open, which passes it to protocol.getConnection, so it must be set before open
    // to have any effect.
    this.properties = properties;
  }

  /**
   * Needs a non-null connection: calling it twice, or before open, would throw
   * NullPointerException at the unlock.
   */
  private void reset() {
    setInputStream(null);
    connection.unlock();
    connection = null;
  }

  public void open() throws IOException {
    // Set only in the catch blocks, so the finally block frees the connection on failure and
    // leaves it locked for close on success.
    boolean exception = false;
    try {
			logger.log(Level.INFO, "getting from '" + resource + "' using '" + protocol.getName() + "'");
      connection = protocol.getConnection(resource.getHost(), resource.getPort(), properties);
      connection.lock();
      connection.setDefaultHeaders(DEFAULT_HEADERS);
      HTTPResponse response = connection.Get(resource.getFile());
      // Checked before any body stream is built; if this throws, the finally block releases the
      // connection.
      protocol.checkStatusCode(response.getStatusCode(), "GET " + resource);
      String encoding = response.getHeader("Content-Encoding");
      // The match below is exact and case-sensitive, and a missing header (null) falls to the last
      // branch, so the body is then used as is; for example "GZIP" is not decoded.
      InputStream cis = new BufferedInputStream(response.getInputStream());
      InputStream is;
      if ("gzip".equals(encoding)) {
        is = new GZIPInputStream(cis);
      }
      else if ("deflate".equals(encoding)) {
        is = new InflaterInputStream(cis);
      }
      else {
        is = cis;
      }
      setInputStream(is);
    }
    catch (IOException ex) {
      exception = true;
      throw ex;
    }
    catch (Exception ex) {
      exception = true;
      // Any other exception is wrapped in an IOException with the original as its cause, so
      // callers need handle only IOException.
      throw (IOException)ExceptionChaining.initCause(new IOException("unexpected exception"), ex);
    }
    finally {
      // A null connection means getConnection itself failed, so there is no lock to release.
      if (exception && connection != null) {
        // free up connection resources
        reset();
      }
    }
  }

  public void close() throws IOException {
    try {
      // Needs a successful open first, since open is the only place here that sets an input
      // stream.
      inputStream.close();
    }
    catch (IOException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw (IOException)ExceptionChaining.initCause(new IOException("unexpected exception"), ex);
    }
    finally {
      // Runs even when closing the stream fails, so the connection lock is released on every
      // close.
      reset();
    }
  }
}

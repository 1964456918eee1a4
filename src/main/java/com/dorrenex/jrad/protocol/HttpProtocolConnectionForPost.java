/*
 * Sends an HTTP POST whose body the caller writes through an output stream, optionally
 * gzip-compressed, and reads the reply through an input stream decoded by its Content-Encoding.
 * open(gzip) locks a connection from the HttpProtocol, starts the post with an HttpOutputStream as
 * body and keeps the returned response. getInputStream checks the status and builds the decoded
 * stream on first call, then returns the same one. close closes the output stream, then the input
 * stream, and then releases the connection through reset; a failure in open or getInputStream runs
 * reset at once.
 */
package com.dorrenex.jrad.protocol;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.dorroto.ExceptionChaining;
import com.dorroto.logging.Level;
import com.dorroto.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

class HttpProtocolConnectionForPost extends ProtocolConnectionForPost {

  private static final Logger logger = Logger.getLogger(HttpProtocolConnectionForPost.class.getName());
  private static final NVPair[] DEFAULT_HEADERS =
      { new NVPair("Accept-Encoding", "gzip, deflate") };
  /**
   * Passed to Post only when open is called with gzip true, so the server is told the body is
   * gzip-compressed.
   */
  private static final NVPair[] GZIP_CONTENT_ENCODING_HEADER =
      { new NVPair("Content-Encoding", "gzip") };

  private HttpProtocol protocol;
  private URL          resource;
  private HTTPConnectionFactory.HTTPConnection connection;
  /**
   * Set by Post in open and read later by getInputStream; reset clears it.
   */
  private HTTPResponse response;
  private Map          properties;

  HttpProtocolConnectionForPost(Protocol protocol, URL resource) {
    this.protocol = (HttpProtocol)protocol;
    this.resource = resource;
  }

  // *************************************************************************

  public void setProperties(Map properties) {
    this.properties = properties;
  }

  /**
   * Needs a non-null connection; it drops both streams and the response so nothing from the
   * finished request stays reachable.
   */
  private void reset() {
    setInputStream(null);
    setOutputStream(null);
    connection.unlock();
    connection = null;
    response = null;
  }

  public InputStream getInputStream() throws IOException {
    // After the first successful call the stream is cached, so later calls skip the status check
    // and decoding.
    if (inputStream != null) {
      return inputStream;
    }
    boolean exception = false;
    try {
      // Needs a successful open, since response is set only there.
      protocol.checkStatusCode(response.getStatusCode(), "POST " + resource);
      // Matched exactly and case-sensitively; a missing header (null) or any other value leaves
      // the body undecoded.
      String encoding = response.getHeader("Content-Encoding");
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
      throw (IOException)ExceptionChaining.initCause(new IOException("unexpected exception"), ex);
    }
    finally {
      // After a failure here the connection and streams are dropped, so a second call would hit a
      // null response.
      if (exception && connection != null) {
        reset();
      }
    }
    return inputStream;
  }

  public void open(boolean gzip) throws IOException {
    boolean exception = false;
    try {
			logger.log(Level.INFO, "posting to/from '" + resource + "' using '" + protocol.getName() + "'");
      connection = protocol.getConnection(resource.getHost(), resource.getPort(), properties);
      connection.lock();
      connection.setDefaultHeaders(DEFAULT_HEADERS);
      // Given to Post as the request body; everything the caller writes through the stream set
      // below ends up in it.
      HttpOutputStream httpOut = new HttpOutputStream();
			
			OutputStream os;
      if (gzip) {
        response = connection.Post(resource.getFile(), httpOut, GZIP_CONTENT_ENCODING_HEADER);
        // The gzip wrapper sits between the caller's buffer and httpOut, so bytes are compressed
        // before they reach the request body, matching the header sent only in this branch.
        os = new GZIPOutputStream(httpOut);
      }
			else {
        response = connection.Post(resource.getFile(), httpOut);
        os = httpOut;
      }
      // Buffered on top, so the caller's writes reach the request body only when flushed or
      // closed.
      setOutputStream(new BufferedOutputStream(os));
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
        // free up connection resources
        reset();
      }
    }
  }

  public void close() throws IOException {
    try {
      try {
        // The output side is closed first so the buffer and any gzip trailer are flushed into the
        // request; the inner finally still closes the input stream if this throws.
        if (outputStream != null) {
          outputStream.close();
        }
      }
			finally {
        if (inputStream != null) {
          inputStream.close();
        }
      }
    }
    catch (IOException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw (IOException)ExceptionChaining.initCause(new IOException("unexpected exception"), ex);
    }
    finally {
      // Guarded because a failed open or getInputStream has already run reset and set connection
      // to null, and reset cannot run on a null connection.
      if (connection != null) {
        reset();
      }
    }
  }
}

/*
 * Stand-in for HTTPClient.HTTPResponse of the HTTPClient library that the jrad protocol classes
 * (com.dorrenex.jrad.protocol.Http*) were written against: the reply to one request.
 * Written from those callers; only the members they use. Each of them waits for the reply.
 */
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;

public class HTTPResponse {
  private final HTTPConnection connection;
  private final HttpRequestBase request;
  private CloseableHttpResponse reply;
  private IOException failure;

  HTTPResponse(HTTPConnection connection, HttpRequestBase request) {
    this.connection = connection;
    this.request = request;
  }

  /**
   * Sends the request, with the given body unless it is null, and keeps the reply or the failure
   * for those waiting.
   */
  void send(byte[] body) throws IOException {
    if (body != null) {
      ((HttpEntityEnclosingRequestBase)request).setEntity(new ByteArrayEntity(body));
    }
    try {
      CloseableHttpResponse received = connection.execute(request);
      synchronized (this) {
        reply = received;
        notifyAll();
      }
    }
    catch (IOException ex) {
      synchronized (this) {
        failure = ex;
        notifyAll();
      }
      throw ex;
    }
  }

  /**
   * Aborts the request; a reply not yet received fails.
   */
  void abort() {
    synchronized (this) {
      if (reply == null && failure == null) {
        failure = new IOException("request aborted");
        notifyAll();
      }
    }
    request.abort();
  }

  /**
   * Gives the connection back, so that the next request on it can be sent.
   */
  synchronized void release() throws IOException {
    if (reply != null) {
      reply.close();
    }
  }

  private synchronized CloseableHttpResponse waitForReply() throws IOException {
    while (reply == null && failure == null) {
      try {
        wait();
      }
      catch (InterruptedException ex) {
        throw new InterruptedIOException("interrupted while waiting for the reply");
      }
    }
    if (failure != null) {
      throw failure;
    }
    return reply;
  }

  public int getStatusCode() throws IOException {
    return waitForReply().getStatusLine().getStatusCode();
  }

  /**
   * @return the value of the first header of that name, or null if there is none
   */
  public String getHeader(String name) throws IOException {
    Header header = waitForReply().getFirstHeader(name);
    return (header == null) ? null : header.getValue();
  }

  public InputStream getInputStream() throws IOException {
    HttpEntity entity = waitForReply().getEntity();
    return (entity == null) ? new ByteArrayInputStream(new byte[0]) : entity.getContent();
  }
}

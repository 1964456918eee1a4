/*
 * Stand-in for HTTPClient.HTTPConnection of the HTTPClient library that the jrad protocol classes
 * (com.dorrenex.jrad.protocol.Http*, HTTPConnectionFactory) were written against, in the patched
 * form whose setSecureSocketFactory hands each plain socket to the project's own
 * HTTPClient.SecureSocketFactory. Written from those callers; only the members they use.
 * The HTTP work is done by Apache HttpClient 4.5 over one connection to the server.
 */
package HTTPClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class HTTPConnection {
  private final String protocol;
  private final String host;
  private final int port;
  private final CloseableHttpClient client;
  private NVPair[] defaultHeaders;
  private SecureSocketFactory secureSocketFactory;
  /** The latest request; its reply holds the connection until the next request. */
  private HTTPResponse current;

  /**
   * The server is named as given; the port is -1 for the protocol's default.
   */
  public HTTPConnection(String protocol, String host, int port) {
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    // Connects the plain socket, then secures it when a secure socket factory is set.
    ConnectionSocketFactory sockets = new PlainConnectionSocketFactory() {
      public Socket connectSocket(int connectTimeout, Socket socket, HttpHost target,
          InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
          throws IOException {
        Socket sock = super.connectSocket(connectTimeout, socket, target, remoteAddress, localAddress, context);
        SecureSocketFactory factory = secureSocketFactory;
        return (factory == null) ? sock : factory.newSecureSocket(sock);
      }
    };
    // The callers decode Content-Encoding themselves, so HttpClient must leave it alone.
    client = HttpClients.custom()
        .setConnectionManager(new BasicHttpClientConnectionManager(
            RegistryBuilder.<ConnectionSocketFactory>create().register(protocol, sockets).build()))
        .disableContentCompression()
        .build();
  }

  public String getProtocol() {
    return protocol;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /**
   * Sockets opened from now on are handed to the factory once connected.
   */
  public void setSecureSocketFactory(SecureSocketFactory factory) {
    secureSocketFactory = factory;
  }

  /**
   * Headers sent with every request.
   */
  public void setDefaultHeaders(NVPair[] headers) {
    defaultHeaders = headers;
  }

  public HTTPResponse Get(String file) throws IOException {
    HTTPResponse response = newResponse(new HttpGet(file), null, null);
    response.send(null);
    return response;
  }

  public HTTPResponse Put(String file, HttpOutputStream body) throws IOException {
    return Put(file, body, null);
  }

  /**
   * The request is sent when the body stream closes.
   */
  public HTTPResponse Put(String file, HttpOutputStream body, NVPair[] headers) throws IOException {
    return newResponse(new HttpPut(file), body, headers);
  }

  public HTTPResponse Post(String file, HttpOutputStream body) throws IOException {
    return Post(file, body, null);
  }

  /**
   * The request is sent when the body stream closes.
   */
  public HTTPResponse Post(String file, HttpOutputStream body, NVPair[] headers) throws IOException {
    return newResponse(new HttpPost(file), body, headers);
  }

  /**
   * Aborts the latest request: its transfer stops and a reply not yet received fails.
   */
  public void stop() {
    HTTPResponse response;
    synchronized (this) {
      response = current;
    }
    if (response != null) {
      response.abort();
    }
  }

  private HTTPResponse newResponse(HttpRequestBase request, HttpOutputStream body, NVPair[] headers)
      throws IOException {
    addHeaders(request, defaultHeaders);
    addHeaders(request, headers);
    HTTPResponse response = new HTTPResponse(this, request);
    HTTPResponse previous;
    synchronized (this) {
      previous = current;
      current = response;
    }
    if (previous != null) {
      previous.release();
    }
    if (body != null) {
      body.setResponse(response);
    }
    return response;
  }

  private static void addHeaders(HttpRequestBase request, NVPair[] headers) {
    if (headers != null) {
      for (int i = 0; i < headers.length; i++) {
        request.addHeader(headers[i].name, headers[i].value);
      }
    }
  }

  CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
    return client.execute(new HttpHost(host, port, protocol), request);
  }
}

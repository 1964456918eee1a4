/*
 * Stand-in for HTTPClient.HttpOutputStream of the HTTPClient library that the jrad protocol
 * classes (com.dorrenex.jrad.protocol.Http*) were written against: the body of a PUT or POST.
 * Written from those callers; only the members they use. The body is kept until the stream
 * closes and is then sent with the request it was given to.
 */
package HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpOutputStream extends OutputStream {
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private HTTPResponse response;

  public HttpOutputStream() {
  }

  void setResponse(HTTPResponse response) {
    this.response = response;
  }

  public void write(int b) {
    body.write(b);
  }

  public void write(byte[] b, int off, int len) {
    body.write(b, off, len);
  }

  /**
   * Sends the request with the body written so far. A second close sends nothing.
   */
  public void close() throws IOException {
    if (response != null) {
      HTTPResponse sending = response;
      response = null;
      sending.send(body.toByteArray());
    }
  }
}

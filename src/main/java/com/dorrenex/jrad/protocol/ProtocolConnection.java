package com.dorrenex.jrad.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * <p>A <code>ProtocolConnection</code> is a connection for sending data
 * to and receiving data from a resource named by a URL.</p>
 */
public interface ProtocolConnection {
  /**
   * returns an InputStream for reading the data from this connection.
   */
  public InputStream getInputStream() throws IOException;

  /**
   * returns an OutputStream for writing the data to this connection.
   */
  public OutputStream getOutputStream() throws IOException;

  /**
   * opens this connection.
   */
  public void open() throws IOException;

  /**
   * closes this connection.
   */
  public void close() throws IOException;

  /**
   * sets properties associated with this connection.
   * @param properties a map of properties.
   */
  public void setProperties(Map properties);
}

/*
 * URL stream handler for schemes with no real connection: any attempt to open a connection fails
 * with IOException.
 */
package com.dorrenex.jrad.protocol;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class NonstandardURLStreamHandler extends URLStreamHandler {

  protected URLConnection openConnection(URL u) throws IOException {
    throw new IOException("Operation not supported");
  }
}

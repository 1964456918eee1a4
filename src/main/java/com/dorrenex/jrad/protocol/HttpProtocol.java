package com.dorrenex.jrad.protocol;

import com.dorroto.dom.DOMAdapter;
import com.dorroto.net.tls.TLSParameters;
import com.dorrenex.jrad.JradException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of various HTTP-based protocols.
 * <p>
 * An <code>HttpProtocol</code> implements the following transports:
 * <ul>
 * <li>http</li>
 * </ul>
 * 
 */
public class HttpProtocol
extends Protocol {
  static {
        // keep HTTPClient from sending chunked requests
        System.setProperty("HTTPClient.dontChunkRequests", "true");
    }
    /**
     * HTTP connection factory
     */
    private static final HTTPConnectionFactory connectionFactory = new HTTPConnectionFactory();

    /**
     * Connections are pooled under the "http" transport.
     */
    public HttpProtocol() {
        setTransport("http");
    }

/**
 * Table of characters that must always be escaped.  A <code><b>true</b></code>
 * value indicates that a character must be escaped, a 
 * <code>false</code> value indicates that it may or may not be escaped
 * depending on context.  
 */
static final boolean escape[];
static {
  // Indexed by character code 0 to 127. Control characters below 32 are not marked; the range test
  // in escapeChar covers them.
  escape = new boolean[128];
  escape[' ']  = true;
  escape['\"'] = true;
  escape['<']  = true;
  escape['>']  = true;
  escape['#']  = true;
  escape['%']  = true;
  escape['{']  = true;
  escape['}']  = true;
  escape['|']  = true;
  escape['\\'] = true;
  escape['^']  = true;
  escape['~']  = true;
  escape['[']  = true;
  escape[']']  = true;
  escape['`']  = true;
  escape[127]  = true;
}

/**
 * Hex digits.
 */
static final char hexDigit[] = { 
  '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
  'A', 'B', 'C', 'D', 'E', 'F'
};

/**
 * Write the percent-escaped form for the given character to the provided
 * string buffer. 
 */
protected void escapeChar(final int c, final StringBuffer result) {
  // Escaped characters become %XY in uppercase hex: space (32) becomes %20 and '%' (37) becomes
  // %25, so an already escaped "%20" turns into "%2520". A character from 128 on becomes its UTF-8
  // bytes, each escaped so: e-acute (233) becomes %C3%A9.
  if (c > 127) {
      final byte[] bytes = new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8);
      for (int i = 0; i < bytes.length; i++) {
          result.append('%');
          result.append(hexDigit[(bytes[i] >>> 4) & 0xF]);
          result.append(hexDigit[bytes[i] & 0xF]);
      }
  } else if ((c <= 31) || escape[c] == true) { // 32 = space
      result.append('%');
      result.append(hexDigit[c >>> 4]);
      result.append(hexDigit[c &  0xF]);
  } else if (c < 127) {
      result.append((char)c);
  }
}

/**
 * Return an escaped form of the resource which can be safely
 * used in HTTP requests.
 */
protected URL escapeURL(final URL unescapedURL) throws MalformedURLException {
  // The whole URL string is passed through, including scheme, ':' and '/'. Those characters are
  // unmarked, so they are kept as they are.
  final String unescapedString = unescapedURL.toString();
  final int len = unescapedString.length();
  final StringBuffer result = new StringBuffer();
  for (int i = 0; i < len; i++) {
    final int c = unescapedString.codePointAt(i);
    escapeChar(c, result);
    // A character outside the 16-bit range takes two chars of the string.
    i += Character.charCount(c) - 1;
  }
  // The escaped string is resolved against the original URL, so the original only supplies context
  // when the result is relative.
  return new URL(unescapedURL, result.toString());
}

/**
 * Escape a string for XML.  The returned string can occur in PCDATA or
 * in an attribute value.
 */
protected String escapeXML(final String unescapedXML) {
  final int len = unescapedXML.length(); 
  // While no special character has been seen, result stays null. A string without any is returned
  // as the same object.
  StringBuffer result = null; // not needed unless there is a special char
  for (int i = 0; i < len; i++) {
    final char c = unescapedXML.charAt(i);
    String replacement;
    switch (c) {
      case '<':
          replacement = "&lt;";
          break;
      case '>':
          replacement = "&gt;";
          break;
      case '&':
          replacement = "&amp;";
          break;
      case '"':
          replacement = "&quot;";
          break;
      case '\'':
          replacement = "&apos;";
          break;
      // '?' is also written as a character reference.
      case '?':
          replacement = "&#x3f;";
          break;
      default:
          replacement = null;
    }

    // add escaped version of character if needed
    if (replacement != null) {
        if (null == result) {
            result = new StringBuffer();
            // Copy the unchanged prefix before the first replacement. For "a<b" the prefix is "a",
            // giving "a&lt;b".
            result.append(unescapedXML.substring(0, i));
        }
        result.append(replacement);
    } else if (null != result) {
        result.append(c);
    }
  }
  if (null != result) {
      return result.toString();
  } else {
      return unescapedXML;
  }
}

  void checkStatusCode(final int code, final String reason) throws IOException {
    // Only 200 counts as success. Any other status, including other 2xx codes, raises
    // BadResultException carrying the code.
    if (code != 200) {
      throw new BadResultException(
        "http request failed with code "+code+"("+reason+")",
        code);
    }
  }

  /**
   * Configure an HTTP connection with the required connection properties.
   * 
   * @param   conn            The connection to configure
   * @param   connProperties  Connection properties
   */
  private void setConnectionProperties(
    final HTTPConnectionFactory.HTTPConnection conn, final Map connProperties)
  {
    final Map properties = connProperties;

    // TLS parameters are set only when a username is given. A password must then be present, or
    // toCharArray throws NullPointerException.
    if ((properties != null) &&
        properties.containsKey("username"))
    {
      final String username = (String)properties.get("username");
      final String password = (String)properties.get("password");
      // Only a Boolean.TRUE value enables timeoutOnIdle; the string "true" counts as false.
      final boolean timeoutOnIdle = Boolean.TRUE.equals(properties.get("timeoutOnIdle"));
      TLSParameters tlsp;
      if (properties.containsKey("certificateBytes"))
      {
        final byte[] certBytes = (byte[])properties.get("certificateBytes");
        tlsp = new TLSParameters(username.toCharArray(), password.toCharArray(), certBytes, timeoutOnIdle);
      }
      else
      {
        tlsp = new TLSParameters(username.toCharArray(), password.toCharArray(), timeoutOnIdle);
      }
      conn.setSecureSocketFactory(tlsp);
    }
  }


  /**
   * Abort any HTTP connection to the given server.
   * 
   * @param host  Target server.
   * @param port	Port on server
   */
  public void abortConnection(final String host, final int port) throws JradException
  {
	try {
      // create is false, so no connection is created just to be aborted.
      final HTTPConnectionFactory.HTTPConnection connection = connectionFactory.getConnection(getTransport(),
      																					host, port, null, false);
      if (connection != null) {
    	connection.stop();
      }
    } catch (final Exception e) {
      throw newJradException(
        "Unexpected exception: '" + getName() + "://" + host + ":" + port + "'",
        e);
    }
  }
  
  /**
   * Flush any HTTP connection to the given server.
   * <p>
   * Any pooled HTTP connection to the requested server is removed from
   * the connection pool thereby forcing a new connection for the next
   * request.
   * 
   * @param host  Target server.
   * @param port	Port on server
   */
  public void flushConnection(final String host, final int port) throws JradException
  {
	try {
      final HTTPConnectionFactory.HTTPConnection connection = connectionFactory.getConnection(getTransport(),
      																					host, port, null, false);
      if (connection != null) {
          // removeConnection throws for a locked connection, and that is reported here as a
          // JradException.
          connectionFactory.removeConnection(connection);
      }
    } catch (final Exception e) {
      throw newJradException(
        "Unexpected exception: '" + getName() + "://" + host + ":" + port + "'",
        e);
    }
  }


  /**
   * Get an HTTP connection to the required server with required properties.
   * <p>
   * The HTTP connection is retrieved from a global HTTP connection pool,
   * which holds at most one connection per server, and is created if
   * none exists or if it was set up with other credentials. The connection
   * is associated with the properties specified. If the connection already
   * exists then the new properties replace the previous ones.
   * 
   * @param host  Target server.
   * @param port	Port on server
   * @return		HTTP connection.
   */
  public HTTPConnectionFactory.HTTPConnection getConnection(final String host,
                                                            final int port,
                                                            final Map properties) throws JradException
  {
    try
    {
      // Connections are shared per transport, host and port among callers with the same
      // credentials, those that setConnectionProperties applies. Properties set here replace those
      // set by any earlier caller of the same connection.
      final Object[] credentials = ((properties == null) || !properties.containsKey("username")) ? null
        : new Object[] { properties.get("username"), properties.get("password"),
                         properties.get("certificateBytes") };
      final HTTPConnectionFactory.HTTPConnection connection =
        connectionFactory.getConnection(getTransport(), host, port, credentials, true);
    
      // Set the properties for if/when the connection is opened
      setConnectionProperties(connection, properties);
      
      return connection;
    } catch (final Exception e) { 
      throw newJradException(
        "Unexpected exception: '" + getName() + "://" + host + ":" + port + "'",
        e);
    }
  }
  
  
  /* (non-Javadoc)
   * @see com.dorrenex.jrad.protocol.Protocol#doPost(java.net.URL)
   */
  public ProtocolConnectionForPost doPost(final URL resource) throws JradException
  {
    try
     {
      return new HttpProtocolConnectionForPost(this, escapeURL(resource));
    } catch (final Exception e) { 
      throw newJradException("Unexpected exception", resource, e);
    }
  }

  /* (non-Javadoc)
   * @see com.dorrenex.jrad.protocol.Protocol#doGet(java.net.URL)
   */
  public ProtocolConnectionForGet doGet(final URL resource) throws JradException
  {
    try
     {
      return new HttpProtocolConnectionForGet(this, escapeURL(resource));
    } catch (final Exception e) { 
      throw newJradException("Unexpected exception", resource, e);
    }
  }

  /* (non-Javadoc)
   * @see com.dorrenex.jrad.protocol.Protocol#doPut(java.net.URL)
   */
  public ProtocolConnectionForPut doPut(final URL resource) throws JradException
  {
    try
     {
      return new HttpProtocolConnectionForPut(this, escapeURL(resource));
    } catch (final Exception e) { 
      throw newJradException("Unexpected exception", resource, e);
    }
  }

  /**
   * Common routine for the retrieval of XML.
   * 
   * @param   resource
   * @param   conn
   * @return						The DOM read from the result stream.
   * @exception JradException
   */
  protected Element getElement(final URL resource, final ProtocolConnectionForGet conn, final DocumentBuilder docBuilder)
    throws JradException
  {
      boolean opened = false;
      try
       {
        // opened is set only after getInputStream succeeds, so close is not called when opening
        // failed.
        conn.open();
        final InputStream in = conn.getInputStream();
        opened = true;
        return docBuilder.parse(in).getDocumentElement();
      } catch (final Exception e) { 
        throw newJradException("Unexpected exception", resource, e);
      } finally {
        // close the connection
        if (opened) {
          try {
            conn.close();
          } catch (final Exception e) { 
            throw newJradException("Unexpected exception", resource, e);
          }
        }
      }
  }

  /**
   * Common logic for get
   *
   */
  protected Element getCommon(final URL resource, final Hashtable props, final DocumentBuilder docBuilder,
      final Node localVersion, final long whenchanged)
        throws JradException
  {
      final ProtocolConnectionForGet conn = doGet(resource);
      conn.setProperties(props);
      return getElement(resource, conn, docBuilder);
  }


  /**
   * Common logic for put, post and remove
   *
   * @param   resource
   * @param   element   Element to write, or <code>null</code> for delete
   * @param   props
   * @param   post      <code>true</code> for post, <code>false</code> for put
   * @param   postRet   Return parameter for POST, may be <code>null</code>
   */
  protected void putCommon(final URL resource, final Element element, final Hashtable props,
                             final DocumentBuilder docBuilder, final boolean post, final Node postRet[])
    throws JradException
  {
      // put method logic
      byte xml[];
      try {
          // get the raw content
          if (null != element) {
              final DOMAdapter adapter = DOMAdapter.getAdapter(element);
              final ByteArrayOutputStream baos = new ByteArrayOutputStream();
              // The body is serialized to a UTF-8 buffer first, so its byte count is known before
              // the request is opened.
              final OutputStreamWriter w = new OutputStreamWriter(baos, "UTF-8");
              adapter.writeDOMToXML(element, w);
              w.flush();
              xml = baos.toByteArray();
          } else {
              // A null element sends an empty body; remove relies on this.
              xml = new byte[0];
          }

      } catch (final Exception e) {
        throw newJradException("Unexpected exception", resource, e);
      }

      // now put those bytes

      final ProtocolConnection conn = post ? (ProtocolConnection)doPost(resource) : doPut(resource);
      conn.setProperties(props);
      boolean opened = false;
      try {
          // Only PUT sets an explicit content length, and it has to be set before open.
          if (!post)
              ((ProtocolConnectionForPut)conn).setContentLength(xml.length);
          conn.open();
          final OutputStream out = conn.getOutputStream();
          opened = true;
          out.write(xml);
          out.close();
          // get return value; fetching the reply checks the POST's status even when no return
          // value is wanted
          if (post) {
              // opened is cleared while the response stream is fetched, so a failure there skips
              // close.
              opened = false;
              final InputStream in = conn.getInputStream();
              opened = true;
              if (postRet != null)
                  postRet[0] = docBuilder.parse(in).getDocumentElement();
          }
       } catch (final Exception e) {
          throw newJradException("Unexpected exception", resource, e);
      } finally {
          if (opened) {
              try {
                  conn.close();
                } catch (final Exception e) {
                  throw newJradException("Unexpected exception", resource, e);
              }
          }
      }
  }


  /* (non-Javadoc)
   * @see com.dorrenex.jrad.protocol.Protocol#get(java.net.URL, java.util.Hashtable, javax.xml.parsers.DocumentBuilder, org.w3c.dom.Node, long)
   */
  public Node get(final URL resource, final Hashtable props, final DocumentBuilder docBuilder,
      final Node localVersion, final long whenchanged)
          throws JradException
  {
      return getCommon(resource, props, docBuilder, localVersion, whenchanged);
  }


  /* (non-Javadoc)
   * @see com.dorrenex.jrad.protocol.Protocol#post(java.net.URL, org.w3c.dom.Node, org.w3c.dom.Node[], java.util.Hashtable, javax.xml.parsers.DocumentBuilder)
   */
  public void post(final URL resource, final Node replaceWith, final Node[] postReturn,
      final Hashtable properties, final DocumentBuilder docBuilder) throws JradException
  {
      final Element forPut = checkElement(replaceWith, true);
      putCommon(resource, forPut, properties, docBuilder, true, postReturn);
  }

  /* (non-Javadoc)
   * @see com.dorrenex.jrad.protocol.Protocol#put(java.net.URL, org.w3c.dom.Node, java.util.Hashtable)
   */
  public void put(final URL resource, final Node replaceWith, final Hashtable properties)
      throws JradException
  {
      final Element forPut = checkElement(replaceWith, true);
      putCommon(resource, forPut, properties, null, false, null);
  }

  /* (non-Javadoc)
   * @see com.dorrenex.jrad.protocol.Protocol#remove(java.net.URL, java.util.Hashtable)
   */
  public void remove(final URL resource, final Hashtable properties)
      throws JradException
  {
      // Removal is a PUT with an empty body.
      putCommon(resource, null, properties, null, false, null);
  }
}

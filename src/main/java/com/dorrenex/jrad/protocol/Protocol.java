/*
 * Base class for URL-addressed resource protocols. newInstance maps a protocol name, ignoring
 * case, to a concrete subclass and stores the name as given; that name then becomes the scheme of
 * URLs built by newURL and, unless a transport is set, of transport URLs. The resource operations
 * at the end (connections, documents, attributes, children and views) all throw JradException here
 * unless a subclass overrides them. Shared helpers extend URL paths, reject query and fragment
 * parts, check that DOM nodes are elements and wrap exceptions in JradException with a cause.
 */
package com.dorrenex.jrad.protocol;

import com.dorroto.ExceptionChaining;
import com.dorrenex.jrad.JradException;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>The <code>Protocol</code> class and its subclasses represent
 * protocols for accessing resources using URLs.</p>
 */
public abstract class Protocol {

  /** The null, non-standard, URL stream handler */
  static final URLStreamHandler NONSTANDARD_URL_STREAM_HANDLER = new NonstandardURLStreamHandler();
  /**
   * Set by newInstance to the string the caller passed, in the caller's case, so
   * newInstance("HTTP") gives the name "HTTP".
   */
  private String _name;
  /**
   * Null unless setTransport is called; getTransport then falls back to the protocol name.
   */
  private String _transport;

  /**
   * Splits at the first colon, so "file:/tmp/a:b" gives "file" and ":x" gives an empty string; a
   * string with no colon throws MalformedURLException.
   */
  public static String getProtocolString(String stringURL) throws MalformedURLException {
    int ndx = stringURL.indexOf(':');
		if (ndx >= 0) {
      return stringURL.substring(0, ndx);
    } 
		else {
      String str = "No URL protocol in URL = '" + stringURL + "'";
      throw new MalformedURLException(str);
    }
  }

  /**
   * Everything after the first colon, so "file:/tmp/a:b" gives "/tmp/a:b" and "x:" gives an empty
   * string.
   */
  public static String getLocationString(String stringURL) throws MalformedURLException {
    int ndx = stringURL.indexOf(':');
    if (ndx >= 0) {
      return stringURL.substring(ndx + 1);
    }
    else {
      String str = "No URL protocol in URL = '" + stringURL + "'";
      throw new MalformedURLException(str);
    }
  }

  /**
   * The class must have a public no-argument constructor and be a JndiProtocol; any failure,
   * including a ClassCastException from the cast, is wrapped in a JradException that names pstr.
   */
  private static Protocol newJndiInstance(String pstr, String className, boolean transforming)
      throws JradException {
    JndiProtocol protocol;

    // the protocol class is loaded by name
    try {
      protocol = (JndiProtocol)Class.forName(className).newInstance();
    }
    catch (Exception ex) {
      String str = "Could not create protocol: '" + pstr + "'";
      JradException e = new JradException(str);
      ExceptionChaining.initCause(e, ex);
			throw e;
    }
    protocol.setTransforming(transforming);
    return protocol;
  }

  /**
   * Matching ignores case, so "HTTP" and "http" both give an HttpProtocol; only "xwinreg" is
   * loaded by class name, with transforming set to true, and any other unknown name throws
   * JradException.
   */
  public static Protocol newInstance(String pstr) throws JradException {
    Protocol protocol;

    if (pstr.equalsIgnoreCase("http")) {
      protocol = new HttpProtocol();
    }
		else if (pstr.equalsIgnoreCase("xdb")) {
      protocol = new XdbProtocol();
    }
		else if (pstr.equalsIgnoreCase("file")) {
      protocol = new FileProtocol();
    }
		else if (pstr.equalsIgnoreCase("rawfile")) {
      protocol = new RawFileProtocol();
    }
		else if (pstr.equalsIgnoreCase("rawxdb")) {
      protocol = new RawXdbProtocol();
    }
		else if (pstr.equalsIgnoreCase("resource")) {
      protocol = new ResourceProtocol();
    }
    else if (pstr.equalsIgnoreCase("xwinreg")) {
      protocol = newJndiInstance(pstr, "com.dorrenex.jrad.protocol.WinRegProtocol", true);
    }
    else {
      String str = "Unrecognized protocol: '" + pstr + "'";
			throw new JradException(str);
    }
    // Stored as given rather than lowercased, so the caller's spelling is what later appears
    // before the colon in built URLs.
    protocol.setName(pstr);
    return protocol;
  }

  /**
   * With the default true, checkElement returns null for a non-element node when no element is
   * expected, instead of throwing.
   */
  private boolean _ignoreElements = true;

  /** Return the name of this protocol */
  public String getName() {
    return _name;
  }

  /**
   * Package-private, so only code in this package, such as newInstance, can change the name.
   */
  void setName(String name) {
    _name = name;
  }

  /**
   * Whether {@link #checkElement} returns null for nodes that are not
   * elements (when no element is expected) instead of failing.
   */
  public boolean isIgnoreElements() {
    return _ignoreElements;
  }

  public void setIgnoreElements(boolean ignoreElements) {
    _ignoreElements = ignoreElements;
  }

  public String getURLStringFromLocation(String location) {
    return _name + ":" + location;
  }

  public URL newURL(String location) throws MalformedURLException {
    // java.net.URL throws MalformedURLException here when no stream handler is known for this
    // protocol's name.
    return new URL(getURLStringFromLocation(location));
  }

  /**
   * A String is joined to a non-empty path with one slash ("/a" and "b" give "/a/b"); each array
   * element gets its own leading slash ("/a" and {"b","c"} give "/a/b/c"). With an empty path a
   * String is appended bare ("b") while an array still starts with a slash ("/b/c"); any other
   * type throws ClassCastException.
   */
  protected void addToPath(StringBuffer buf, String path, Object obj)
      throws MalformedURLException {
    if (path.length() > 0) {
      buf.append(path);
      if (obj instanceof String) {
        buf.append('/');
      }
    }
    if (obj instanceof String) {
      buf.append((String)obj);
    }
		else {
      String[] comps = (String[])obj;
      for (int i = 0; i < comps.length; i++) {
        buf.append('/');
        buf.append(comps[i]);
      }
    }
  }

  private URL newURL(URL src, Object obj) throws MalformedURLException {
    StringBuffer buf = new StringBuffer();
    String query = src.getQuery();
    String ref = src.getRef();
    buf.append("//");
    buf.append(src.getAuthority());
    addToPath(buf, src.getPath(), obj);
    buf.append((query != null) ? ("?" + query) : "");
    buf.append((ref != null) ? ("#" + ref) : "");
    return newURL(buf.toString());
  }

  public URL newURL(URL src, String[] path) throws MalformedURLException {
    // The cast to Object picks the private overload; without it this call would pick this method
    // again and recurse without end.
    return newURL(src, (Object)path);
  }

  public URL newURL(URL src, String relative) throws MalformedURLException {
    return newURL(src, (Object)relative);
  }

  // ********************************************************************

  public boolean needsURLParsing() {
    // Defaults to false, and parse below refuses by throwing ProtocolException rather than
    // JradException.
    return false;
  }

  public ProtocolName parse(String name) throws ProtocolException {
    throw new ProtocolException("operation not supported");
  }

  /**
   * <p>Stop pending operations on the connection to the given host and
   * port.  Not supported by default.</p>
   *
   * @exception JradException if this operation is not supported
   */
  public void abortConnection(String host, int port) throws JradException {
    throw new JradException("operation not supported");
  }

  /**
   * <p>Flush cached data for the connection to the given host and port.
   * Not supported by default.</p>
   *
   * @exception JradException if this operation is not supported
   */
  public void flushConnection(String host, int port) throws JradException {
    throw new JradException("operation not supported");
  }

  protected void failQueriesOrRef(URL name) throws JradException {
    // The query is checked before the fragment, so a URL that has both is reported for its query.
    if (name.getQuery() != null) {
      throw new JradException("queries not supported for the '"
                              + this.getName()
                              + "' protocol: '" + name.toString()
                              + "'");
    }
    if (name.getRef() != null) {
      throw new JradException("reference not supported for the '"
                              + this.getName()
                              + "' protocol: '" + name.toString()
                              + "'");
    }
  }

  protected Element checkElement(Node n, boolean expect) throws JradException {
    // With a text node, expect false and the default setting, the result is null; with expect
    // true, any non-element node throws.
    if (n.getNodeType() == Node.ELEMENT_NODE) {
      return (Element)n;
    }
    else if (!expect && _ignoreElements) {
      return null;
    }
    else {
      throw new JradException("Node is not an element");
    }
  }

  protected JradException newJradException(Exception ex) {
    JradException e = new JradException();
    ExceptionChaining.initCause(e, ex);
    return e;
  }

  protected JradException newJradException(String str, Exception ex) {
    JradException e = new JradException(str);
    ExceptionChaining.initCause(e, ex);
    return e;
  }

  protected JradException newJradException(String str, URL name, Exception ex) {
    String s = str + ": '" + name.toString() + "'";
    JradException e = new JradException(s);
    ExceptionChaining.initCause(e, ex);
    return e;
  }

  // ********************************************************************

  /**
   * <p>The name of the transport protocol to use for implementing this
   * protocol.  By default, the transport protocol is the same as this
   * protocol.</p>
   */
  protected String getTransport() {
    return (_transport != null) ? _transport : this._name;
  }

  protected void setTransport(String transport) {
    this._transport = transport;
  }

  protected String newTransportURLString(String authority, String path) {
    return getTransport() + "://" + authority + path;
  }

  /**
   * <p>Construct a URL from the transport protocol, the given authority
   * and the given path.</p>
   */
  protected URL newTransportURL(String authority, String path) throws JradException {
    try {
      return new URL(newTransportURLString(authority, path));
    }
    catch (Exception ex) {
      // Any failure, including MalformedURLException, becomes a JradException with no message and
      // the original as cause.
      throw newJradException(ex);
    }
  }

  // =============================================================================

  public ProtocolConnectionForGet doGet(URL resource) throws JradException {
    // Default for the connection factories: a protocol that does not override them gives callers a
    // JradException rather than a null connection.
    throw new JradException("operation not supported");
  }

  public ProtocolConnectionForPost doPost(URL resource) throws JradException {
    throw new JradException("operation not supported");
  }

  public ProtocolConnectionForPut doPut(URL resource) throws JradException {
    throw new JradException("operation not supported");
  }

  /**
   * Every unsupported operation uses the same message, so the exception alone does not tell which
   * operation was called.
   */
  public Node get(URL resource, Hashtable properties, DocumentBuilder docBuilder, Node cached, long timestamp) throws JradException {
    throw new JradException("operation not supported");
  }

  public void post(URL resource, Node node, Node[] postReturn, Hashtable properties, DocumentBuilder docBuilder)
      throws JradException {
    throw new JradException("operation not supported");
  }

  public void put(URL resource, Node node, Hashtable properties) throws JradException {
    throw new JradException("operation not supported");
  }

  public void remove(URL resource, Hashtable properties) throws JradException {
    throw new JradException("operation not supported");
  }

  public Node getAttributes(URL resource, Hashtable properties, DocumentBuilder docBuilder, Node cached, long timestamp) throws JradException {
    throw new JradException("operation not supported");
  }

  public void setAttributes(URL resource, Hashtable attributes, Hashtable properties) throws JradException {
    throw new JradException("operation not supported");
  }

  // *******************************************************************

  public Element getChild(URL resource, String tagName, String attrName,
                          String attrValue, Hashtable properties,
                          DocumentBuilder docBuilder, Node cached, long timestamp)
      throws JradException {
    // None of these defaults reads its arguments, so null arguments still end in the same
    // JradException.
    throw new JradException("operation not supported");
  }

  public void addChild(URL resource, Element element, Hashtable properties)
      throws JradException {
    throw new JradException("operation not supported");
  }

  public void removeChild(URL resource, String tagName, String attrName,
                          String attrValue, Hashtable properties) throws JradException {
    throw new JradException("operation not supported");
  }

  public void replaceChild(URL resource, Element element, String tagName, String attrName,
                           String attrValue, Hashtable properties)
      throws JradException {
    throw new JradException("operation not supported");
  }

  public void setChildAttributes(URL resource, String tagName, String attrName,
                                 String attrValue, Hashtable attributes, Hashtable properties)
      throws JradException {
    throw new JradException("operation not supported");
  }

  // *******************************************************************

  public Element getChildren(URL resource, String attrName, Hashtable properties,
                             DocumentBuilder docBuilder, Element cached, long timestamp)
      throws JradException {
    // Child-list and view operations default the same way; a subclass must override each one it
    // supports, since none calls another.
    throw new JradException("operation not supported");
  }

  public Element getView(URL resource, String path, String attrName,
                         Hashtable properties, DocumentBuilder docBuilder,
                         Element cached, long timestamp) throws JradException {
    throw new JradException("operation not supported");
  }

  public void putView(URL resource, Element element, String path,
                      String attrName, Hashtable properties) throws JradException {
    throw new JradException("operation not supported");
  }

  public void removeView(URL resource, String path, String attrName,
                         Hashtable properties) throws JradException {
    throw new JradException("operation not supported");
  }

  public void addChildToView(URL resource, Element element, String path,
                             String attrName, Hashtable properties) throws JradException {
    throw new JradException("operation not supported");
  }

  public void removeChildFromView(URL resource, String path, String tagName,
                                  String attrName, String attrValue, Hashtable properties)
      throws JradException {
    throw new JradException("operation not supported");
  }

  public void replaceChildInView(URL resource, Element element, String path,
                                 String tagName, String attrName, String attrValue, Hashtable properties)
      throws JradException {
    throw new JradException("operation not supported");
  }
}

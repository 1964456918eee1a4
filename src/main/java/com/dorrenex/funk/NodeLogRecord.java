package com.dorrenex.funk;

import com.dorroto.logging.Level;
import com.dorroto.logging.LogRecord;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Log record carrying a DOM node, extra info, attributes and a last flag that ConsoleFormatter
 * reads.
 */
public class NodeLogRecord extends LogRecord {
  private Node node;
  private Object info;
  private Throwable trace;
  private boolean last;
  private Map attributes;

  public NodeLogRecord(Level l, String m, Object info, Node node, Throwable t,
      Map attributes, boolean last) {
    super(l, m);
    this.node = node;
    this.attributes = attributes;
    this.info = info;
    // Captures the stack where the record is built, separate from any thrown exception.
    trace = new RuntimeException();
    this.last = last;
    // A null t leaves LogRecord's thrown value as it is.
    if (t != null) {
      setThrown(t);
    }
  }

  public NodeLogRecord(Level l, String m, Object info, Node node, Throwable t,
      Map attributes) {
    // The shorter constructors default last to false and attributes, thrown, node and info to
    // null.
    this(l, m, info, node, t, attributes, false);
  }

  public NodeLogRecord(Level l, String m, Object info, Node node, Throwable t) {
    this(l, m, info, node, t, null);
  }

  public NodeLogRecord(Level l, String m, Object info, Node node) {
    this(l, m, info, node, null);
  }

  public NodeLogRecord(Level l, String m, Object info) {
    this(l, m, info, null);
  }

  public NodeLogRecord(Level l, String m) {
    this(l, m, null);
  }

  public Node getNode() {
    return node;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  /**
   * Additional information that may be useful.
   */
  public Object getInfo() {
    return info;
  }

  /**
   * Additional information that may be useful.
   */
  public void setInfo(Object info) {
    this.info = info;
  }

  public Throwable getTrace() {
    return trace;
  }

  public void setTrace(Throwable trace) {
    this.trace = trace;
  }

  /**
   * Attributes such as line numbers. Used by ConsoleFormatter().
   */
  public Map getAttributes() {
    return attributes;
  }

  /**
   * Attributes such as line numbers. Used by ConsoleFormatter().
   */
  public void setAttributes(Map attributes) {
    this.attributes = attributes;
  }

  /**
   * If an exception has multiple LogRecords generated we want the Formatter to print only the last one. But if we
   * relied on the LogRecord.getThrown() method to test what to print then we would not find the exception. Here we add
   * extra Knowledge to the Record itself that we can use to see if this LogRecord is the last one generated for this
   * exception.
   */
  public boolean isLast() {
    return last;
  }

  /**
   * Is this Record the last LogRecord generated for an exception?
   */
  public void setLast(boolean last) {
    this.last = last;
  }
}

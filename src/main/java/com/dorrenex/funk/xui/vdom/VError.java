/*
 * Holds one reported warning or error: its type string, the node concerned, an exception, the
 * message, and whether it is a warning.
 */
package com.dorrenex.funk.xui.vdom;

import org.w3c.dom.Node;

public class VError {

  public String type;
  public Node node;
  public Exception exception;
  public String message;
  public boolean isWarning;

  VError(String type, Node node, Exception exception, String message, boolean isWarning) {
    this.type = type;
    this.node = node;
    this.exception = exception;
    this.message = message;
    this.isWarning = isWarning;
  }
}

package com.dorrenex.jrad.protocol;

/**
 * The state of the component tag parser.  
 */
class ComponentParseState
{
  /** The local name (within its namespace) of the current start tag. */
  String localName;
  
  /** The local name (within its namespace) of the current attribute. */ 
  String attrName;
  
  /** The value of the current attribute. */
  String attrValue;
  
  /** Set to <code>true</code> if a previous error was encountered. */
  boolean error;
}

package com.dorroto.dom;

/**
 * Represents an object interested in information from a parent node containing deferred 
 * children.
 */
public interface ChildListener {
  public void notifyThrowable(Throwable th);
  /**
   * first and last are inclusive indexes of the affected children.
   */
  public void notifyAddChildren(int first, int last);
  public void notifyRemoveChildren(int first, int last);
}

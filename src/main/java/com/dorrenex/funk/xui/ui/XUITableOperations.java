/*
 * Declares the row operations a table supplies, with rows addressed either by integer position or
 * by DOM Element, and with table nodes passed as plain Object.
 */
package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface XUITableOperations {

	public void insertBefore(int position,int where);

	public int insertRow(Object tableNode);

	public void removeRow();
	public Node removeRow(int position);

	public Element transferRow(Object fromTree, Element to);
	public Element modifyRow(Object tableNode);
  /**
   * @return the element for the row
   */
  public Element getRow();
}

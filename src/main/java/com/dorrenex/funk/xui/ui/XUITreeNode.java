/*
 * Wraps a user object in a tree node that displays the separate name given at construction.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.tree.DefaultMutableTreeNode;

public class XUITreeNode extends DefaultMutableTreeNode {

	private String name;

	public XUITreeNode(Object obj,String name) {

		super(obj);
		this.name=name;

	}

	public String toString() {
		return name;
	}

}

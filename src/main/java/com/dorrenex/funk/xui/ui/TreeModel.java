/*
 * Swing default tree model created with a null root node.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.tree.DefaultTreeModel;

public class TreeModel extends DefaultTreeModel
{
	public TreeModel() {
		super(null);
	}
}

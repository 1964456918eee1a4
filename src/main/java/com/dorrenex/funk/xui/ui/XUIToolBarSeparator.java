/*
 * Creates a toolbar separator whose maximum size setter sets the separator size instead.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Dimension;

import javax.swing.JToolBar;

public class XUIToolBarSeparator extends JToolBar.Separator {

	public void setMaximumSize(Dimension d) {
		setSeparatorSize(d);
	}

}

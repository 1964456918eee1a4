/*
 * Read-only, unfocusable, word-wrapping text area with label colours, font and border, so it acts
 * as a multi-line label. A bounds change that alters its preferred height sets a flag, and
 * needsRepacking reports and clears that flag after invalidating the component.
 */
package com.dorrenex.funk.xui.ui;

import javax.swing.JTextArea;
import javax.swing.LookAndFeel;

public class XUILineWrappingLabel extends JTextArea implements NeedsRepacking {
	boolean needsRepacking = false;


	public XUILineWrappingLabel() {
		super();
		setFocusable(false);
		setWrapStyleWord(true);
		setEditable(false);
		setLineWrap(true);
	}

	public boolean needsRepacking() {
		if (needsRepacking) {
			invalidate();
			needsRepacking = false;
			return true;
		}

		return false;
	}

	/**
	 * Preferred height depends on width once wrapping is on: narrowing from 300 to 150 px can
	 * double the line count, so the heights before and after are compared.
	 */
	public void setBounds(int x, int y, int w, int h) {
		int oldPreferredHeight = getPreferredSize().height;

		super.setBounds(x, y, w, h);

		if (getPreferredSize().height != oldPreferredHeight) {
			needsRepacking = true;
		}
	}

	public void updateUI() {
		super.updateUI();

		LookAndFeel.installColorsAndFont(this, "Label.background", "Label.foreground", "Label.font");
		LookAndFeel.installBorder(this, "Label.border");
	}
}

/*
 * Acts as a plain document with an optional length limit: once setMaxChars is called, any
 * insertion that would push the length past the limit is dropped with a beep.
 */
package com.dorrenex.funk.xui.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class XUITextFieldDocument extends PlainDocument {

	private boolean checkForMaxChars = false;
	private int max;

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		
		if (checkForMaxChars) {
			// For example, with a max of 5 and a length of 4, inserting "ab" gives 6, so the whole
			// string is rejected rather than truncated.
			if (getLength() + str.length() > max) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		}

		super.insertString(offs, str, a);

	}

	public void setMaxChars(int i) {
		max = i;
		checkForMaxChars = true;
	}

	public int getMaxChars() {
		return max;
	}

}

package com.dorrenex.funk.xui.ui;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class XUILongTextField extends XUITextField {
	/** The maximum allowed value for the text field */
	private long max;

	private boolean checkForMax = false;

	public XUILongTextField() {
		super();
		setDocument(new XUILongDocument(this));
	}

	/** Custom document for XUITextField to disallow non-longs. */
	private static class XUILongDocument extends PlainDocument {
		private final XUILongTextField longTextField;

		private XUILongDocument(XUILongTextField longTextField) {
			this.longTextField = longTextField;
		}

		/**
		 * Each inserted chunk must decode as a long on its own, so pasting "12a" or typing a lone
		 * "-" is rejected. Long.decode also accepts hex such as "0x1F".
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (str.equals("")) {
				return;
			}

			try {
				Long.decode(str);
			}
			catch (NumberFormatException e) {
				// Only beep if panel is shown
				if (longTextField.isShowing()) {
					Toolkit.getDefaultToolkit().beep();
				}

				return;
			}

			super.insertString(offs, str, a);
		}
	}

	/** Sets the maximum allowed value for the text field */
	public void setMax(long max) {
		this.max = max;
		checkForMax = true;
	}

	/** Returns the maximum allowed value for the text field */
	public long getMax() {
		return max;
	}

	/**
	 * Runs only after setMax. On focus loss, a value above max, or text that is not a plain
	 * decimal long such as "0x1F", is replaced by max. Empty text is left as is.
	 */
	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);

		if (checkForMax) {
			if ((e.getID() == FocusEvent.FOCUS_LOST)) {

				if ( ! "".equals(getText())) {
					try {
						long value = Long.parseLong(getText());

						if (value > max) {
							setText("" + max);
						}
					}
					catch (Exception ex) {
						setText("" + max);
					}
				}
			}
		}
	}
}

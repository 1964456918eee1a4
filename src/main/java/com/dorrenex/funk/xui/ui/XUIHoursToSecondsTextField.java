package com.dorrenex.funk.xui.ui;

import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Hours are shown to the user and seconds are stored, through XUIHoursToSecondsConverter.
 */
public class XUIHoursToSecondsTextField
	extends XUITextField
{

	public XUIHoursToSecondsTextField()
	{
		super(new XUIHoursToSecondsConverter());
		// This resolves to the nested private document below, not the top-level
		// XUIHoursToSecondsDocument. The two apply the same rules.
		setDocument(new XUIHoursToSecondsDocument());
	}

	private class XUIHoursToSecondsDocument
		extends PlainDocument
	{
		/**
		 * The candidate text is the current text with str inserted at offs. Unparseable
		 * input is dropped without a message.
		 */
		public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException
		{
			if (str.equals(""))
				return;

			double suggestedNum = 0;

			/**
			 * Extract the string that the text field will have if this insertion
			 * is allowed.
			 */
			String suggestedString = new StringBuilder(getText(0, getLength())).insert(offs, str).toString();

			/**
			 * Check to see if the string we just constructed is a valid number.
			 */
			try
			{
				suggestedNum = Double.parseDouble(suggestedString);
			}
			catch(NumberFormatException e)
			{
				/**
				 * If it is not, only a leading "." is accepted, and it is
				 * inserted as "0.".
				 */
				if (!str.equals(".") || suggestedString.length() != 1)
					return;
				else
					str = "0.";
			}
		
			/**
			 * See if they specified the hours as hh.mmm
			 */
			StringTokenizer st = new StringTokenizer(suggestedString, ".");
			// Allow at most two digits before the dot, at most three after, and at most one dot.
			// "12.345" passes, while "123" and "1.2345" are rejected.
			boolean error = false;
			if (st.hasMoreTokens())
			{
				String temp = st.nextToken();
				if (temp.length() > 2)
				{
					error = true;
				}
				else if (st.hasMoreTokens())
				{
					temp = st.nextToken();
					if (temp.length() > 3)
						error = true;
					else if (st.hasMoreTokens())
						error = true;
				}
			}

			if (error)
			{
				// A format error shows a dialog and drops the insertion.
				XUIDialogOptionPane.createDialog("Hours format is hh.mmm", 0, -1, "Odyssey Server Administrator");
				return;
			}

			// When a lone "." was typed into empty text, str is now "0.".
			super.insertString(offs, str, a);
		}
	}
}

package com.dorrenex.funk.xui.ui;

import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that accepts hours in the format hh.mmm.
 * Use it like this:
 * 	field.setDocument(new XUIHoursToSecondsDocument());
 */
public class XUIHoursToSecondsDocument extends PlainDocument
{
	/**
	 * The candidate text is the current text with str inserted at offs. A candidate that
	 * fails to parse is dropped silently.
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
		String suggestedString = getText(0, offs) + str + getText(offs, getLength() - offs);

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

package com.dorrenex.funk.xui.ui;

import java.awt.Toolkit;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * An IP address parser.
 */
public class XUIIPDocument
	extends PlainDocument
{
	// Number of dots currently in the text
	private int dot = 0;

	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	{
		String currentText = getText(0, getLength());
		boolean error = false;

		if (str.equals(""))
			return;

		/**
		 * Intercept dots entered by the user and reject anything not in one of the formats:
		 *
		 * [0-255].[0-255].[0-255].[0-255]
		 * [0-255]
		 * [0-255].
		 * [0-255].[0-255]
		 * [0-255].[0-255].
		 * [0-255].[0-255].[0-255]
		 *
		 * In other words, valid strings would be
		 *
		 * 1
		 * 1.
		 * 1.2
		 * 1.2.
		 * 1.2.3
		 * 1.2.3.
		 * 1.2.3.4
		 */
		 if (getLength() + str.length() > 15)
		 {
			error = true;
		}
		else
		{
			try
			{
				// Integer.decode also accepts signs and hex prefixes such as "0x1F". Anything that
				// fails to decode goes to the catch below.
				Integer.decode(str);

				// Before we set the string lets see if we can just
				// set the substring that has changed or if this is
				// the end of this section of the IP address.
				// If it is the end of the section of the address we
				// need to use the checkIPAddress method to
				// correct the address, e.g. 555 becomes 255.
				int start = currentText.substring(0,offs).lastIndexOf(".");
				// start is the first character of the part containing offs, and lastDot is where
				// that part ends after the insertion.
				int lastDot = getLength()+str.length();
				if (start ==-1)
				{
					start = 0;
			 	}
				else
				{
					start++;
			 	}
				if (offs < getLength())
				{
					int tempLastDot = currentText.substring(offs,currentText.length()).indexOf(".");
					if (tempLastDot != -1)
					{
						lastDot = tempLastDot+offs+str.length();
				 	}
			 	}
			 	int numCounter = lastDot-start;
			 	// Once a part reaches three characters, the whole text is rebuilt by
			 	// checkIPAddress. For example, "1.55" plus "5" becomes "1.255.". If any part fails
			 	// to parse, nothing is inserted and there is no beep.
			 	if (numCounter >= 3)
			 	{
				 	// need to extract IP address and check it
					checkIPAddress(offs, str, a);
				 	return;
			 	}
			}
			catch(NumberFormatException e)
			{
				error = true;
				// A dot is accepted while there are fewer than three;
				// a single space is accepted as well.
				if (str.equals(".") && (dot < 3))
				{
					// The dot count is recomputed by checkIPAddress, which also rewrites the text.
					error = false;
					dot++;
					// need to extract IP address and check it
					checkIPAddress(offs, str, a);
					return;
			 	}
				else if (str.equals(" "))
				{
					// A single space is inserted as is.
					error = false;
				}
				else if (str.length() >= 7)
				{
					// Could be a paste
					//try to go through entire string and decide if valid
					if (checkIPAddress(offs, str, a, true))
					{
						error = false;
					}
				}
			}
		}

		if (error)
		{
			Toolkit.getDefaultToolkit().beep();
		}
		else
		{
			super.insertString(offs, str, a);
		}
	}

	public void remove(int offs,
                   int len)
			throws BadLocationException
	{
		// Need to check whether the user is removing a . from the string
		// and therefore lowering the dot count.
		String currentText = getText(0, getLength());
		String removed = "";
		if (offs < currentText.length())
		{
			removed = currentText.substring(offs,offs+len);
		}
		int dotIndex = removed.indexOf(".",0);
		int counter = 0;
		while (dotIndex != -1)
		{
			counter++;
			dotIndex = removed.indexOf(".",dotIndex+1);
		}
		// Every dot in the removed span lowers the count.
		dot-=counter;
		super.remove(offs,len);
	}

	public boolean checkIPAddress(int offs, String str, AttributeSet a)
		throws BadLocationException
	{
		return checkIPAddress(offs, str, a, false);
	}

	/**
	 * With finalCheck, the text is only validated, succeeding only for exactly four parts. Without
	 * it, the text is rewritten with parts clamped to 255. The super calls bypass this class's
	 * insert and remove checks.
	 */
	public boolean checkIPAddress(int offs, String str, AttributeSet a, boolean finalCheck)
		throws BadLocationException
	{
		String text = getText(0, getLength());
		String currentText = "";
		// If offs is past the end, the merged text stays empty.
		if (getLength() >= offs)
		{
			currentText = text.substring(0,offs);
			currentText += str + text.substring(offs,getLength());
		}

		// Step through and try to make IP from string
		StringTokenizer st = new StringTokenizer(currentText, ".");
		String ipAddress = "";

		int token = 0;
		int ip;
		// reset our dot count as we are going to parse
		// the whole string
		dot = 0;
		while (st.hasMoreTokens())
		{
			String ipStr = st.nextToken();
			token++;
			try
			{
				// Spaces around a part are ignored.
				ip = Integer.parseInt(ipStr.trim());
			}
			catch(NumberFormatException e)
			{
				return false;
			}

			// An over-range part is clamped rather than rejected, so 555 becomes 255.
			if (ip > 255)
			{
				// Max IP address
				ip = 255;
			}

			ipAddress += ip;
			// A dot follows each of the first three parts, so a rebuilt "1.2" reads "1.2.".
			if (token < 4)
			{
				dot++;
				ipAddress += ".";
			}
		}

		if (finalCheck)
		{
			if (token == 4)
			{
				// current string is valid IP address
				return true;
			}
		}
		else
		{
			super.remove(0,getLength());
			super.insertString(0, ipAddress, a);
			return true;
		}

		return false;
	}
}

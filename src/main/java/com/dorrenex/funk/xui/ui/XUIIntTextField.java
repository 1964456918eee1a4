package com.dorrenex.funk.xui.ui;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * If the user tries to enter anything but integers, the document will
 * disallow the insertion of the garbage characters. In addition, the
 * setMax(int) method may be used to provide an upper limit on the
 * value allowed into the customization field.
 */

public class XUIIntTextField
	extends XUITextField
{
	private int max;
	private boolean checkForMax = false;
	
    public XUIIntTextField()
    {
    	setDocument(new XUIIntDocument());
    }

    private class XUIIntDocument
		extends PlainDocument
	{
        /**
         * Each inserted string must decode on its own, so "12a" is refused but a pasted "0x10" is
         * accepted. A lone "-" fails and cannot be typed.
         */
        public void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException
        {
			if (str.equals(""))
				return;

            try
            {
                Integer.decode(str);
            }
			catch (NumberFormatException e)
			{
				// The beep happens only while the field is on screen.
				if (XUIIntTextField.this.isShowing())
					Toolkit.getDefaultToolkit().beep();
				return;
			}
			super.insertString(offs, str, a);
		}
	}

	/**
	* By default there is no max, so we must manually set the max if there is one. 
	*/
	public void setMax(int max)
	{
		// The maximum is enforced only on focus loss, and there is no lower bound.
		this.max = max;
		checkForMax = true;
	}
	
	public int getMax()
	{
		return max;
	}

	protected void processFocusEvent(FocusEvent e)
	{
		super.processFocusEvent(e);
		if (checkForMax)
		{
			// Empty text is left alone. With max 100, "250" becomes "100".
			if (e.getID() == FocusEvent.FOCUS_LOST)
			{
				if (!"".equals(getText()))
				{
					try
					{
						// Text that decoded on entry but does not parse here, such as "0x10" or a
						// value beyond int range, is also replaced by max.
						int value = Integer.parseInt(getText());
						if (value > max)
							setText(""+max);
					}
					catch (Exception ex)
					{
						setText(""+max);
					}
				}
			}
		}
	}
}

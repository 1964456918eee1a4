/*
 * Resolves the host name or address typed in an XUITextField, and writes the numeric address back
 * if it differs.
 */
package com.dorrenex.funk.xui.ui;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

public class XUIIPAddressInputVerifier extends InputVerifier
{
	public boolean verify(JComponent input)
	{
		XUITextField textField = ((XUITextField) input);
		String addressToVerify = textField.getText().trim();
		String address;

		if (addressToVerify.equals(""))
			return true;

		try
		{
			InetAddress ipAddress = InetAddress.getByName(addressToVerify);
			address = ipAddress.toString();

			/** toString() gives "hostname/address"; keep only the address part **/
			address = address.substring(address.lastIndexOf('/')+1);

			if (!address.equals(addressToVerify))
				textField.setText(address);
		}
		catch (UnknownHostException e)
		{
			XUIDialogOptionPane.createDialog("Unable to resolve hostname '" + addressToVerify + "'.", 0, -1, "Error", textField.getRootPane());
		}
		catch (SecurityException e)
		{
			XUIDialogOptionPane.createDialog("Unable to resolve hostname. Please enter an IP address.", 0, -1, "Error", textField.getRootPane());
		}

		// Failures only show a dialog; true is returned on every path, so focus is never held.
		return true;
	}
}

/*
 * A text field whose document limits typing to IPv4 form and whose verifier resolves names; any
 * colon counts as IPv6.
 */
package com.dorrenex.funk.xui.ui;

public class XUIIPTextField extends XUITextField
{
	public XUIIPTextField()
	{
		setInputVerifier(new XUIIPAddressInputVerifier());
		setDocument(new XUIIPDocument());
	}

	public boolean isIPv6Address()
	{
		if (getText().indexOf(":") == -1)
			return false;
		else
			return true;
	}
}

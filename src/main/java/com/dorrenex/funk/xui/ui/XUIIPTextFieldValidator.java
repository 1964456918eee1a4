package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.XUI;

import java.net.InetAddress;

import org.w3c.dom.Element;

/**
 * This class implements a special validity object for IP address text fields.
 */
public class XUIIPTextFieldValidator extends XUIValidityObject
{

	/**
	 * Validator class for IP address text fields
	 */
	public XUIIPTextFieldValidator(Element element, boolean checkValidityAlways)
	{
		super(element, checkValidityAlways);
	}

	/**
	 * An empty text is invalid. Any text that getByName accepts is valid, host names included, and
	 * any exception makes it invalid.
	 */
	public boolean checkValidity(Element element)
	{
		String text = element.getAttribute("Text");
		Element properties = XUI.getChildElement(element, "properties");
		
		// The properties child's Text, when present, overrides the element's own Text.
		if (properties != null)
			text = properties.getAttribute("Text");

		if (text.equals(""))
			return false;

		try
		{
			InetAddress.getByName(text.trim());
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
}

package com.dorrenex.funk.xui.ui;

import com.dorroto.logging.Level;
import com.dorrenex.funk.xui.XUI;
import com.dorrenex.funk.xui.beandom.Bridge;
import com.dorrenex.funk.xui.beandom.Bridgeable;

import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;

/**
 * Extension of ImageIcon that finds the path to the specified image
 */
public class XUIImageIcon
	extends ImageIcon
	implements Bridgeable
{
	private Element element;
		
	/**
	 * setBridge must run before setImageSource, because a missing image is logged against this
	 * element.
	 */
	public void setBridge(Bridge bridge)
	{
		element = bridge.getDOMElement();
	}
		
	/**
	 * The path is a class loader resource name, relative to the classpath root.
	 */
	public void setImageSource(String imageSource)
	{
		// Resolve the image through the class loader
		URL imageURL = getClass().getClassLoader().getResource(imageSource);
		
		// A missing image is logged at INFO and the current image is kept.
		if (imageURL == null)
		{
			XUI xui = XUI.getXUI(element);
			xui.logn(Level.INFO, "Icon '" + imageSource + "' was not found", null, element, "BAD_ICON_PATH_LOG_INFO");
		}
		else
			setImage(Toolkit.getDefaultToolkit().getImage(imageURL));
	}
}

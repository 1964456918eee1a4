/*
 * Turns a classpath resource name into an ImageIcon loaded through this class's class loader, or
 * null when no such resource exists.
 */
package com.dorrenex.funk.xui.ui;

import java.net.URL;

import javax.swing.ImageIcon;

public class XUIStringToIconConverter implements XUIConverter {
	public Object convertFrom(String imageSource) {
		URL imageURL = getClass().getClassLoader().getResource(imageSource);
		if (imageURL == null) {
			return null;
		} else {
			return new ImageIcon(imageURL);
		}
	}
	public String convertTo(Object icon) {
		return null;
	}
}

package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

/**
 * The XUILazyComponent interface is used to allow creation of a component solely from an xml
 * file. It must subclass the component being displayed, into a custom component that can
 * then be exported to other xml files.
 **/
public interface XUILazyComponent
{
	/**
	 * Returns the element from which the component is built.
	 */
	public Element loadLazyComponent();
}

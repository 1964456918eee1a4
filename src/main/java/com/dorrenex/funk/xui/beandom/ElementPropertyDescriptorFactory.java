package com.dorrenex.funk.xui.beandom;

import org.w3c.dom.Element;

/**
 * Interface for factories creating DOMProperty objects.
 *
 * @see DOMElementPropertyDescriptor
 */
public interface ElementPropertyDescriptorFactory {
	/**
	 * Returns a property for the given element.
	 */
	public DOMElementPropertyDescriptor newPropertyDescriptor(DOMBridge bridge,Element element);
}

/*
 * Creates the property descriptor for one attribute of a bridged element.
 */
package com.dorrenex.funk.xui.beandom;

import org.w3c.dom.Attr;

public interface AttributePropertyDescriptorFactory {
		DOMAttrPropertyDescriptor newPropertyDescriptor(DOMBridge bridge, Attr attr);
}

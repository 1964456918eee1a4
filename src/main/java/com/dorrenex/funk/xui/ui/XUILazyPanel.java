/*
 * Panel whose lazy content load goes to XUILazyComponentLoader with the panel's own bridge.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.beandom.DOMBridge;

import org.w3c.dom.Element;

public class XUILazyPanel extends XUIBasePanel implements XUILazyComponent {
	public Element loadLazyComponent() {
		return XUILazyComponentLoader.loadLazyComponent((DOMBridge)getBridge());
	}
}

/*
 * Contract for components bound to a replaceable model element that can be marked refreshable.
 */
package com.dorrenex.funk.xui.ui;

import org.w3c.dom.Element;

public interface XUIModelComponent {
	public boolean isRefreshable();
	public Element getModel();
	public void setModel(Element model);
	public void setRefreshable(boolean refreshable);
}

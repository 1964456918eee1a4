/*
 * Contract for components whose models are loaded on demand and may fail with ModelException.
 */
package com.dorrenex.funk.xui.ui;

import com.dorrenex.funk.xui.ModelException;

public interface XUILazyModels {
	public void loadLazyModels() throws ModelException;
}

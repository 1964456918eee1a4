package com.dorrenex.funk.xui.ui;

import java.awt.Component;

/**
 * Gives the component that dialogs about an operation are shown over.
 */
public interface ParentComponentSource {
	Component getParentComponent();
}

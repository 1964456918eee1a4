package com.dorrenex.funk.xui.ui;

/**
 * A component whose preferred size may have changed since its window was packed.
 */
public interface NeedsRepacking {
	boolean needsRepacking();
}

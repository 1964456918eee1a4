package com.dorrenex.funk.xui.beandom;

// Implemented by objects that are told which bridge they belong to.
public interface Bridgeable
{
	/**
	 * Called by Bridge.setObject when the bridged object implements this interface.
	 */
	void setBridge(Bridge bridge);
}

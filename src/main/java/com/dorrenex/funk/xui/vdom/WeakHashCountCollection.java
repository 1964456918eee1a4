/*
 * Counting collection backed by a WeakHashMap, so entries drop once keys become unreachable.
 */
package com.dorrenex.funk.xui.vdom;

import java.util.Map;
import java.util.WeakHashMap;

final class WeakHashCountCollection extends HashCountCollection
{
	protected Map	makeMap()
	{ 
		return new WeakHashMap(); 
	}
}

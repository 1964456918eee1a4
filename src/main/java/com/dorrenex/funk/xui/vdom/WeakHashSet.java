/*
 * makeMap supplies a WeakHashMap; equals, hashCode and removeAll delegate to the key set of
 * getMap(), so elements can disappear once unreachable elsewhere.
 */
package com.dorrenex.funk.xui.vdom;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

class WeakHashSet extends MapCollection implements Set
{
	protected Map	makeMap()
	{ 
		return new WeakHashMap(); 
	}

	public boolean equals( Object o )
	{
		return getMap().keySet().equals( o );
	}

	public int hashCode()
	{
		return getMap().keySet().hashCode();
	}

	public boolean removeAll( Collection collection )
	{
		return getMap().keySet().removeAll( collection );
	}
}

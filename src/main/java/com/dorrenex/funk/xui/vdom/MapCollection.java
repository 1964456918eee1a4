package com.dorrenex.funk.xui.vdom;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;

/**
 * Class <code>MapCollection</code> is an implementation of the
 * <code>Collection</code> interface backed by the keys of a map supplied by
 * <code>makeMap</code>.
 */

abstract class MapCollection extends AbstractCollection {
	/** A dummy object */

	static private final Object DUMMY = new Object();

	/** The map */

	private final Map map;

	/* Protected *************************************************************/

	protected Map getMap() {
		return map;
	}

	abstract protected Map makeMap();

	/* Constructors **********************************************************/

	/** constructor */

	MapCollection() {
		// makeMap runs inside this constructor, before any subclass constructor body, so an
		// override must not depend on subclass fields.
		this.map = makeMap();
	}

	/* Collection ************************************************************/

	public boolean add(final Object o) {
		// Every stored value is DUMMY, so put returns null only for a key that was not present;
		// that makes the result true exactly for new elements.
		return map.put(o, DUMMY) == null;
	}

	public void clear() {
		map.clear();
	}

	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public Iterator iterator() {
		return map.keySet().iterator();
	}

	public boolean remove(Object o) {
		// A present key always maps to DUMMY, so this is true exactly when the key was present.
		return map.remove(o) == DUMMY;
	}

	public int size() {
		return map.size();
	}
}

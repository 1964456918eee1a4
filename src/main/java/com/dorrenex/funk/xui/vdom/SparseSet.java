package com.dorrenex.funk.xui.vdom;

import java.util.AbstractSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Class <code>SparseSet</code> is an implementation of <code>Set</code> that
 * is targeted toward storing the same pointer into many <code>HashSet</code>
 * objects.
 */

public class SparseSet extends AbstractSet {
	/** a run-time abstract closure base-class */

	public abstract static class EnumerationClosure {
		/**
		 * Receives each member node found by enumerate, one call per member.
		 */
		public abstract void perform(Node node);
	}

	/** the root node */

	private Node root;

	/** the map */

	private Map map;

	/** the size of a SparseSet */

	private int size;

	/** simplified set that knows the owner, compared by identity */

	private static class SparseHashSet extends HashSet {
		private Node owner;

		SparseHashSet(final Node owner) {
			this.owner = owner;
		}

		public Node getOwner() {
			return owner;
		}

		/**
		 * Equality and hash go by identity because these sets are nested in each other and change
		 * contents; content-based hashes would shift while the sets are stored.
		 */
		public boolean equals(final Object obj) {
			return obj == this;
		}

		public int hashCode() {
			return System.identityHashCode(this);
		}
	}

	/* Private ***************************************************************/

	private Node getNodeParentOrOwner(final Node node) {
		// Propagation stops at root, so nodes above root never get entries.
		return (node == root) ? null : VDom.getNodeParentOrOwner(node);
	}
	
	/**
	 * Each member and each of its ancestors up to root has an entry. An entry holds a single
	 * member when only one lies below, or a set owned by that node with one value per branch. For
	 * example, with children A and B of root R, adding A gives A->A and R->A, and then adding B
	 * gives B->B and R->{A, B}.
	 */
	private void addSparse(final Node key, final Object oldValue,
			final Object newValue, final Object currentValue) {
		final Map map = this.map;

		if (currentValue == oldValue) {
			map.put(key, newValue);
			final Node parent = getNodeParentOrOwner(key);
			if (parent != null)
				addSparse(parent, oldValue, newValue, map.get(parent));
			return;
		}

		if (currentValue instanceof SparseHashSet) {
			final SparseHashSet sparseHashSet = (SparseHashSet) currentValue;

			// A set owned by this node only swaps the branch value and stops, because ancestors
			// point to the set itself, which is unchanged as an object.
			if (sparseHashSet.getOwner() == key) {
				if (oldValue != null)
					sparseHashSet.remove(oldValue);
				sparseHashSet.add(newValue);
				return;
			}
		}

		// Two distinct values meet here, so a new set owned by key replaces currentValue in every
		// ancestor that held it.
		final SparseHashSet sparseHashSet = new SparseHashSet(key);
		sparseHashSet.add(currentValue);
		sparseHashSet.add(newValue);
		map.put(key, sparseHashSet);

		final Node parent = getNodeParentOrOwner(key);
		if (parent != null)
			addSparse(parent, currentValue, sparseHashSet, map.get(parent));
	}

	private void removeSparse(final Node key, final Object oldValue,
			final Object newValue, final Object currentValue) {
		VDom.assertThat(currentValue != null);
		final Map map = this.map;

		// Mirrors addSparse. For example, removing B from R->{A, B} leaves {A}, which collapses to
		// R->A.
		if (currentValue == oldValue) {
			if (newValue == null)
				map.remove(key);
			else
				map.put(key, newValue);
			final Node parent = getNodeParentOrOwner(key);
			if (parent != null)
				removeSparse(parent, oldValue, newValue, map.get(parent));
			return;
		}

		if (currentValue instanceof SparseHashSet) {
			final Set set = (Set) currentValue;
			set.remove(oldValue);

			if (newValue != null)
				set.add(newValue);
			// A set can only shrink from two to one here; the single value replaces the set, and
			// the set is replaced by that value in the ancestors.
			if (set.size() == 1) {
				final Object single = set.iterator().next();
				map.put(key, single);
				final Node parent = getNodeParentOrOwner(key);
				if (parent != null)
					removeSparse(parent, set, single, map.get(parent));
			}
		}
	}

	private boolean containsSparse(final Object object,
			final Object currentValue) {
		// Only a direct match or a direct element counts. An entry present only for descendants
		// does not make the node a member.
		if (currentValue == null)
			return false;

		if (currentValue == object)
			return true;

		if (currentValue instanceof SparseHashSet) {
			final SparseHashSet sparseHashSet = (SparseHashSet) currentValue;
			if (sparseHashSet.contains(object))
				return true;
		}
		return false;
	}

	/* Protected *************************************************************/

	protected boolean isLowMemory() {
		// When a subclass returns true, a map emptied by remove is dropped and recreated on the
		// next add.
		return false;
	}

	/* Constructors **********************************************************/

	public SparseSet(final Node root) {
		super();
		VDom.assertThat(root != null);
		this.root = root;
	}

	/* Collection ************************************************************/

	public boolean add(Object object) {
		return add((Node) object);
	}

	public int size() {
		// Kept separately because the map also holds entries for ancestors that are not members.
		return size;
	}

	public Iterator iterator() {
		throw new UnsupportedOperationException();
	}

	public boolean remove(Object object) {
		return remove((Node) object);
	}

	/* Public ****************************************************************/

	public boolean containsSelfOrDescendant(final Node node) {
		final Map map = this.map;
		// Any entry means a member at node or somewhere below it.
		return (map == null) ? false : map.get(node) != null;
	}

	public boolean contains(Object object) {
		final Map map = this.map;
		return (map == null) ? false : containsSparse(object, map.get(object));
	}

	public boolean add(final Node node) {
		Map map = this.map;

		if (map == null) {
			map = new HashMap();
			this.map = map;
		}

		final Object oldValue = map.get(node);

		if (containsSparse(node, oldValue))
			return false;

		addSparse(node, null, node, oldValue);
		size++;
		return true;
	}

	public boolean remove(Node node) {
		final Map map = this.map;

		if (map == null)
			return false;

		final Object oldValue = map.get(node);

		if (containsSparse(node, oldValue)) {
			removeSparse(node, node, null, oldValue);

			if (isLowMemory() && map.size() == 0)
				this.map = null;
			size--;
			return true;
		}
		return false;
	}

	/**
	 * Performs a closure on each node held in <code>object</code>, skipping
	 * <code>forbiddenValue</code>.
	 * 
	 * @param object
	 *            A node or a nested set of nodes.
	 * @param forbiddenValue
	 *            The value to skip.
	 * @param enumerationClosure
	 *            The closure.
	 */

	private void enumerateSparse(final Object object, final Object forbiddenValue,
			final EnumerationClosure enumerationClosure) {
		// Skipping compares values by identity, so the forbidden subtree is skipped wherever its
		// value appears in the nesting. A forbidden node without an entry skips nothing.
		if (object == forbiddenValue)
			return;

		if (object instanceof SparseHashSet) {
			final SparseHashSet sparseHashSet = (SparseHashSet) object;
			final Iterator i = sparseHashSet.iterator();

			while (i.hasNext()) {
				final Object oneObject = i.next();
				enumerateSparse(oneObject, forbiddenValue, enumerationClosure);
			}
		}
		else {
			enumerationClosure.perform((Node) object);
		}
	}

	/**
	 * Enumerate members of this set of the descendants of <code>node</code>,
	 * except those of <code>forbiddenNode</code>.
	 */

	public void enumerate(final Node node, final Node forbiddenNode,
			final EnumerationClosure enumerationClosure) {
		final Map map = this.map;
		if (map == null)
			return;

		final Object currentObject = map.get(node);
		if (currentObject == null)
			return;

		final Object forbiddenValue = (forbiddenNode == null) ? null : map
				.get(forbiddenNode);

		enumerateSparse(currentObject, forbiddenValue, enumerationClosure);
	}

	/**
	 * Enumerate members of this set of the descendants of <code>node</code>.
	 */

	public void enumerate(final Node node,
			final EnumerationClosure enumerationClosure) {
		enumerate(node, null, enumerationClosure);
	}

	/**
	 * Detaches the members under <code>node</code> from its ancestors.
	 * 
	 * @param node
	 *            The node.
	 */

	void detach(final Node node) {
		final Map map = this.map;
		if (map == null)
			return;

		final Object oldValue = map.get(node);
		if (oldValue == null)
			return;

		// Only the ancestors forget this subtree. size and the entries at and below node stay as
		// they are.
		final Node parent = getNodeParentOrOwner(node);
		if (parent != null) {
			final Object parentValue = map.get(parent);
			if (parentValue != null)
				removeSparse(parent, oldValue, null, parentValue);
		}
	}

	/**
	 * Transfers denizens of this set that belong to subtree of
	 * <code>node</code> to <code>sparseSet</code>.
	 * 
	 * @param node
	 *            The root the subtree this way transferring.
	 * @param sparseSet
	 *            The set this way transferring to.
	 */

    public void transferSubTreeTo(final Node node,
        final SparseSet sparseSet)
	{
        transferSubTreeTo(node, sparseSet, null, null);
	}
	
	/**
	 * Transfers denizens of this set that belong to subtree of
	 * <code>nodeToken</code> to <code>otherSet</code>.
	 * 
	 * @param nodeToken
     * The root the subtree this way transferring.
     * @param otherSet
	 * The set this way transferring to.
	 * @param fromMap
	 * The optional map of nodes to values, entries are removed.
	 * @param toMap
	 * The optional parallel map to <code>fromMap</code>.
	 */

    public void transferSubTreeTo(final Node nodeToken, final SparseSet otherSet,
        final Map fromMap, final Map toMap)
	{
        final SparseSet otherSet0 = otherSet;

        // Members are added to otherSet first, and then otherSet is enumerated while removing from
        // this set, so this set is never changed during its own enumeration. When toMap is given,
        // fromMap must be given too.
        enumerate(nodeToken, new EnumerationClosure() {
            public void perform(final Node node) {
                otherSet0.add(node);

                if (toMap != null) {
                    toMap.put(node, fromMap.get(node));
                }
            }
        });

        // Every member of otherSet under nodeToken is removed from this set, including members
        // otherSet held before the transfer.
        otherSet.enumerate(nodeToken, new EnumerationClosure() {
            public void perform(final Node node) {
                SparseSet.this.remove(node);

                if (fromMap != null) {
                    fromMap.remove(node);
                }
            }
        });
    }

	/**
	 * Transfers a node to another set, not keeping it in the original set.
	 */

	void transfer(final Node node, final SparseSet otherSet) {
		VDom.assertThat(node != null);

		final Map fromMap = this.map;
		final Object transferredValue = fromMap.get(node);
		// Only node's own entry moves. The null value left behind reads as absent, and ancestor
		// entries and both sizes are untouched, as in detach. This set's map must already exist.
		fromMap.put(node, null);

		Map toMap = otherSet.map;
		if (toMap == null) {
			toMap = new HashMap();
			otherSet.map = toMap;
		}

		// otherSet must not already hold an entry for node.
		VDom.assertThat(toMap.get(node) == null);
		toMap.put(node, transferredValue);
	}
}

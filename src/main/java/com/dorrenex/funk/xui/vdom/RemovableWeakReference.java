package com.dorrenex.funk.xui.vdom;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A base abstract class for weak references that can be removed if detected to
 * be dead.
 */

abstract class RemovableWeakReference extends WeakReference {
	/** Remove this reference, which is also dead. */

	public abstract void remove();

    /** constructor */

	RemovableWeakReference(final Object referent,
			final ReferenceQueue referenceQueue) {
		// Once the referent is collected, this reference is enqueued on referenceQueue, where it
		// can be polled and removed.
		super(referent, referenceQueue);
	}
}

/*
 * Callback run by ReferenceQueue's daemon thread for each dequeued reference.
 */
package com.dorroto;

public interface Cleanup {

    public void cleanup();

}

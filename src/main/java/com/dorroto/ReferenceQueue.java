package com.dorroto;

/**
 * A global reference queue whose daemon thread calls cleanup() on every
 * reference removed from it; enqueued references must implement Cleanup.
 */
public class ReferenceQueue extends java.lang.ref.ReferenceQueue {

    public static final ReferenceQueue GLOBAL;

    static {
        GLOBAL = new ReferenceQueue();

        Thread thread = new Thread() {
            public void run() {
                for (;;) {
                    // A reference that isn't a Cleanup throws ClassCastException. It is printed
                    // like any other exception, and the loop keeps going.
                    try {
                        ((Cleanup)ReferenceQueue.GLOBAL.remove()).cleanup();
                    }
                    catch (Exception e) {
                        e.printStackTrace(System.err);
                    }
                }
            }
        };
        // As a daemon, this thread doesn't keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private ReferenceQueue() {
    }

}

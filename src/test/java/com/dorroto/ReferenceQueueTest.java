/*
 * Checks that ReferenceQueue.GLOBAL calls cleanup() on a reference that implements Cleanup once
 * its referent has been collected.
 */
package com.dorroto;

import static org.junit.Assert.*;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ReferenceQueueTest {

    static class Ref extends WeakReference implements Cleanup {
        /**
         * cleanup counts this latch down, so the test can wait for the queue's thread to act.
         */
        CountDownLatch cleaned = new CountDownLatch(1);

        Ref(Object referent) {
            super(referent, ReferenceQueue.GLOBAL);
        }

        public void cleanup() {
            cleaned.countDown();
        }
    }

    @Test(timeout = 20000)
    public void collectedReferenceIsCleanedUp() throws Exception {
        // A reference that is no Cleanup is reported on System.err; the queue's thread goes on.
        new WeakReference(new Object(), ReferenceQueue.GLOBAL).enqueue();
        Ref ref = new Ref(new Object());
        // The referent is reachable only through the weak reference, so gc is requested every 50
        // ms until cleanup runs; the test timeout bounds the loop.
        while (!ref.cleaned.await(50, TimeUnit.MILLISECONDS)) {
            System.gc();
        }
        // By the time cleanup has run, the referent is gone.
        assertNull(ref.get());
    }
}

package com.dorroto;

import static org.junit.Assert.*;

import java.util.concurrent.Semaphore;

import org.junit.Test;

public class CrossProcessLockTest {

    /** Stands for an operating system mutex. */
    static class SemaphoreLock extends CrossProcessLock {
        Semaphore mutex = new Semaphore(1);

        protected void lockImpl() {
            mutex.acquireUninterruptibly();
        }

        protected void unlockImpl() {
            mutex.release();
        }

        protected void disposeImpl() {
        }
    }

    @Test(timeout = 10000)
    public void secondHolderWaitsUntilUnlock() throws Exception {
        final SemaphoreLock lock = new SemaphoreLock();
        final boolean[] held = new boolean[1];
        lock.lock();
        assertSame(Thread.currentThread(), lock.getOwner());
        Thread second = new Thread() {
            public void run() {
                lock.lock();
                held[0] = lock.getOwner() == this;
                lock.unlock();
            }
        };
        second.start();
        second.join(200);
        assertTrue(second.isAlive());
        assertSame(Thread.currentThread(), lock.getOwner());
        lock.unlock();
        second.join();
        // unlock clears the owner before freeing the lock, so the second holder's lock() passes.
        assertTrue(held[0]);
        assertNull(lock.getOwner());
        lock.dispose();
    }

    @Test
    public void unlockingFreeLockFailsAssertion() {
        try {
            new SemaphoreLock().unlock();
            fail();
        }
        catch (AssertionException expected) {
        }
    }
}

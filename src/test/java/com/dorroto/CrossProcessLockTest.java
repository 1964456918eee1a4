/*
 * Tests Win32CrossProcessLock, a lock named by a key that shuts out both other threads and other
 * processes. One test blocks a second thread in this JVM. Another starts a second JVM that runs
 * this class's main with the same key and reads its output lines to see when it waits and when it
 * holds the lock. A third checks that unlocking a lock that is not held fails an assertion.
 */
package com.dorroto;

import static org.junit.Assert.*;

import com.dorroto.os.win32.Win32CrossProcessLock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class CrossProcessLockTest {

    /** A key of this run's own; its file goes when the run ends. */
    static final String KEY = "CrossProcessLockTest" + ProcessHandle.current().pid();
    static {
        new File(System.getProperty("java.io.tmpdir"), KEY + ".lock").deleteOnExit();
    }

    /**
     * The second process: takes the lock named args[0] as the program does on Windows, and says
     * when it waits and when it holds it.
     */
    public static void main(String[] args) {
        CrossProcessLock lock = CrossProcessLock.newInstance(args[0]);
        System.out.println("waiting");
        lock.lock();
        System.out.println("locked");
        lock.unlock();
        lock.dispose();
    }

    @Test(timeout = 10000)
    public void secondHolderWaitsUntilUnlock() throws Exception {
        final CrossProcessLock lock = new Win32CrossProcessLock(KEY);
        // A one-element array lets the anonymous thread store a result that the test reads after
        // join.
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
        // Still alive after 200 ms means the second thread is blocked in lock() while this thread
        // holds it.
        second.join(200);
        assertTrue(second.isAlive());
        assertSame(Thread.currentThread(), lock.getOwner());
        lock.unlock();
        // Unlocking lets the second thread through, and join waits until it has taken the lock and
        // released it.
        second.join();
        // unlock clears the owner before freeing the lock, so the second holder's lock() passes.
        assertTrue(held[0]);
        // After both unlocks, no thread owns the lock.
        assertNull(lock.getOwner());
        lock.dispose();
    }

    @Test(timeout = 20000)
    public void secondProcessWaitsUntilUnlock() throws Exception {
        CrossProcessLock lock = new Win32CrossProcessLock(KEY);
        lock.lock();
        // The child gets this JVM's class path and the key as its only argument, and its stderr
        // goes to this process so that a failure in the child shows in the test output.
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dos.name=Windows",
            "-cp", System.getProperty("java.class.path"), CrossProcessLockTest.class.getName(), KEY)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
        assertEquals("waiting", out.readLine());
        // Half a second with no further output shows the child is still blocked in lock.
        Thread.sleep(500);
        assertFalse(out.ready());
        lock.unlock();
        assertEquals("locked", out.readLine());
        // Exit code 0 means the child's main ran through unlock and dispose without throwing.
        assertEquals(0, second.waitFor());
        lock.dispose();
    }

    @Test
    public void unlockingFreeLockFailsAssertion() throws Exception {
        try {
            // This lock was never locked, so unlocking it must throw AssertionException.
            new Win32CrossProcessLock(KEY).unlock();
            fail();
        }
        catch (AssertionException expected) {
        }
    }
}

package com.dorroto;

/**
 * <p>This class implements a cross-process lock.</p>
 *
 * <p>A lock is obtained by calling lock() and released by calling unlock().
 * The lock is not reference counted; it operates like a mutex owned by a
 * single Thread at a time.</p>
 *
 * <p>A newInstance() method is provided to simplify construction.
 * Platform-specific behavior is delegated to subclasses which may use the
 * services of a native platform.</p>
 */
public abstract class CrossProcessLock {

    /** Define a tag for assertion purposes. */
    private static final boolean ASSERT =
        Assertion.isAsserting(CrossProcessLock.crossProcessLockClass == null ? (CrossProcessLock.crossProcessLockClass = CrossProcessLock.classForName("com.dorroto.CrossProcessLock")) : CrossProcessLock.crossProcessLockClass);

    /**
     * Holds the owning Thread in order to correctly implement a lock which
     * can only be the owned by a Thread at a time.
     */
    private Thread owner;

    /**
     * Construct an instance of the appropriate operating system
     * proxy, if available.
     */
    public static CrossProcessLock newInstance(String key) {
        CrossProcessLock result;
        // os.name is matched case-insensitively. Only names containing "windows" are supported,
        // and all others throw UnsupportedOperationException.
        String osName = System.getProperty("os.name").toLowerCase();
        // Implement a switch here based on the target operating system.
        if (osName.indexOf("windows") != -1) {
            // The class is looked up by name at run time, so it is only resolved on Windows.
            String className = "com.dorroto.os.win32.Win32CrossProcessLock";
            Class clazz;
            try {
                clazz = Class.forName(className);
            }
            catch (Exception e) {
                throw new RuntimeException("Could not find class '" + className + "' (\"os.name\" = \"" + System.getProperty("os.name") + "\")", e);
            }
            try {
                // The subclass must declare a constructor that takes exactly one String, the key.
                result = (CrossProcessLock)clazz.getDeclaredConstructor(
                    new Class [] {
                        (stringClass == null) ? (stringClass = CrossProcessLock.classForName("java.lang.String")) : stringClass,
                    }
                ).newInstance(new Object[] {key});
            }
            catch (Exception e) {
                throw new RuntimeException("The constructor for '" + className + "' threw an exception (\"os.name\" = \"" + System.getProperty("os.name") + "\")", e);
            }
        }
        else {
            throw new UnsupportedOperationException("The 'CrossProcessLock' class has not yet been implemented for this operating system (\"os.name\" = \"" + System.getProperty("os.name") + "\")");
        }
        return result;
    }

    /**
     * Subclasses should implement this method to obtain a cross-process lock.
     */
    protected abstract void lockImpl();

    /** Subclasses should implement this method to release the lock. */
    protected abstract void unlockImpl();

    /** 
     * Subclasses should implement this method to dispose the lock resources. 
     */
     protected abstract void disposeImpl();

    /**
     * Obtain a cross-process lock. This mutex may only be owned by a single
     * Thread across processes at a time.
     */
    public void lock() {
        // owner is checked and set only after lockImpl() returns, so it is written only while the
        // lock is held.
        lockImpl();

        // Verify the lock has no prior owner (i.e. is free).
        if (CrossProcessLock.ASSERT) {
            // A simple lock may only have one owner at a time.
            Assertion.assertThat(owner == null);
        }

        // Store this thread as the owner of the lock.
        owner = Thread.currentThread();
    }

    /**
     * Release a cross-process lock. If a call to lock is blocked, it may then
     * acquire the lock, but this isn't guaranteed.
     */
    public void unlock() {
        // Verify the lock is locked, or else unlocking an unlocked lock is an error.
        if (CrossProcessLock.ASSERT) {
            // Unlocking a lock with no owner fails only when assertions are on for this class;
            // otherwise it goes straight to unlockImpl().
            Assertion.assertThat(owner != null);
        }

        // Do not store this thread as the owner of the lock.
        owner = null;
        // owner is cleared before the lock is released. A thread that acquires the lock as soon as
        // it is free must not find the old owner and fail the assertion in lock().
        unlockImpl();
    }

    /**
     * Dispose of a cross-process lock.
     */
    public void dispose() {
	// Verify the lock is unlocked.
	if (CrossProcessLock.ASSERT) {
		// A lock still owned in this process fails the assertion here.
		Assertion.assertThat(owner == null);
	}
	disposeImpl();
    }

    /**
     * For "debugging" support of locks accross processes.
     */
    public Thread getOwner() {
        return owner;
    }

    /**
     * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // This turns a checked exception into an Error, so the static field initializers can
            // call it without a try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * A place to store lazy loaded class access.
     */
    static Class crossProcessLockClass;
    /**
     * Filled on first use by the null-check-and-assign expressions above.
     */
    static Class stringClass;
}

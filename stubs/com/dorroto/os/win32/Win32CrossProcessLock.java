/*
 * Stand-in for com.dorroto.os.win32.Win32CrossProcessLock, the Windows named mutex that
 * com.dorroto.CrossProcessLock.newInstance loads by name when os.name names Windows. Written from
 * that caller: the one-String constructor and the three *Impl methods. These machines have no
 * named mutex, so the lock is a FileChannel lock on the file named after the key under
 * java.io.tmpdir, shared by every process that uses the same key; within one process, the
 * threads that use the same key share a semaphore, as a FileChannel lock does not keep them out.
 */
package com.dorroto.os.win32;

import com.dorroto.CrossProcessLock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class Win32CrossProcessLock extends CrossProcessLock {

    /** A semaphore for each key used in this process. */
    private static final Map semaphores = new HashMap();

    private Semaphore semaphore;
    private FileChannel channel;
    private FileLock fileLock;

    public Win32CrossProcessLock(String key) throws IOException {
        synchronized (semaphores) {
            if (!semaphores.containsKey(key)) {
                semaphores.put(key, new Semaphore(1));
            }
            semaphore = (Semaphore)semaphores.get(key);
        }
        channel = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), key + ".lock"), "rw").getChannel();
    }

    protected void lockImpl() {
        semaphore.acquireUninterruptibly();
        try {
            fileLock = channel.lock();
        }
        catch (IOException e) {
            semaphore.release();
            throw new RuntimeException("Could not lock", e);
        }
    }

    protected void unlockImpl() {
        try {
            fileLock.release();
        }
        catch (IOException e) {
            throw new RuntimeException("Could not unlock", e);
        }
        finally {
            semaphore.release();
        }
    }

    protected void disposeImpl() {
        try {
            channel.close();
        }
        catch (IOException e) {
            throw new RuntimeException("Could not dispose", e);
        }
    }
}

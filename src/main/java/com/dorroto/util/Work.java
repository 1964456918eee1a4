package com.dorroto.util;

/**
 * WorkerThread calls done() after run() even when run() throws.
 */
public interface Work extends Runnable {

	/** Stop this work. Wait for "done" to be called. */
	public void stop();

	/** Called after work is stopped. */
	public void done();

	/** True if User's calling stop() */
	public boolean isStopping();

	/**
	 * What priority does the user give this work? If the WorkPool's policy obeys priorities then the
	 * work's priority is set before run() is called.
	 */
	public int getPriority();
}

package com.dorroto.util;

class WorkerThread extends Thread {
	WorkerThread previous;
	WorkerThread next;
	WorkPool workPool;
	Work initial;

	public WorkerThread(WorkPool workPool, Work initial) {
		this.workPool = workPool;
		this.initial = initial;
	}

	/**
	 * Changes the thread priority only when it differs from the current one.
	 */
	private void perform(Work work) {
		int priority = work.getPriority();
		if (priority != getPriority()) {
			setPriority(priority);
		}

		try {
			work.run();
		} finally {
			work.done();
		}
	}

	/**
	 * Runs the initial work, then takes queued work forever. A runtime exception thrown by run()
	 * or done() is reported and the thread goes on.
	 */
	public void run() {
		if (initial != null) {
			try {
				perform(initial);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			initial = null;
		}

		while (true) {
			Work work = workPool.getWork();
			try {
				perform(work);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

		}
	}
}

package com.dorroto.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A WorkPool makes sure on Work gets done. The default policy starts a Work right away unless there
 * is already a WorkThread that is idle.
 */
public class WorkPool {
	static WorkPool global = new WorkPool();

	public static boolean addGlobalWork(Work work) {
		return global.addWork(work);
	}

	public static boolean removeGlobalWork(Work work) {
		return global.removeWork(work);
	}

	/**
	 * Holds queued work and is also the lock guarding idle and total.
	 */
	List workList = new ArrayList(1);
	private int concurrency = 1;
	int idle = 0;
	private int total = 0;

	/**
	 * Starts a new daemon thread only when no thread is idle and fewer than concurrency have
	 * started. Otherwise it queues the work and wakes idle threads.
	 */
	public boolean addWork(Work work) {
		synchronized (workList) {
			if (idle == 0 && total < concurrency) {
				Thread thread = new WorkerThread(this, work);
				thread.setDaemon(true);
				thread.start();
				total++;
				return true;
			}

			boolean result = workList.add(work);
			workList.notifyAll();
			return result;
		}
	}

	/**
	 * Removes only queued work, not work a thread has already taken.
	 */
	public boolean removeWork(Work work) {
		synchronized (workList) {
			return workList.remove(work);
		}
	}

	public int getConcurrency() {
		return concurrency;
	}

	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	/*
	 * package
	 */
	void idle() {
		// The caller must hold the workList lock, as getWork does.
		try {
			idle++;
			workList.wait();
			idle--;

		} catch (InterruptedException ex) {
		}
	}

	/*
	 * package
	 */
	Work getWork() {
		synchronized (workList) {
			// Loops because a woken thread may find another thread already emptied the queue.
			while (workList.size() <= 0) {
				idle();
			}
			return (Work) workList.remove(0);
		}
	}
}

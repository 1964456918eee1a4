package com.dorroto.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class WorkPoolTest {
	/** Waits for awaited (if any), logs its name, then opens opened (if any). */
	static class Step extends DefaultWork {
		List log;
		String name;
		CountDownLatch awaited;
		CountDownLatch opened;

		Step(List log, String name, CountDownLatch awaited, CountDownLatch opened) {
			this.log = log;
			this.name = name;
			this.awaited = awaited;
			this.opened = opened;
		}

		public void run() {
			try {
				if (awaited != null) {
					awaited.await();
				}
			} catch (InterruptedException ex) {
			}
			synchronized (log) {
				log.add(name);
			}
			if (opened != null) {
				opened.countDown();
			}
		}
	}

	@Test(timeout = 10000)
	public void oneThreadRunsQueuedWorkInTurn() {
		WorkPool pool = new WorkPool();
		List log = new ArrayList();
		CountDownLatch gate = new CountDownLatch(1);
		Step b = new Step(log, "b", null, null);
		Step c = new Step(log, "c", null, null);
		assertTrue(pool.addWork(new Step(log, "a", gate, null)));
		pool.addWork(b);
		pool.addWork(c);
		// a holds the only thread, so b and c wait in the queue and c can still be taken out.
		assertTrue(pool.removeWork(c));
		gate.countDown();
		b.stop();
		assertEquals(Arrays.asList(new Object[] {"a", "b"}), log);
	}

	@Test(timeout = 10000)
	public void busyThreadMakesPoolStartAnotherUpToConcurrency() {
		WorkPool pool = new WorkPool();
		pool.setConcurrency(2);
		List log = new ArrayList();
		CountDownLatch gate = new CountDownLatch(1);
		// a can only finish once b has run beside it.
		Step a = new Step(log, "a", gate, null);
		pool.addWork(a);
		pool.addWork(new Step(log, "b", null, gate));
		a.stop();
		assertEquals(Arrays.asList(new Object[] {"b", "a"}), log);
	}
}

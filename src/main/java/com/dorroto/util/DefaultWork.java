/*
 * Tracks a work item's lifecycle, RUNNING then STOPPING then DONE, under the object's own lock.
 * stop() asks for a stop and blocks until done() is called, and a second done() throws. run() code
 * can poll isStopping, which throws once the work is done. Priority stays NORM_PRIORITY.
 */
package com.dorroto.util;

public abstract class DefaultWork implements Work {
  private static int RUNNING = 1;
  private static int STOPPING = 2;
  private static int DONE = 3;

  private int state = RUNNING;
  private int priority = Thread.NORM_PRIORITY;

  public void stop() {
    synchronized (this) {
      if (state == RUNNING) {
        state = STOPPING;
        notifyAll();
      }
      while (state != DONE) {
        try {
          // Interrupts are ignored, so stop returns only after done.
          wait();
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  public void done() {
    synchronized (this) {
      if (state == DONE) {
        throw new IllegalStateException("state = " + state);
      }
      state = DONE;
      notifyAll();
    }
  }

  public boolean isStopping() {
    synchronized (this) {
      if (state == RUNNING || state == STOPPING) {
        return state == STOPPING;
      }
      throw new IllegalStateException("state = " + state);
    }
  }

  public int getPriority() {
    synchronized (this) {
      return priority;
    }
  }
}

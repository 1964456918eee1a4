/*
 * A small integer counter in which 0, 1 and 2 are shared instances and other values are private
 * objects. increment and decrement return the counter to use from then on. They switch to a shared
 * instance at those values and change in place only the private objects. Callers must store the
 * returned counter and may test it with ==. For example, TWO plus one is a new 3, 3 plus one
 * changes that object to 4, 3 minus one is TWO, and ZERO minus one is a new -1.
 */
package com.dorrenex.funk.xui.vdom;

class IntCounter {
    static IntCounter increment(IntCounter counter) {
        if (counter == ZERO) {
            return ONE;
        } else if (counter == ONE) {
            return TWO;
        } else if (counter == TWO) {
            return new IntCounter(3);
        } else {
            // Moving from -1 returns the shared ZERO, so a check such as counter == ZERO still
            // holds.
            if (counter.getCount() == -1) {
                return ZERO;
            } else {
                counter.increment();
                return counter;
            }
        }
    }

    static IntCounter decrement(IntCounter counter) {
        if (counter == ZERO) {
            return new IntCounter(-1);
        } else if (counter == ONE) {
            return ZERO;
        } else if (counter == TWO) {
            return ONE;
        } else {
            // Stepping down from 3 returns the shared TWO instead of changing the private object
            // to 2.
            if (counter.getCount() == 3) {
                return TWO;
            } else {
                counter.decrement();
                return counter;
            }
        }
    }

    /**
     * Returns the shared instance for 0, 1 and 2, so counters built here compare equal by identity
     * with ZERO, ONE and TWO.
     */
    static IntCounter makeCounter(int count) {
        if (count == 0) {
            return ZERO;
        } else if (count == 1) {
            return ONE;
        } else if (count == 2) {
            return TWO;
        } else {
            return new IntCounter(count);
        }
    }

    static IntCounter ZERO = new IntCounter(0);
    static IntCounter ONE = new IntCounter(1);
    static IntCounter TWO = new IntCounter(2);

    private int count;

    IntCounter(int count) {
        this.count = count;
    }

    int getCount() {
        return count;
    }

    void increment() {
        ++count;
    }

    void decrement() {
        --count;
    }
}

/*
 * Runs an endless loop that adds one to a thread-safe Lucene Counter every 100 ms, giving other
 * code a coarse clock to read. Interrupts are ignored.
 */
package com.telletix.dpa.findsql.index.config;

import org.apache.lucene.util.Counter;

public class LuceneClockThread extends Thread {
    private static final int TICK_PERIOD_MS = 100;

    private final Counter clock;

    public LuceneClockThread() {
        clock = Counter.newCounter(true);
    }

    public void run() {
        while (true) {
            clock.addAndGet(1);
            try {
                Thread.sleep(TICK_PERIOD_MS);
            } catch (InterruptedException ie) {
            }
        }
    }

    public Counter getClock() {
        return clock;
    }

    /**
     * For example, 5 seconds gives 5*1000/100 = 50 ticks, and msFromTicks(50) gives 5000 ms.
     */
    public static int tickCountForSeconds(int durationSeconds) {
        return durationSeconds * 1000 / TICK_PERIOD_MS;
    }

    public static long msFromTicks(long ticks) {
        return ticks * TICK_PERIOD_MS;
    }
}

/*
 * Keeps scheduled fire times in a thread-safe FIFO queue bounded to 1000 entries. Producers add
 * times and consumers take them without blocking.
 */
package com.zaltadex.iwc.reports.schedule;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedSchedulerQueue
        implements
            SchedulerQueue {

    private final Logger           logger = LoggerFactory.getLogger(getClass());
    private final LinkedBlockingQueue<Calendar> queue  = new LinkedBlockingQueue<Calendar>(1000);

    @Override
    public void addScheduleTime(Calendar time) {
        // offer does not block. When 1000 times are already queued, the new time is discarded and
        // nothing reports the loss.
        queue.offer(time);
    }

    @Override
    public Calendar getScheduleTime() {
        // Returns the oldest queued time, or null when the queue is empty.
        return queue.poll();
    }

    @Override
    public int getSize() {
        return queue.size();
    }

}

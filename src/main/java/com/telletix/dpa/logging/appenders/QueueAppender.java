package com.telletix.dpa.logging.appenders;

import java.util.List;

import org.apache.logging.log4j.core.LogEvent;

/**
 * Represents a simple log appender that handles the log events and can be enumerated
 */
public interface QueueAppender {

    /**
     * Returns a list of accumulated logging events
     * @return List of log events
     */
    List<LogEvent> getLoggingEventList();

    /**
     * Returns the first element of queue or null if the queue is empty.
     * @return LogEvent
     */
    LogEvent peek();

    /**
     * Drops all accumulated log messages.
     */
    void clear();

    /*
     * Removes a single instance of event specified from this queue, if it is present. Returns <tt>true</tt> if this list
     * contained the specified element
     */
    boolean remove(LogEvent event);

    /**
     * Checks if a log queue is empty or not
     * @return boolean
     */
    boolean isEmpty();
}

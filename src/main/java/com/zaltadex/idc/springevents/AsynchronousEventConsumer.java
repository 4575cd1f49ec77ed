package com.zaltadex.idc.springevents;

import org.springframework.context.ApplicationEvent;

/**
 * An event consumer that accepts events asynchronously, for processing
 *
 * @param <T> type of ApplicationEvent, which this consumer is able to deal with
 */
public interface AsynchronousEventConsumer<T extends ApplicationEvent> {

    /**
     * Starts processing of incoming events
     */
    void start();

    /**
     * Stops processing of incoming events. All subsequent events are dropped.
     */
    void stop();

    /**
     * @return true if {@link #start()} has been invoked before
     */
    boolean isRunning();

    /**
     * Schedules an event for processing. Should no-op on {@code null} events and silently drop overflowing events. If events
     * overflow, a warning should be logged.
     */
    void queueApplicationEvent(T event);
}

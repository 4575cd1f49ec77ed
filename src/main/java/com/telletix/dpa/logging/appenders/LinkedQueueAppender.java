/*
 * Keeps log events from loggers under "com.zaltadex" in a bounded in-memory queue, as a Log4j
 * appender plugin built through createAppender from a name and an optional filter. Other code
 * reads the events through the QueueAppender methods: getLoggingEventList takes them all out,
 * while peek, remove, clear and isEmpty inspect or trim the queue.
 */
package com.telletix.dpa.logging.appenders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "LinkedQueueAppender", category = "Core", elementType = "appender")
public class LinkedQueueAppender extends AbstractAppender implements QueueAppender {

    private final LinkedBlockingQueue<LogEvent> queue;

    protected LinkedQueueAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions, Property[] properties) {
        super(name, filter, layout, ignoreExceptions, properties);
        // Capacity is 1000 events; once full, new events are dropped until a reader drains or
        // clears the queue.
        this.queue = new LinkedBlockingQueue<LogEvent>(1000);
    }

    @PluginFactory
    public static LinkedQueueAppender createAppender(@PluginAttribute("name") String name, @PluginElement("Filter") Filter filter) {
        return new LinkedQueueAppender(name, filter, null, false, null);
    }

    @Override
    public void append(LogEvent loggingEvent) {
        // Only events from loggers under "com.zaltadex" are kept; location is included so caller
        // data survives being read later on another thread.
        if (loggingEvent.getLoggerName().startsWith("com.zaltadex")) {
            loggingEvent.setIncludeLocation(true);
            // offer never blocks and its false result is ignored, so a full queue loses the event.
            // toImmutable gives a copy that stays valid after the logging call returns.
            queue.offer(loggingEvent.toImmutable());
        }
    }

    /**
     * Returns a list of accumulated logging events and clears a queue at the same iteration
     * @return LogEvent list
     */
    @Override
    public List<LogEvent> getLoggingEventList() {
        List<LogEvent> list = new ArrayList<LogEvent>();
        // drainTo moves and removes every queued event in one pass; events offered while it runs
        // may land in the next call's list.
        queue.drainTo(list);
        return list;
    }

    @Override
    public LogEvent peek() {
        return queue.peek();
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean remove(LogEvent event) {
        if (event != null) {
            // Matching uses equals against the stored immutable copies, so pass an event taken
            // from this queue, such as one returned by peek.
            return queue.remove(event);
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }
}

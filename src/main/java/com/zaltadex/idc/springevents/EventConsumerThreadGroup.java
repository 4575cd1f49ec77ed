package com.zaltadex.idc.springevents;

/**
 * Thread group for classes extending {@link AsynchronousEventConsumer}.
 * <p>
 * This is used to track logs from all asynchronous event consumers within the system
 */
public class EventConsumerThreadGroup extends ThreadGroup {

    public static final String THREAD_GROUP_NAME = "spring-event-consumers-group";
    public static final String THREAD_NAME_PREFIX = "spring-event-consumer-";

    /**
     * Lazily created singleton, not synchronized, so racing first calls can create two groups.
     */
    protected static EventConsumerThreadGroup instance;

    public EventConsumerThreadGroup(final ThreadGroup parent, final String name) {
        super(parent, name);
    }

    public static EventConsumerThreadGroup getInstance() {
        if (instance == null) {
            // The group of the calling thread becomes the parent group
            ThreadGroup mainThreadGroup = Thread.currentThread().getThreadGroup();
            // The parent is the group of whichever thread first asks for the instance.
            instance = new EventConsumerThreadGroup(mainThreadGroup, THREAD_GROUP_NAME);
        }

        return instance;
    }
}

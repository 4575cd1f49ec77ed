package com.zaltadex.idc.springevents;

import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;

import java.util.EventObject;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Simple asynchronous event consumer, which executes callbacks asynchronously from those, which submit events. It is used
 * by configuring target callbacks to handle supported event types. These callbacks will be called in a dedicated
 * thread. Works as follows: <ol><li>creates a single queue and registers itself (as an
 * ApplicationListener) to the root application context to receive all application events.</li><li>these events get pushed
 * down into that queue</li><li>a Thread is created to parallely read the queue.</li></ol>
 */
public class NonBlockingEventConsumer<T extends ApplicationEvent> implements AsynchronousEventConsumer<T>, Runnable, ApplicationContextAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(NonBlockingEventConsumer.class);
    private ApplicationEventMulticaster multicaster;

    /**
     * ThreadFactory used to create the thread which is represented by this class.
     */
    private final ThreadFactory factory;

    /**
     * Queue holding events published in the system that have not yet been processed.
     */
    protected final BlockingQueue<T> queue;

    /**
     * Listener which registers with the root application context, to receive all events.
     */
    private final EventConsumerListener listener;

    /**
     * Callback, which is being invoked whenever a queued event is being processed.
     */
    private final Callback<T> callback;

    /**
     * True if this consumer is running, false if stopped.
     */
    private boolean isRunning;

    /**
     * Small background thread to listen to the queue, processing events.
     */
    protected Thread thread;


    /**
     * ApplicationContext used to obtain the root application context.
     */
    private ApplicationContext applicationContext;


    /**
     * A listener that will be notified whenever a new application event has been created within the system.
     */
    class EventConsumerListener<S extends T> implements ApplicationListener<S> {

        /**
         * Event type declared by the callback, or null if it cannot be resolved.
         */
        private final Class<?> eventType = callback == null ? null
            : ResolvableType.forClass(Callback.class, callback.getClass()).resolveGeneric(0);

        @Override
        public void onApplicationEvent(S event) {
            if (eventType == null || eventType.isInstance(event)) {
                queueApplicationEvent(event);
            }
        }
    }

    /**
     * Interface implemented by classes, who register with this class to be called when an event of interest has been
     * generated.
     */
    public interface Callback<T> {
        void processApplicationEvent(T applicationEvent)
            throws RepositoryNotAccessibleException, RepositoryAccessException;
    }

    /**
     * Constructor.
     * <p>
     * This should be called in a context which is within scope of a registered ApplicationContextAware class.
     * <p>
     * This class is not meant to be extended, but as it needs to be Spring managed for receiving application context, it
     * IS RECOMMENDED to use utility constructor - {@link #NonBlockingEventConsumer(Callback)}.
     *
     * @param callback      Callback which will be executed
     * @param queue         Blocking queue implementation used to buffer events
     * @param threadFactory ThreadFactory creating worker threads, responsible for processing elements from the queue
     */
    public NonBlockingEventConsumer(final Callback<T> callback, final BlockingQueue<T> queue, final ThreadFactory threadFactory) {
        this.callback = callback;
        this.queue = queue;
        this.factory = threadFactory;
        // Raw type; the listener queues only events matching the callback's declared event type.
        this.listener = new EventConsumerListener();
    }

    /**
     * Creates instance of NonBlockingEventConsumer to process events using given {@code callback}.
     * <p>
     * Uses default queue implementation ({@link LinkedBlockingQueue}) and thread factory (see {@link CustomizableThreadFactory}),
     * which combined, make thread-safe SPSC (single producer, single consumer) queue.
     *
     * @param callback A callback
     */
    public NonBlockingEventConsumer(final Callback<T> callback) {
        CustomizableThreadFactory threadFactory = new CustomizableThreadFactory();
        // Daemon threads keep the consumer from blocking JVM shutdown.
        threadFactory.setDaemon(true);

        // Put the created threads into a shared, identifiable thread group.
        threadFactory.setThreadGroup(EventConsumerThreadGroup.getInstance());

        // Give the thread a name
        String callbackName = callback.getClass().getSimpleName();
        // Threads are named like "spring-event-consumer-EventTraceLogger-1".
        threadFactory.setThreadNamePrefix(EventConsumerThreadGroup.THREAD_NAME_PREFIX + callbackName + "-");

        this.callback = callback;
        // Unbounded, so put never blocks for space and events are never dropped for size.
        this.queue = new LinkedBlockingQueue<>();
        this.factory = threadFactory;
        this.listener = new EventConsumerListener();
    }

    @Override
    public void start() {
        // A second start without stop fails instead of spawning another worker thread.
        if (isRunning) {
            throw new IllegalStateException("Attempt to start already running " + this.getClass().getSimpleName());
        }

        isRunning = true;
        // Schedule the thread using our preferred thread factory.
        thread = factory.newThread(this);
        // The worker starts before the listener is registered, so no queued event waits for a
        // thread.
        thread.start();

        try {
            registerRootContextListener();
            LOGGER.info("Successfully registered event queue listener to root context for callback {}", callback);
        } catch (Throwable t) {
            LOGGER.error("Could not start event queue for callback {}", callback);
            // Checked throwables are logged and swallowed; the consumer then stays running without
            // receiving events.
            throwIfUnchecked(t);
        }
    }

    @Override
    public void stop() {
        // Cleared before interrupting, so the worker exits on its next check and skips pending
        // events.
        isRunning = false;
        queue.clear();

        // Don't need to worry about throwing an exception here. Just interrupt our thread
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        unregisterRootContextListener();
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Visible for testing only. Sets running state
     *
     * @param isRunning boolean indicating if this consumer should be running
     */
    @VisibleForTesting
    void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * Queues an application event for processing. {@code null} events are ignored.
     */
    @Override
    public void queueApplicationEvent(final T event) {
        if (event == null) {
            // We don't log a null event
            return;
        }

        // Put event on the queue. If the wait is interrupted, this event will be dropped.
        try {
            // With the default unbounded queue this only fails if the calling thread is
            // interrupted.
            queue.put(event);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Event successfully queued for {}: {}", callback, safeToString(event));
            }

        } catch (InterruptedException e) {
            // The interrupt status of the publishing thread is not restored after this catch.
            LOGGER.warn("Dropping an event, due to queue size limit: {}", safeToString(event), e);
        }
    }

    /**
     * This method loops through ApplicationEvent objects extracted from the queue.
     */
    @Override
    public void run() {
        // isRunning is not volatile, so the worker may not see stop(); the interrupt is what wakes
        // it.
        while (isRunning) {
            try {
                // Take from the queue. If no objects are available, this will block until an object becomes available
                ApplicationEvent event = take();
                if (event == null) {
                    continue;
                }

                if (callback != null) {
                    // Unchecked cast; a listener receiving other event types can pass a mismatched
                    // event to the callback.
                    processEvent((T) event);
                }

            } catch (InterruptedException e) {
                // stop() interrupts the thread; the loop re-checks isRunning
            } catch (Exception e) {
                // failures are already logged in processEvent; keep consuming
            }
        }
    }

    /**
     * Takes an event from the blocking queue. Visible for testing only. This method resolves type of the event object. This is
     * supposed to be overriden in descending classes, when different resolution is needed.
     *
     * @return extracted event object
     * @throws InterruptedException if queue blocking was interrupted
     */
    @SuppressWarnings("unchecked")
    protected T take() throws InterruptedException {
        return queue.take();
    }

    /**
     * This method is called by Spring, and provides a reference to the application context.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Registers our event listener with the root context, which allows us to listen to all application events in the system.
     */
    private void registerRootContextListener() {
        if (multicaster == null) {
            // We add the listener to the root application context
            multicaster = (ApplicationEventMulticaster) getRootContext().getBean("applicationEventMulticaster");
            multicaster.addApplicationListener(listener);
        } else {
            // Guards against adding the same listener twice, which would queue every event twice.
            throw new IllegalStateException("Listener already registered in root application context");
        }
    }

    /**
     * Unregisters our event listener from the root context.
     */
    public void unregisterRootContextListener() {
        if (multicaster != null) {
            multicaster.removeApplicationListener(listener);
            multicaster = null;
        }
    }

    /**
     * Obtains a reference to the root application context.
     */
    private AbstractApplicationContext getRootContext() {
        ApplicationContext ctx = applicationContext;
        // Walks up to the top context so events from every child context reach this listener.
        while (ctx.getParent() != null) {
            ctx = ctx.getParent();
        }

        return (AbstractApplicationContext) ctx;
    }

    /**
     * Processes the given event by it's callback. Visible for testing only.
     */
    @VisibleForTesting
    void processEvent(final T event) {
        try {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Processing event {} by {}", safeToString(event), callback);
            }

            callback.processApplicationEvent(event);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Successfully processed event {} by {}", safeToString(event), callback);
            }

        } catch (Throwable t) {
            LOGGER.error("Error occurred while processing an event {} by {}", safeToString(event), callback, t);
            // Unchecked failures are rethrown to run(), which swallows them so the worker keeps
            // going.
            throwIfUnchecked(t);
        }
    }

    private String safeToString(EventObject o) {
        try {
            return o.toString();
        } catch (Exception e) {
            // Fallback keeps logging working when an event's own toString throws.
            return o.getClass().getName();
        }
    }

    private void throwIfUnchecked(final Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }

        if (t instanceof Error) {
            throw (Error) t;
        }
    }
}

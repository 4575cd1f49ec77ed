package com.telletix.dpa.core.messaging;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes each message to the configured listeners, in order, on the publishing thread. A
 * failing listener is logged and does not keep the message from the others.
 *
 * @param <T> the kind of message
 */
public class ListenerMessagePublisher<T> implements MessagePublisher<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerMessagePublisher.class);

    /**
     * Copy-on-write, so setListeners may run during publish; a publish in progress keeps iterating
     * the old list.
     */
    private final List<EventListener<? super T>> listeners = new CopyOnWriteArrayList<>();

    public void setListeners(List<EventListener<? super T>> listeners) {
        this.listeners.clear();
        // Null clears all listeners.
        this.listeners.addAll(listeners != null ? listeners : Collections.emptyList());
    }

    @Override
    public void publish(T message) {
        // Null messages are dropped without reaching any listener.
        if (message == null) {
            return;
        }
        LOGGER.trace("Publishing {} to {} listener(s)", message, listeners.size());
        for (EventListener<? super T> listener : listeners) {
            try {
                listener.onEvent(message);
            }
            catch (RuntimeException e) {
                // Only RuntimeException is caught; an Error stops the remaining listeners.
                LOGGER.error("Listener {} failed on {}", listener, message, e);
            }
        }
    }
}

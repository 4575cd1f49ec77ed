package com.telletix.dpa.core.messaging;

/**
 * Publishes messages of one kind to whoever listens for them.
 *
 * @param <T> the kind of message
 */
public interface MessagePublisher<T> {

    /**
     * A null message is ignored by ListenerMessagePublisher.
     */
    void publish(T message);
}

package com.telletix.dpa.core.messaging;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the messages published for one kind of event.
 *
 * @param <T> the kind of event
 */
public interface EventListener<T> {

    /**
     * With ListenerMessagePublisher this runs on the publishing thread, and runtime exceptions are
     * logged there.
     */
    void onEvent(@NotNull T event);
}

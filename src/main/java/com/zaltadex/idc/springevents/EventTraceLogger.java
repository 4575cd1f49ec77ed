package com.zaltadex.idc.springevents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

/**
 * Callback of nonblocking event consumer, that logs all application events using TRACE logging level. This is useful for
 * logging all events, which are being created in the application.
 * <p>
 * Note that this is most useful to be registered as a callback on the root {@link NonBlockingEventConsumer}
 *
 * @see NonBlockingEventConsumer
 */
public class EventTraceLogger implements NonBlockingEventConsumer.Callback<ApplicationEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventTraceLogger.class);

    /**
     * Returns null-safe only if the event's toString does not throw; an exception here goes to the
     * consumer's error log.
     */
    @Override
    public void processApplicationEvent(ApplicationEvent event) {
        // The check avoids building the event string when TRACE is off.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(event.toString());
        }
    }
}

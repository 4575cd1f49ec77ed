package com.zaltadex.idc.springevents;

import java.time.ZonedDateTime;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.context.ApplicationEvent;

/**
 * An application event carrying the time at which it occurred.
 */
public abstract class TimedEvent extends ApplicationEvent {

    /**
     * Constant serial version UID.
     */
    private static final long serialVersionUID = -6535053550722416722L;
    private ZonedDateTime eventTime;

    /**
     * Creates a TimedEvent with the given information for time/date.
     * @param source event source;
     * this value cannot be null
     * @param eventTime time of event
     */
    public TimedEvent(Object source, ZonedDateTime eventTime) {
        super(source);
        this.eventTime = eventTime;
    }
    
    /**
     * Creates a TimedEvent with the time/date initialized to the current system time.
     * @param source event source;
     * this value cannot be null
     */
    public TimedEvent(Object source) {
        // Uses the system default time zone.
        this(source, ZonedDateTime.now());
    }

    /**
     * Returns the date time of this event.
     * @return the time of this event
     */
    public ZonedDateTime getEventTime() {
        return eventTime;
    }

    /**
     * Overridable method for overriding methods which
     * want to build upon a {@link ToStringBuilder} instance.
     * @return a {@link ToStringBuilder} instance ready for appending.
     */
    protected ToStringBuilder getToStringBuilder() {
        // Throws NullPointerException if the event was built with a null time.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
          .append("time", eventTime.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getToStringBuilder().toString();
    }
}

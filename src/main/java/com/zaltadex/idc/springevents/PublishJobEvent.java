package com.zaltadex.idc.springevents;

import java.time.Instant;

import org.springframework.context.ApplicationEvent;

/**
 * An event fired to signal that the publish job should run
 */
public class PublishJobEvent extends ApplicationEvent {
    /**
     * May be null.
     */
    private final Integer dbId;
    private final Instant publishedTimeSlice;

    /**
     * Creates PublishJobEvent with given id and timestamp. Timestamp is being used to identify related
     * publishing batch
     *
     * @param source              source object
     * @param dbId                db id
     * @param publishedTimeSlice TimeStamp used to identify related publishing batch
     */

    public PublishJobEvent(final Object source, final Integer dbId, final Instant publishedTimeSlice) {
        // ApplicationEvent rejects a null source.
        super(source);
        this.dbId = dbId;
        this.publishedTimeSlice = publishedTimeSlice;
    }

    public Integer getDbId() {
        return dbId;
    }

    /**
     * Returns the timestamp related to this event
     *
     * @return time slice - timestamp of the event triggering this publish event job
     */
    public Instant getPublishedTimeSlice() {
        return publishedTimeSlice;
    }
}

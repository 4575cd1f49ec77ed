package com.telletix.dpa.alert.status.detail.domain;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Event history of an alert on a database: status periods and acknowledges, newest first, and how
 * many events there are in all (the lists may hold only the newest of them).
 */
public class HistoryEvents {

    /**
     * This counts every event, not only the ones in the two lists, so it can exceed their combined
     * size.
     */
    private final int allEventsTotalCount;
    @NotNull
    private final List<StatusEvent> statusEvents;
    @NotNull
    private final List<AcknowledgeEvent> acknowledgeEvents;

    /**
     * The lists are stored as given, not copied, so the caller sets their order and length, and
     * later changes to them show through.
     */
    public HistoryEvents(int allEventsTotalCount, @NotNull List<StatusEvent> statusEvents, @NotNull List<AcknowledgeEvent> acknowledgeEvents) {
        this.allEventsTotalCount = allEventsTotalCount;
        this.statusEvents = statusEvents;
        this.acknowledgeEvents = acknowledgeEvents;
    }

    public int getAllEventsTotalCount() {
        return allEventsTotalCount;
    }

    @NotNull
    public List<StatusEvent> getStatusEvents() {
        return statusEvents;
    }

    @NotNull
    public List<AcknowledgeEvent> getAcknowledgeEvents() {
        return acknowledgeEvents;
    }
}

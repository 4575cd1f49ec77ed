/*
 * Response wrapper for an alert's history, splitting events into status and acknowledgement lists
 * alongside an overall count. The count is supplied separately and never derived from the lists.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class HistoryEventsDto {
    /**
     * Taken as given and not checked against the lists, so it may differ from their combined size,
     * for example when the lists are a subset.
     */
    private final int allEventsTotalCount;
    @NotNull
    private final List<StatusEventDto> statusEvents;
    @NotNull
    private final List<AcknowledgeEventDto> acknowledgeEvents;

    /**
     * The parameters list acknowledgements before status events, the reverse of the field order.
     * Swapping them fails to compile because the list element types differ.
     */
    public HistoryEventsDto(
            int allEventsTotalCount,
            @NotNull List<AcknowledgeEventDto> acknowledgeEvents,
            @NotNull List<StatusEventDto> statusEvents) {
        // The @NotNull markers are not enforced here: null lists are stored without a check.
        this.allEventsTotalCount = allEventsTotalCount;
        this.statusEvents = statusEvents;
        this.acknowledgeEvents = acknowledgeEvents;
    }

    public int getAllEventsTotalCount() {
        return allEventsTotalCount;
    }

    public @NotNull List<StatusEventDto> getStatusEvents() {
        return statusEvents;
    }

    public @NotNull List<AcknowledgeEventDto> getAcknowledgeEvents() {
        return acknowledgeEvents;
    }

    @Override
    public String toString() {
        return "HistoryEventsDto{" +
                "allEventsTotalCount=" + allEventsTotalCount +
                ", statusEvents=" + statusEvents +
                ", acknowledgeEvents=" + acknowledgeEvents +
                '}';
    }
}

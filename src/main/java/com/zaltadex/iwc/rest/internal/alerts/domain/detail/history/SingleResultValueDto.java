/*
 * One entry in a single-result history: when the action happened, the one AlertValueDto involved,
 * and the recipients. Unlike MultiResultValueDto it has no status field of its own, so the status
 * is read from the contained value.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail.history;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.ZonedDateTime;
import java.util.Set;

/**
 * NON_EMPTY omits a null date or value and a null or empty recipients set, so an entry with nobody
 * notified has no recipients key.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SingleResultValueDto {
    /**
     * Serialized with millisecond precision and an XXX offset, shown as Z when the offset is zero.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime actionDate;
    private final AlertValueDto value;
    private final Set<String> recipients;

    public SingleResultValueDto(ZonedDateTime actionDate, AlertValueDto value, Set<String> recipients) {
        this.actionDate = actionDate;
        this.value = value;
        this.recipients = recipients;
    }

    public ZonedDateTime getActionDate() {
        return actionDate;
    }

    public AlertValueDto getValue() {
        return value;
    }

    public Set<String> getRecipients() {
        return recipients;
    }

    @Override
    public String toString() {
        return "SingleResultValueDto{" +
                "actionDate=" + actionDate +
                ", value=" + value +
                ", recipients=" + recipients +
                '}';
    }
}

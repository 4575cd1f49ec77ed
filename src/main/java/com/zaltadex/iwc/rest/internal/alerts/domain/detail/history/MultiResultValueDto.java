/*
 * One entry in a multi-result history: the status, when the action happened, the named values that
 * produced it, and who was notified. Each entry can carry many AlertValueDto objects keyed by
 * string.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail.history;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

/**
 * Only NON_NULL, unlike the sibling DTOs, so an empty values map or recipients set is still
 * written as {} or [].
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MultiResultValueDto {
    private final AlertStatus status;

    /**
     * Text form uses millisecond precision and an XXX offset, which writes Z for a zero offset.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime actionDate;

    /**
     * Map keys are whatever strings the caller supplies, and each maps to one AlertValueDto.
     */
    private final Map<String, AlertValueDto> values;
    private final Set<String> recipients;

    /**
     * Keeps the given map and set references with no null checks.
     */
    public MultiResultValueDto(
            AlertStatus status,
            ZonedDateTime actionDate,
            Map<String, AlertValueDto> values,
            Set<String> recipients) {
        this.status = status;
        this.actionDate = actionDate;
        this.values = values;
        this.recipients = recipients;
    }

    public AlertStatus getStatus() {
        return status;
    }

    public ZonedDateTime getActionDate() {
        return actionDate;
    }

    public Map<String, AlertValueDto> getValues() {
        return values;
    }

    public Set<String> getRecipients() {
        return recipients;
    }

    @Override
    public String toString() {
        return "MultiResultValueDto{" +
                "status=" + status +
                ", actionDate=" + actionDate +
                ", values=" + values +
                ", recipients=" + recipients +
                '}';
    }
}

/*
 * History of an alert whose results hold several values each, pairing an AlertReturnType with a
 * list of MultiResultValueDto entries.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail.history;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.alert.domain.AlertReturnType;

import java.util.List;

/**
 * NON_EMPTY omits a null return type and a null or empty results list, so a history with no
 * results serializes without a results key.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MultiResultHistoryDto {
    private final AlertReturnType returnType;
    private final List<MultiResultValueDto> results;

    public MultiResultHistoryDto(
            AlertReturnType returnType,
            List<MultiResultValueDto> results) {
        this.returnType = returnType;
        this.results = results;
    }

    public AlertReturnType getReturnType() {
        return returnType;
    }

    public List<MultiResultValueDto> getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "MultiResultHistoryDto{" +
                "returnType=" + returnType +
                ", results=" + results +
                '}';
    }
}

/*
 * Labels a status history event, passing details of any type unchanged to HistoryEventDto, unlike
 * AcknowledgeEventDto.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import com.telletix.dpa.alert.status.detail.domain.HistoryEventType;

import java.time.ZonedDateTime;

public class StatusEventDto extends HistoryEventDto {
    public StatusEventDto(ZonedDateTime time, HistoryEventType type, Object o) {
        super(time, type, o);
    }
}

/*
 * Labels a history event whose details are an AlertAcknowledgeDto, with storage and serialization
 * left to HistoryEventDto.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import com.telletix.dpa.alert.status.detail.domain.HistoryEventType;

import java.time.ZonedDateTime;

public class AcknowledgeEventDto extends HistoryEventDto {
    public AcknowledgeEventDto(ZonedDateTime time, HistoryEventType type, AlertAcknowledgeDto dto) {
        super(time, type, dto);
    }
}

/*
 * Immutable request body carrying an acknowledge type and an optional free-text note; Jackson
 * builds it through the annotated constructor, mapping the JSON keys acknowledgeType and note onto
 * the two final fields.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telletix.dpa.alert.domain.AcknowledgeType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AcknowledgeEntry", description = "(Un-)acknowledge with an optional note")
public class AcknowledgeInputDto {
    private final AcknowledgeType acknowledgeType;
    private final String note;

    /**
     * Under Jackson's default settings either JSON key may be absent, and that field is then
     * stored as null; the constructor performs no checks of its own.
     */
    @JsonCreator
    public AcknowledgeInputDto(
            @JsonProperty("acknowledgeType") AcknowledgeType acknowledgeType,
            @JsonProperty("note") String note) {
        this.acknowledgeType = acknowledgeType;
        this.note = note;
    }

    @ApiModelProperty
    public AcknowledgeType getAcknowledgeType() {
        return acknowledgeType;
    }

    @ApiModelProperty
    public String getNote() {
        return note;
    }

    @Override
    public String toString() {
        return "AcknowledgeInputDto{" +
                "acknowledgeType=" + acknowledgeType +
                ", note='" + note + '\'' +
                '}';
    }
}

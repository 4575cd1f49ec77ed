/*
 * Carries the body of a request that acknowledges or unacknowledges an alert: Jackson builds it
 * through the annotated constructor, and callers read the command and note back through the
 * getters, with nothing changed afterwards.
 */
package com.zaltadex.iwc.rest.external.alerts.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telletix.dpa.alert.domain.AcknowledgeCommand;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AcknowledgeEntry", description = "(Un-)acknowledge with an optional note")
public class AcknowledgeInputDto
{
    @ApiModelProperty(value = "Whether to acknowledge or unacknowledge", required = true)
    private final AcknowledgeCommand command;

    @ApiModelProperty("Optional note")
    private final String note;

    /**
     * Because command is marked required, Jackson rejects a body without it rather than passing
     * null; a missing note simply arrives as null.
     */
    @JsonCreator
    public AcknowledgeInputDto(@JsonProperty(value = "command", required = true) AcknowledgeCommand command, @JsonProperty("note") String note)
    {
        this.command = command;
        this.note = note;
    }

    @ApiModelProperty
    public AcknowledgeCommand getCommand()
    {
        return command;
    }

    @ApiModelProperty
    public String getNote()
    {
        return note;
    }

    @Override
    public String toString()
    {
        return "AcknowledgeInputDto{" + "command=" + command + ", note='" + note + '\'' + '}';
    }
}

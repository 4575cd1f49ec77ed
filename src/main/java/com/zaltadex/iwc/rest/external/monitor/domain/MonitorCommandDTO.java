/*
 * Carries one JSON-mapped command string. isStart and isStop compare it with START and STOP,
 * ignoring case, and @JsonIgnore keeps both out of the JSON, so only the command property is read
 * or written.
 */
package com.zaltadex.iwc.rest.external.monitor.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MonitorCommand")
public class MonitorCommandDTO {
    @ApiModelProperty(
            value = "The database command to issue against a monitored database.",
            allowableValues = "START, STOP",
            position = 0)
    private String command;

    public MonitorCommandDTO() {
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @JsonIgnore
    public boolean isStart() {
        // A null command, or any text other than these two words, makes both checks false.
        return "START".equalsIgnoreCase(command);
    }

    @JsonIgnore
    public boolean isStop() {
        return "STOP".equalsIgnoreCase(command);
    }

    @Override
    public String toString() {
        return command;
    }
}

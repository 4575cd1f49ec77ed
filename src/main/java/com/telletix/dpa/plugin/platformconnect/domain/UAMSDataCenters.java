package com.telletix.dpa.plugin.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;

/**
 * The data centers the UAMS client can connect to, as the client gives them.
 */
public class UAMSDataCenters {

    @NotNull
    private final JsonNode content;

    public UAMSDataCenters(@NotNull JsonNode content) {
        this.content = content;
    }

    @JsonValue
    @NotNull
    public JsonNode getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "UAMSDataCenters" + content;
    }
}

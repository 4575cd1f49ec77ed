package com.telletix.dpa.plugin.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;

/**
 * Details of the local UAMS client (the agent manager of the Platform Connect account), as the client gives them.
 */
public class UAMSClient {

    @NotNull
    private final JsonNode content;

    public UAMSClient(@NotNull JsonNode content) {
        this.content = content;
    }

    @JsonValue
    @NotNull
    public JsonNode getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "UAMSClient" + content;
    }
}

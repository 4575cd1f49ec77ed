package com.telletix.dpa.plugin.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;

/**
 * Details of the plugins of the local UAMS client, as the client gives them.
 */
public class UAMSPluginInfo {

    @NotNull
    private final JsonNode content;

    public UAMSPluginInfo(@NotNull JsonNode content) {
        this.content = content;
    }

    @JsonValue
    @NotNull
    public JsonNode getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "UAMSPluginInfo" + content;
    }
}

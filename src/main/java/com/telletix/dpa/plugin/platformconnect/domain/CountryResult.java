package com.telletix.dpa.plugin.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import org.jetbrains.annotations.NotNull;

/**
 * The countries (and their states) the account service offers for a new account, as the service gives them.
 */
public class CountryResult {

    @NotNull
    private final JsonNode content;

    /**
     * The content is kept as given, without checks.
     */
    public CountryResult(@NotNull JsonNode content) {
        this.content = content;
    }

    @JsonValue
    @NotNull
    public JsonNode getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "CountryResult" + content;
    }
}

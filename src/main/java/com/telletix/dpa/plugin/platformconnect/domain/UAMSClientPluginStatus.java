package com.telletix.dpa.plugin.platformconnect.domain;

import java.util.Arrays;
import java.util.Optional;

/**
 * States the UAMS client reports for its plugin and for the deletion of its agent.
 */
public enum UAMSClientPluginStatus {
    /**
     * Each constant's text equals its name, so the reported text and name() agree.
     */
    PLUGIN_NOT_INSTALLED("PLUGIN_NOT_INSTALLED"),
    PLUGIN_RUNNING("PLUGIN_RUNNING"),
    PLUGIN_START_FAILED("PLUGIN_START_FAILED"),
    PLUGIN_STOPPED("PLUGIN_STOPPED"),
    UAMS_AGENT_DELETE_FAILED("UAMS_AGENT_DELETE_FAILED"),
    UAMS_AGENT_DELETE_SUCCESS("UAMS_AGENT_DELETE_SUCCESS");

    private final String status;

    UAMSClientPluginStatus(String status) {
        this.status = status;
    }

    /**
     * The state as the UAMS client reports it.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Matches ignoring case. Unknown or null text gives an empty Optional and never throws,
     * because equalsIgnoreCase(null) is false.
     */
    public static Optional<UAMSClientPluginStatus> fromStatus(String status) {
        return Arrays.stream(values()).filter(value -> value.status.equalsIgnoreCase(status)).findFirst();
    }
}

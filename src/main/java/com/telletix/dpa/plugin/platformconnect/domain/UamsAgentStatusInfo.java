package com.telletix.dpa.plugin.platformconnect.domain;

import java.util.UUID;

/**
 * How to ask the UAMS client for the state of its plugin: the request id, whether an install or
 * uninstall asked for it, and how often (seconds) and how many times to ask until the plugin runs.
 */
public class UamsAgentStatusInfo {

    private final UUID id;
    /**
     * True for an install or uninstall, and only then does getStatus use attempts.
     */
    private final boolean action;
    private final int pollingFrequency;
    /**
     * In UAMSServiceImpl.getStatus, attempts below 1 still ask once, and a frequency below 1 waits
     * one second.
     */
    private final int attempts;

    public UamsAgentStatusInfo(UUID id, boolean action, int pollingFrequency, int attempts) {
        this.id = id;
        this.action = action;
        this.pollingFrequency = pollingFrequency;
        this.attempts = attempts;
    }

    public UUID getId() {
        return id;
    }

    public boolean isAction() {
        return action;
    }

    public int getPollingFrequency() {
        return pollingFrequency;
    }

    public int getAttempts() {
        return attempts;
    }
}

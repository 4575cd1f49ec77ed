package com.telletix.dpa.plugin.platformconnect.domain;

import java.util.UUID;

/**
 * What the UAMS client needs to be installed: the operating system, the request id, the ingestion
 * token, the API key its plugin calls this server with and this server's port.
 */
public class UamsInstallationInfo {

    /**
     * Each field goes out under its own name in the install request body.
     */
    private final boolean windows;
    /**
     * The same id later asks getInstallUAMSClientActionStatus for the outcome of this
     * installation.
     */
    private final UUID id;
    private final String ingestionToken;
    private final String apiKey;
    /**
     * Sent as a number in the install request.
     */
    private final int port;

    public UamsInstallationInfo(boolean windows, UUID id, String ingestionToken, String apiKey, int port) {
        this.windows = windows;
        this.id = id;
        this.ingestionToken = ingestionToken;
        this.apiKey = apiKey;
        this.port = port;
    }

    public boolean isWindows() {
        return windows;
    }

    public UUID getId() {
        return id;
    }

    public String getIngestionToken() {
        return ingestionToken;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getPort() {
        return port;
    }
}

/*
 * Implements the UAMS operations as HTTP calls, made through the injected
 * PlatformConnectHttpClient, to a client address that is read from a system property on every
 * call. The detail getters and the token update throw UAMSServerException when the address is
 * missing or the answer is not successful. Status polling, install, uninstall and agent deletion
 * instead log failures and return null or false. Each installation records its outcome in a
 * concurrent map keyed by request id, and getInstallUAMSClientActionStatus reads it back.
 * setPlatformConnectHttpClient must be called before any method that reaches the HTTP client.
 */
package com.telletix.dpa.plugin.platformconnect.uams;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletix.dpa.plugin.platformconnect.PlatformConnectHttpClient;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSClient;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSClientPluginStatus;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSDataCenters;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSPluginInfo;
import com.telletix.dpa.plugin.platformconnect.domain.UamsAgentStatusInfo;
import com.telletix.dpa.plugin.platformconnect.domain.UamsInstallationInfo;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSAccessException;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSServerException;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link UAMSService} over the HTTP API of the local UAMS client, whose address is the system
 * property {@value #UAMS_CLIENT_URL_PROPERTY}. Without it nothing is sent: the client counts as
 * not configured, statuses are unknown and installations fail. The Platform Connect server address
 * comes from the system property {@value #SERVER_URL_PROPERTY}, in which {cloudProviderId} stands
 * for the data center, or else from the OpenTelemetry endpoint of the onboarding.
 */
public class UAMSServiceImpl implements UAMSService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UAMSServiceImpl.class);

    /**
     * Base address of the client API. Paths such as /client and /plugins are appended to its
     * trimmed value, so a trailing slash in the property ends up as a double slash in each
     * request.
     */
    static final String UAMS_CLIENT_URL_PROPERTY = "com.zaltadex.platformconnect.uamsClientUrl";
    /**
     * String.replace substitutes every occurrence of the placeholder, not only the first.
     */
    static final String SERVER_URL_PROPERTY = "com.zaltadex.platformconnect.serverUrl";

    /**
     * Stays null until the setter runs, and every method that sends a request dereferences it.
     */
    private PlatformConnectHttpClient platformConnectHttpClient;

    /**
     * Outcome of the installations this server asked for, by request id.
     */
    private final Map<UUID, UAMSClientActionStatus> installations = new ConcurrentHashMap<>();

    /**
     * Setter injection: this must run before any call that sends a request.
     */
    public void setPlatformConnectHttpClient(PlatformConnectHttpClient platformConnectHttpClient) {
        this.platformConnectHttpClient = platformConnectHttpClient;
    }

    @Nullable
    @Override
    public String createServerUrl(@Nullable String cloudProviderId, @Nullable String otelEndpoint) {
        // Example: template t-{cloudProviderId} with the id " us1 " gives t-us1, because the
        // template and the id are both trimmed.
        String template = System.getProperty(SERVER_URL_PROPERTY);
        // The template is used only when it and the provider id are both non-blank. A template
        // without an id falls through to the endpoint.
        if (template != null && !template.isBlank() && cloudProviderId != null && !cloudProviderId.isBlank()) {
            return template.trim().replace("{cloudProviderId}", cloudProviderId.trim());
        }
        if (otelEndpoint != null && !otelEndpoint.isBlank()) {
            String endpoint = otelEndpoint.trim();
            URI uri = URI.create(endpoint.contains("://") ? endpoint : "https://" + endpoint);
            // Returns null when URI finds no host in the authority.
            return uri.getHost() == null ? null : "https://" + uri.getHost();
        }
        return null;
    }

    @NotNull
    @Override
    public UAMSClient getClientDetails() {
        // All three detail getters go through get, so each throws UAMSServerException for a
        // missing address, a non-2xx answer or an empty body.
        return new UAMSClient(get("/client"));
    }

    @NotNull
    @Override
    public UAMSPluginInfo getPluginDetails() {
        return new UAMSPluginInfo(get("/plugins"));
    }

    @NotNull
    @Override
    public UAMSDataCenters getDataCenters() {
        return new UAMSDataCenters(get("/datacenters"));
    }

    @Nullable
    @Override
    public UAMSClientPluginStatus getStatus(@NotNull UamsAgentStatusInfo statusInfo) {
        // Unlike get, a missing address gives null here instead of throwing.
        String clientUrl = getClientUrl();
        if (clientUrl == null) {
            return null;
        }
        // only an install or uninstall waits for the plugin to run; other requests ask once
        int attempts = statusInfo.isAction() ? Math.max(1, statusInfo.getAttempts()) : 1;
        // Stays null when every attempt fails or no answer carries a recognized status.
        UAMSClientPluginStatus status = null;
        // Example: an action with 3 attempts and a frequency of 5 sends up to three GETs with
        // 5-second pauses between them. It stops early at PLUGIN_RUNNING, and otherwise returns
        // the last answer even if that is not running.
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                PlatformConnectHttpClient.Response response = platformConnectHttpClient.send("GET", clientUrl + "/plugins/status", null, null);
                // A non-2xx answer counts as no status, the same as a body without a readable
                // status.
                status = response.isSuccessful() ? readStatus(response.getBody()) : null;
            } catch (UAMSAccessException e) {
                // An access failure is only logged at debug level, and the loop then goes on like
                // any other non-running result.
                LOGGER.debug("UAMS client status not available: {}", e.getMessage());
                status = null;
            }
            // Breaking on the last attempt before sleeping avoids a pointless wait after the final
            // request.
            if (status == UAMSClientPluginStatus.PLUGIN_RUNNING || attempt == attempts) {
                break;
            }
            // An interrupt ends polling early and returns the latest status. sleep restores the
            // interrupt flag.
            if (!sleep(statusInfo.getPollingFrequency())) {
                break;
            }
        }
        LOGGER.debug("UAMS plugin status for request {}: {}", statusInfo.getId(), status);
        return status;
    }

    @Override
    public boolean installUamsClient(@NotNull UamsInstallationInfo installationInfo) {
        String clientUrl = getClientUrl();
        boolean installed = false;
        if (clientUrl == null) {
            LOGGER.warn("UAMS client is not configured, the plugin cannot be installed.");
        } else {
            // Recorded before the POST, so a status query for this id returns null while the
            // request is still running.
            installations.put(installationInfo.getId(), UAMSClientActionStatus.INSTALL_IN_PROGRESS);
            // LinkedHashMap keeps the fields in insertion order.
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("id", installationInfo.getId().toString());
            request.put("windows", installationInfo.isWindows());
            request.put("ingestionToken", installationInfo.getIngestionToken());
            request.put("apiKey", installationInfo.getApiKey());
            request.put("port", installationInfo.getPort());
            try {
                // Success means only a 2xx answer; the response body is not read.
                installed = platformConnectHttpClient.send("POST", clientUrl + "/plugins", null, request).isSuccessful();
            } catch (UAMSAccessException e) {
                LOGGER.warn("UAMS plugin installation failed: {}", e.getMessage());
            }
        }
        // This also runs when the client is not configured, so that id ends as INSTALL_FAILED. The
        // put replaces the in-progress entry.
        installations.put(installationInfo.getId(), installed ? UAMSClientActionStatus.INSTALL_COMPLETED : UAMSClientActionStatus.INSTALL_FAILED);
        return installed;
    }

    @Nullable
    @Override
    public UAMSClientActionStatus getInstallUAMSClientActionStatus(boolean windows, @NotNull UUID id) {
        // With no configured client, every id reads as INSTALL_FAILED, including ids recorded
        // earlier as completed.
        if (getClientUrl() == null) {
            return UAMSClientActionStatus.INSTALL_FAILED;
        }
        UAMSClientActionStatus status = installations.get(id);
        // Null covers both an installation that is still running and an id never recorded here,
        // since the map returns null for unknown keys.
        return status == UAMSClientActionStatus.INSTALL_IN_PROGRESS ? null : status;
    }

    @Override
    public boolean uninstallUamsClient(boolean windows, @NotNull UUID id) {
        String clientUrl = getClientUrl();
        if (clientUrl == null) {
            return false;
        }
        try {
            // True only for a 2xx answer. An access failure becomes false with a warning.
            return platformConnectHttpClient.send("DELETE", clientUrl + "/plugins", null, null).isSuccessful();
        } catch (UAMSAccessException e) {
            LOGGER.warn("UAMS plugin uninstallation failed: {}", e.getMessage());
            return false;
        }
    }

    @Nullable
    @Override
    public UAMSClientPluginStatus deleteSWOAgent() {
        String clientUrl = getClientUrl();
        if (clientUrl == null) {
            return null;
        }
        try {
            // A reachable client always yields one of the two delete states. Only a missing
            // address or an access failure gives null.
            return platformConnectHttpClient.send("DELETE", clientUrl + "/agent", null, null).isSuccessful()
                    ? UAMSClientPluginStatus.UAMS_AGENT_DELETE_SUCCESS
                    : UAMSClientPluginStatus.UAMS_AGENT_DELETE_FAILED;
        } catch (UAMSAccessException e) {
            LOGGER.warn("Agent deletion failed: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public void updateUamsClienIngestionToken(boolean windows, @NotNull String ingestionToken) {
        // Unlike install and uninstall, a missing address throws here instead of returning.
        String clientUrl = requireClientUrl();
        PlatformConnectHttpClient.Response response =
                platformConnectHttpClient.send("PUT", clientUrl + "/token", null, Map.of("ingestionToken", ingestionToken));
        if (!response.isSuccessful()) {
            // The message carries the HTTP status but not the token.
            throw new UAMSServerException("The UAMS client refused the token with HTTP status " + response.getStatus() + ".");
        }
    }

    /**
     * Throws for a missing address, a non-2xx status, or a successful answer without a body.
     */
    private JsonNode get(String path) {
        PlatformConnectHttpClient.Response response = platformConnectHttpClient.send("GET", requireClientUrl() + path, null, null);
        if (!response.isSuccessful() || response.getBody() == null) {
            throw new UAMSServerException("The UAMS client answered with HTTP status " + response.getStatus() + ".");
        }
        return response.getBody();
    }

    @Nullable
    private static UAMSClientPluginStatus readStatus(@Nullable JsonNode body) {
        // A JSON null or absent status gives null. For a body of {"status":"plugin_running"},
        // fromStatus ignores case and returns PLUGIN_RUNNING, while unknown text maps to null.
        if (body == null || !body.hasNonNull("status")) {
            return null;
        }
        return UAMSClientPluginStatus.fromStatus(body.get("status").asText()).orElse(null);
    }

    @Nullable
    private static String getClientUrl() {
        // Read on every call, so changing the property affects the next request without creating a
        // new instance.
        String url = System.getProperty(UAMS_CLIENT_URL_PROPERTY);
        // A blank value counts as unset, and surrounding whitespace is trimmed away.
        return url == null || url.isBlank() ? null : url.trim();
    }

    @NotNull
    private static String requireClientUrl() {
        String url = getClientUrl();
        if (url == null) {
            throw new UAMSServerException("The UAMS client is not configured.");
        }
        return url;
    }

    /**
     * Returns false when interrupted, after restoring the flag so code further up still sees the
     * interrupt.
     */
    private static boolean sleep(int seconds) {
        try {
            // A zero or negative frequency waits one second, so polling never runs without a
            // pause.
            TimeUnit.SECONDS.sleep(Math.max(1, seconds));
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
